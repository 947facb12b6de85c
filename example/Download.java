import java.io.File;
import java.net.URL;

import sune.util.jd.FileDownloader;
import sune.util.jd.flv.FLVDownloader;
import sune.util.jd.m3u8.M3U8Downloader;
import sune.util.jd.mp4.MP4Downloader;

/**
 * Downloads a URL into an output file: an m3u8 URL with M3U8Downloader, an flv one
 * with FLVDownloader, any other with MP4Downloader.
 * Run after the build: java -cp target/classes:stubs example/Download.java URL OUTPUT
 */
public class Download
{
	/**
	 * Summed by the FLV and MP4 callbacks only, so it stays 0 for an m3u8 URL.
	 */
	static long bytes;
	
	public static void main(String[] args) throws Exception
	{
		URL url = new URL(args[0]);
		File output = new File(args[1]);
		String path = url.getPath();
		FileDownloader downloader;
		if(path.endsWith(".m3u8"))
			downloader = new M3U8Downloader(url, output)
			{
				@Override
				public void onDownloadBegin(String path)
				{
					System.out.println("Segment: " + path);
				}
				
				@Override
				public void onDownloadError(String path, String message)
				{
					System.out.println("Error in " + path + ": " + message);
				}
				
				@Override
				public void onConversionChange(String text)
				{
					System.out.println("ffmpeg: " + text);
				}
				
				@Override
				public void onConversionEnd()
				{
					System.out.println("Merged");
				}
			};
		else if(path.endsWith(".flv"))
			downloader = new FLVDownloader(url, output)
			{
				@Override
				public void onDownloaded(byte[] buffer, int length)
				{
					bytes += length;
				}
			};
		else
			downloader = new MP4Downloader(url, output)
			{
				@Override
				public void onDownloaded(byte[] buffer, int length)
				{
					bytes += length;
				}
			};
		downloader.start();
		// Skipped when no chunk was counted, as with the M3U8 downloader.
		if(bytes > 0)
			System.out.println("Downloaded " + bytes + " bytes");
		// Tells a written file from none without relying on the downloader having reported
		// success.
		System.out.println(output.exists() ? "Output: " + output.getAbsolutePath() : "No output was written");
	}
}
