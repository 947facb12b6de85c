package sune.util.jd.m3u8;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import sune.util.jd.UserAgent;
import sune.util.jd.Utils;

/**
 * The downloader used for reading TS files and their streams
 * into OutputStream.
 */
class TSDownloader
{
	// The files to be downloaded
	private final String[] files;
	/**
	 * Size of the per-request read buffer; always greater than zero.
	 */
	private final int bufferSize;
	// If is running
	private volatile boolean running;
	
	/**
	 * Creates the TS downloader with specified
	 * buffer size and files to download.
	 * @param bufferSize - the size of the buffer
	 * @param files - the files to be downloaded
	 * @throws IllegalArgumentException if the files
	 * 		   are {@code null}
	 * @throws IllegalArgumentException if the buffer size
	 * 		   is less or equal to zero
	 */
	public TSDownloader(int bufferSize, String... files)
	{
		if(bufferSize <= 0)
			throw new IllegalArgumentException("[TSDownloader] Buffer size has to be > 0!");
		if(files == null)
			throw new IllegalArgumentException("[TSDownloader] Given files cannot be null!");
		this.bufferSize = bufferSize;
		this.files = files;
	}
	
	/**
	 * Downloads the files into specified file
	 * with default settings.
	 * @param file - the file to which the files will be downloaded
	 * @see #download(String, String, File, Map)
	 * @throws IllegalArgumentException if the file is {@code null}
	 * @throws IllegalStateException if cannot create the specified
	 * 		   file
	 */
	public void download(File file)
	{
		// With an empty server, each path must already be a full URL.
		download("", UserAgent.MOZILLA, file, null);
	}
	
	/**
	 * Downloads the files into specified file.
	 * @param server - the server from which to download the files
	 * @param userAgent - the user-agent for the files
	 * @param file - the file to which the files will be downloaded
	 * @param headers - placed as HTTP request headers
	 * @see #download(File)
	 * @throws IllegalArgumentException if the file is {@code null}
	 * @throws IllegalStateException if cannot create the specified
	 * 		   file
	 */
	public void download(String server, String userAgent, File file, Map<String, String> headers)
	{
		if(file == null)
			throw new IllegalArgumentException("[TSDownloader] Folder cannot be null!");
		// The target is always rebuilt empty, so data from an earlier run is lost.
		if(file.exists())
			if(!file.delete())
				throw new IllegalStateException(
					"[TSDownloader] Cannot create specified file!");
		try
		{
			file.createNewFile();
		} catch(IOException ex)
		{
			throw new IllegalStateException(
				"[TSDownloader] Cannot create specified file!");
		}
		running = true;
		String fpath = file.getAbsolutePath();
		try(OutputStream output = new BufferedOutputStream(new FileOutputStream(file)))
		{
			// Download each file
			for(String path : files)
			{
				// stop() takes effect between segments here and between chunks in downloadFile.
				if(!running) break;
				// All segments are appended to one stream in array order, forming one concatenated
				// TS file.
				downloadFile(server, userAgent, path, headers, output);
			}
		} catch(Exception ex)
		{
			// Failures of the output file itself are reported under the output path, not a segment
			// path.
			onError(fpath, ex.getLocalizedMessage());
		}
		running = false;
	}
	
	/**
	 * Downloads specified TS file.
	 * @param server - the server from which to download the files
	 * @param userAgent - the user-agent for the files
	 * @param path - the path of the file which will be downloaded
	 * @param headers - placed as HTTP request headers
	 * @param output - the output to store all the data
	 */
	void downloadFile(String server, String userAgent, String path, Map<String, String> headers, OutputStream output)
	{
		onBegin(path);
		// A relative path resolves against the server, a full URL stays as it is.
		try(InputStream input = Utils.requestStream("GET", server.isEmpty() ? path
				: new URL(new URL(server), path).toExternalForm(), userAgent, null, null, null, headers))
		{
			int r = 0; byte[] b = new byte[bufferSize];
			// Read from the stream and write to the output
			while((r = input.read(b)) != -1 && running)
			{
				output.write(b, 0, r);
				// The buffer is reused for the next read; only the first r bytes are valid, and
				// listeners must copy them before returning.
				onDownloaded(path, b, r);
			}
		} catch(Exception ex)
		{
			// A failing segment is reported and the loop moves on. Bytes already written for it
			// stay in the output.
			onError(path, ex.getLocalizedMessage());
		}
		// onEnd fires for every segment, including failed ones.
		onEnd(path);
	}
	
	/**
	 * Called when the download process of some
	 * TS file begins.
	 * @param path - the path of the file which began downloading
	 */
	public void onBegin(String path)
	{
	}
	
	/**
	 * Called when some part of data are downloaded.
	 * @param path - the path of the TS file
	 * @param buffer - the downloaded buffer received from the TS file
	 * @param length - the length of the downloaded data to {@code buffer}
	 */
	public void onDownloaded(String path, byte[] buffer, int length)
	{
	}
	
	/**
	 * Called when some error occurs during downloading
	 * the files.
	 * @param path - the path of the TS file
	 * @param message - the error message received
	 */
	public void onError(String path, String message)
	{
	}
	
	/**
	 * Called when the download process of some
	 * TS file ends.
	 * @param path - the path of the file which has been downloaded
	 */
	public void onEnd(String path)
	{
	}
	
	/**
	 * Stops the download process.
	 */
	public void stop()
	{
		running = false;
	}
	
	/**
	 * Gets all the files which will be or have been downloaded.
	 * @return all the files
	 */
	public String[] getFiles()
	{
		// Returns the internal array; changing its entries changes what a later download fetches.
		return files;
	}
	
	/**
	 * Checks if the downloader is used
	 * (downloading a file).
	 */
	public boolean isRunning()
	{
		return running;
	}
}
