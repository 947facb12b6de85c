/*
 * Tests of `MP4Downloader`, and one of `FLVDownloader`, against a local `TestServer`. They check
 * that the bytes written match those served and that the `onDownloaded` lengths add up to the file
 * size. They check which User-Agent and extra headers reach the server, that a 404 fails the run
 * yet still calls `onEnd` and leaves no file, and that a second `startInThread` waits for the
 * first download to finish.
 */
package sune.util.jd.mp4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sune.util.jd.TestServer;
import sune.util.jd.UserAgent;
import sune.util.jd.flv.FLVDownloader;

class MP4DownloaderTest
{
	/**
	 * Not static, so each test gets its own temporary folder.
	 */
	@TempDir
	File dir;
	
	@Test
	void downloadsTheServedFileWithTheDefaultUserAgent() throws Exception
	{
		byte[] data = new byte[5000];
		// A fixed seed gives the same 5000 bytes on every run.
		new Random(1).nextBytes(data);
		File output = new File(dir, "video.mp4");
		AtomicLong downloaded = new AtomicLong();
		try(TestServer server = new TestServer())
		{
			server.files.put("/video.mp4", data);
			new MP4Downloader(server.url("/video.mp4"), output)
			{
				@Override
				public void onDownloaded(byte[] buffer, int length)
				{
					downloaded.addAndGet(length);
				}
			}.start();
			// Read before the server closes; with the two-argument constructor the header is
			// `UserAgent.MOZILLA`.
			assertEquals(UserAgent.MOZILLA, server.lastHeaders.getFirst("User-Agent"));
		}
		assertArrayEquals(data, Files.readAllBytes(output.toPath()));
		// The lengths passed to `onDownloaded` sum to the full 5000 bytes.
		assertEquals(data.length, downloaded.get());
	}
	
	@Test
	void flvDownloaderSendsItsUserAgentAndHeaders() throws Exception
	{
		File output = new File(dir, "video.flv");
		try(TestServer server = new TestServer())
		{
			server.files.put("/video.flv", new byte[] { 'F', 'L', 'V' });
			// The third and fourth arguments carry the User-Agent and extra request headers that
			// the server should receive.
			new FLVDownloader(server.url("/video.flv"), output, "Agent/1.0",
				Collections.singletonMap("X-Test", "yes")).start();
			assertEquals("Agent/1.0", server.lastHeaders.getFirst("User-Agent"));
			assertEquals("yes", server.lastHeaders.getFirst("X-Test"));
		}
		assertArrayEquals(new byte[] { 'F', 'L', 'V' }, Files.readAllBytes(output.toPath()));
	}
	
	@Test
	void missingFileEndsWithNoOutputAndFails() throws Exception
	{
		File output = new File(dir, "missing.mp4");
		AtomicBoolean ended = new AtomicBoolean();
		try(TestServer server = new TestServer())
		{
			// The server has no `/missing.mp4`, so the request gets a 404.
			MP4Downloader downloader = new MP4Downloader(server.url("/missing.mp4"), output)
			{
				@Override
				public void onEnd()
				{
					ended.set(true);
				}
			};
			assertThrows(UncheckedIOException.class, downloader::start);
			assertFalse(downloader.isRunning());
		}
		// `onEnd` runs even though the download failed.
		assertTrue(ended.get());
		// A failed download leaves no output file.
		assertFalse(output.exists());
	}
	
	@Test
	void aSecondStartInThreadWaitsForTheFirstDownload() throws Exception
	{
		// 100000 bytes arrive in many chunks, and each chunk sleeps 10 ms, so the download lasts
		// long enough for the second call to overlap it.
		byte[] data = new byte[100000];
		new Random(2).nextBytes(data);
		File output = new File(dir, "twice.mp4");
		List<Thread> threads = new CopyOnWriteArrayList<>();
		CountDownLatch downloading = new CountDownLatch(1);
		try(TestServer server = new TestServer())
		{
			server.files.put("/twice.mp4", data);
			MP4Downloader downloader = new MP4Downloader(server.url("/twice.mp4"), output)
			{
				@Override
				public void onBegin()
				{
					threads.add(Thread.currentThread());
				}
				
				@Override
				public void onDownloaded(byte[] buffer, int length)
				{
					downloading.countDown();
					try
					{
						Thread.sleep(10);
					} catch(InterruptedException ex)
					{
					}
				}
			};
			downloader.startInThread();
			downloading.await();
			// Called while the first download is still receiving data.
			downloader.startInThread();
			// The first thread has ended once the second call returns, so the call waited for it.
			assertFalse(threads.get(0).isAlive());
			while(threads.size() < 2)
				Thread.sleep(10);
			threads.get(1).join();
		}
		// Both runs wrote the same bytes, so the file must equal the served data.
		assertArrayEquals(data, Files.readAllBytes(output.toPath()));
	}
}
