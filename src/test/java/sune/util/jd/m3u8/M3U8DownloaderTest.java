package sune.util.jd.m3u8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import sune.util.jd.TestServer;

@Timeout(120)
class M3U8DownloaderTest
{
	@TempDir
	static File dir;
	static TestServer server;
	
	/** What the callbacks saw */
	final List<String> events = new ArrayList<>();
	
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
			server.files.put("/" + name, Files.readAllBytes(new File(dir, name).toPath()));
		server.files.put("/master.m3u8",
			"#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\nindex.m3u8\n".getBytes(StandardCharsets.UTF_8));
		String broken = new String(server.files.get("/index.m3u8"), StandardCharsets.UTF_8)
			.replace("index1.ts", "missing.ts");
		server.files.put("/broken.m3u8", broken.getBytes(StandardCharsets.UTF_8));
	}
	
	@AfterAll
	static void stopServer()
	{
		server.close();
	}
	
	void download(String playlist, String commands, File output) throws Exception
	{
		new M3U8Downloader(server.url(playlist), output, null, commands, null, null)
		{
			@Override
			public void onDownloadBegin(String path)
			{
				events.add("begin " + path);
			}
			
			@Override
			public void onDownloadData(String path, byte[] buffer, int length)
			{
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
		download("/master.m3u8", null, output);
		assertTrue(output.length() > 0);
		assertTrue(events.containsAll(Arrays.asList("begin index0.ts", "begin index1.ts", "begin index2.ts")),
			events.toString());
		assertEquals("converted", events.get(events.size() - 1));
	}
	
	@Test
	void commandsAreSeparateArgumentsAndFailedSegmentsAreSkipped() throws Exception
	{
		File output = new File(dir, "overwritten.mp4");
		Files.write(output.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		download("/broken.m3u8", "-y", output);
		assertNotEquals(3, output.length());
		assertTrue(events.containsAll(Arrays.asList("data index0.ts", "error missing.ts", "data index2.ts")),
			events.toString());
	}
}
