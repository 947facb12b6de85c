/*
 * Tests of `M3U8Downloader` against a local `TestServer` that serves a three-segment HLS stream
 * made once by ffmpeg before all tests. Each test drives a downloader through `download` or an
 * anonymous subclass and checks the recorded callback events and the output file. The tests cover
 * a master playlist with relative and absolute variants, stopping mid-run, a missing playlist, a
 * missing segment, overwriting existing output with `-y`, and a second `startInThread` during a
 * run.
 */
package sune.util.jd.m3u8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import sune.util.jd.TestServer;

/**
 * Applies to each test, as a bound on the runs that involve ffmpeg and network access.
 */
@Timeout(120)
class M3U8DownloaderTest
{
	/**
	 * Static, so the generated stream files and all test outputs share one folder across tests.
	 */
	@TempDir
	static File dir;
	static TestServer server;
	
	/** What the callbacks saw */
	final List<String> events = new ArrayList<>();
	/** The segment at whose beginning the download stops */
	String stopAt;
	
	/**
	 * Needs an `ffmpeg` executable on the path; a nonzero exit code fails every test.
	 */
	@BeforeAll
	static void serveStream() throws Exception
	{
		// Three segments of one second each, made with Debian's ffmpeg
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error",
			"-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine", "-t", "3",
			"-c:v", "libx264", "-c:a", "aac", "-g", "10", "-f", "hls", "-hls_time", "1",
			"-hls_list_size", "0", "index.m3u8").directory(dir).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		server = new TestServer();
		for(String name : new String[] { "index.m3u8", "index0.ts", "index1.ts", "index2.ts" })
		{
			// Each file is served both at the root and under `/hls/v/`, so the same stream is
			// reachable from the master playlist's folder.
			server.files.put("/" + name, Files.readAllBytes(new File(dir, name).toPath()));
			server.files.put("/hls/v/" + name, server.files.get("/" + name));
		}
		// A variant by a path in a folder below the master playlist, and the same one by its URL
		server.files.put("/hls/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\nv/index.m3u8\n"
			+ "#EXT-X-STREAM-INF:BANDWIDTH=100000\n" + server.url("/hls/v/index.m3u8") + "\n")
			.getBytes(StandardCharsets.UTF_8));
		// Swapping `index1.ts` for a path the server answers with 404 gives a playlist with one
		// failing segment between two good ones.
		String broken = new String(server.files.get("/index.m3u8"), StandardCharsets.UTF_8)
			.replace("index1.ts", "missing.ts");
		server.files.put("/broken.m3u8", broken.getBytes(StandardCharsets.UTF_8));
	}
	
	@AfterAll
	static void stopServer()
	{
		server.close();
	}
	
	/**
	 * The events list is an instance field, and JUnit makes a new instance per test by default, so
	 * each test starts with no events.
	 */
	void download(String playlist, String commands, File output) throws Exception
	{
		new M3U8Downloader(server.url(playlist), output, null, commands, null, null)
		{
			@Override
			public void onDownloadBegin(String path)
			{
				events.add("begin " + path);
				// Stops the run at the start of the segment named by `stopAt`; when it is null, no
				// segment path matches.
				if(path.equals(stopAt))
					stop();
			}
			
			@Override
			public void onDownloadData(String path, byte[] buffer, int length)
			{
				// Records only the first chunk of each segment, so the event list stays small.
				if(!events.contains("data " + path))
					events.add("data " + path);
			}
			
			@Override
			public void onDownloadError(String path, String message)
			{
				events.add("error " + path);
			}
			
			@Override
			public void onConversionEnd()
			{
				events.add("converted");
			}
		}.start();
	}
	
	@Test
	void masterPlaylistIsDownloadedAndMerged() throws Exception
	{
		File output = new File(dir, "master.mp4");
		download("/hls/master.m3u8", null, output);
		assertTrue(output.length() > 0);
		String url = server.url("/hls/v/").toString();
		// Expected paths come from the master playlist's folder for the relative variant and are
		// full URLs for the absolute one.
		assertTrue(events.containsAll(Arrays.asList("begin v/index0.ts", "begin v/index1.ts", "begin v/index2.ts",
			"begin " + url + "index0.ts", "begin " + url + "index2.ts")), events.toString());
		assertFalse(events.toString().contains("error"), events.toString());
		// Conversion must be the last event, after every segment.
		assertEquals("converted", events.get(events.size() - 1));
	}
	
	@Test
	void aStopOrAFailureEndsTheRunWithNoOutputAndNoTemporaryFile() throws Exception
	{
		File output = new File(dir, "stopped.mp4");
		// Stops at the second of the three segments.
		stopAt = "index1.ts";
		download("/index.m3u8", null, output);
		assertFalse(output.exists());
		assertFalse(events.contains("converted"), events.toString());
		File temp = new File(dir, "temp.ts");
		// `/missing.m3u8` is not served, so the playlist request gets a 404.
		M3U8Downloader failing = new M3U8Downloader(server.url("/missing.m3u8"), output, null, temp);
		assertThrows(UncheckedIOException.class, failing::start);
		assertFalse(failing.isRunning());
		// The temporary file given to the constructor must not be left behind after the failure.
		assertFalse(temp.exists());
	}
	
	@Test
	void aSecondStartInThreadWaitsForTheFirstRun() throws Exception
	{
		List<Thread> threads = new CopyOnWriteArrayList<>();
		CountDownLatch data = new CountDownLatch(1);
		M3U8Downloader downloader = new M3U8Downloader(server.url("/index.m3u8"), new File(dir, "twice.mp4"),
			null, "-y", null, null)
		{
			@Override
			public void onBegin()
			{
				threads.add(Thread.currentThread());
			}
			
			@Override
			public void onDownloadData(String path, byte[] buffer, int length)
			{
				data.countDown();
				try
				{
					// Slows each chunk so the second `startInThread` call lands while the first
					// run is still going.
					Thread.sleep(100);
				} catch(InterruptedException ex)
				{
				}
			}
		};
		downloader.startInThread();
		data.await();
		// `-y` lets this second run overwrite the output written by the first.
		downloader.startInThread();
		// The first run's thread is already finished here, so the second call returned only after
		// that run ended.
		assertFalse(threads.get(0).isAlive());
		// Waits until the second run has called `onBegin`, then waits for it to end.
		while(threads.size() < 2)
			Thread.sleep(10);
		threads.get(1).join();
	}
	
	@Test
	void commandsAreSeparateArgumentsAndFailedSegmentsAreSkipped() throws Exception
	{
		File output = new File(dir, "overwritten.mp4");
		// Three bytes of old content; a differing length after the run shows `-y` let the merge
		// replace it.
		Files.write(output.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		download("/broken.m3u8", "-y", output);
		assertNotEquals(3, output.length());
		// The missing segment reports an error while the segments on both sides still deliver
		// data.
		assertTrue(events.containsAll(Arrays.asList("data index0.ts", "error missing.ts", "data index2.ts")),
			events.toString());
	}
}
