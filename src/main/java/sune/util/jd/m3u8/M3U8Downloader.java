package sune.util.jd.m3u8;

import java.io.File;
import java.net.URL;
import java.util.Map;

import sune.util.jd.Commands;
import sune.util.jd.FFMpeg;
import sune.util.jd.FileDownloader;
import sune.util.jd.ProcessManager;
import sune.util.jd.UserAgent;
import sune.util.jd.Utils;

/**
 * The M3U8 file downloader. <br> The file pattern with which can be
 * downloaded is {@code *.m3u8|*.m3u8/master|*.ts}, which
 * may contain other {@code m3u8} files.
 * 
 * @see M3U8Utils
 */
public class M3U8Downloader implements FileDownloader
{
	/**
	 * Read buffer size for each TS segment request, passed to TSDownloader.
	 */
	private static final int BUFFER_SIZE = 8192;

	private final URL    url;
	private final String userAgent;
	private final String commands;
	private final File   output;
	private final File   tempFile;
	private final Map<String, String> headers;
	
	/**
	 * Written by the downloading thread and by stop() from another thread, hence volatile.
	 */
	private volatile boolean running;
	
	/**
	 * downloader and pmanager are set during start() so stop() can reach the running stage.
	 */
	private Thread  thread;
	private TSDownloader downloader;
	private ProcessManager pmanager;
	
	/**
	 * Creates the M3U8 downloader with the specified URL that
	 * will download to specified file.
	 * The user-agent is set to {@value sune.util.jd.UserAgent#MOZILLA}.
	 * @param url - the URL to the M3U8 file
	 * @param output - the output file to which
	 * 		  the result will be written
	 * @throws IllegalArgumentException if the URL
	 * 		   or output file is {@code null}
	 */
	public M3U8Downloader(URL url, File output)
	{
		this(url, output, null, null, null, null);
	}
	
	/**
	 * Creates the M3U8 downloader with the specified URL that
	 * will download to specified file and specified user-agent.
	 * @param url - the URL to the M3U8 file
	 * @param output - the output file to which
	 * 		  the result will be written
	 * @param userAgent - the user-agent used for
	 * 		  finding the M3U8 file
	 * @throws IllegalArgumentException if the URL
	 * 		   or output file is {@code null}
	 */
	public M3U8Downloader(URL url, File output, String userAgent)
	{
		this(url, output, userAgent, null, null, null);
	}
	
	/**
	 * Creates the M3U8 downloader with the specified URL that
	 * will download to specified file, specified user-agent and
	 * specified temporary file which stores all temporary data.
	 * @param url - the URL to the M3U8 file
	 * @param output - the output file to which
	 * 		  the result will be written
	 * @param userAgent - the user-agent used for
	 * 		  finding the M3U8 file
	 * @param tempTSFile - the temporary file which stores
	 * 		  all temporary data
	 * @throws IllegalArgumentException if the URL
	 * 		   or output file is {@code null}
	 */
	public M3U8Downloader(URL url, File output, String userAgent, File tempTSFile)
	{
		this(url, output, userAgent, null, tempTSFile, null);
	}
	
	/**
	 * Creates the M3U8 downloader with the specified URL that
	 * will download to specified file, specified user-agent,
	 * specified FFmpeg commands and
	 * specified temporary file which stores all temporary data.
	 * @param url - the URL to the M3U8 file
	 * @param output - the output file to which
	 * 		  the result will be written
	 * @param userAgent - the user-agent used for
	 * 		  finding the M3U8 file
	 * @param commands - the FFmpeg's commands
	 * 		  for joining all TS files
	 * @param tempTSFile - the temporary file which stores
	 * 		  all temporary data
	 * @param headers - placed as HTTP request headers
	 * @throws IllegalArgumentException if the URL
	 * 		   or output file is {@code null}
	 */
	public M3U8Downloader(URL url, File output, String userAgent, String commands, File tempTSFile, Map<String, String> headers)
	{
		if(url == null)
			throw new IllegalArgumentException("File URL cannot be null!");
		if(output == null)
			throw new IllegalArgumentException("Output file cannot be null!");
		// Defaults: a null user agent becomes MOZILLA, and null commands add nothing to the ffmpeg
		// call. Headers may stay null.
		if(userAgent == null)
			userAgent = UserAgent.MOZILLA;
		if(commands == null)
			commands = "";
		// Without a given temp file, a randomly named one is created and removed at JVM exit at
		// the latest.
		if(tempTSFile == null)
        	try
        	{
        		tempTSFile = File.createTempFile(
        				"ts-" + Utils.randomUUID(), ".ts");
        		tempTSFile.deleteOnExit();
        	} catch(Exception ex)
        	{
        		// The cause is dropped; only this message reaches the caller.
        		throw new IllegalStateException(
        				"Cannot create temporary file!");
        	}
		this.url       = url;
		this.userAgent = userAgent;
		this.commands  = commands;
		this.output    = output;
		this.tempFile  = tempTSFile;
		this.headers   = headers;
	}
	
	// --------------------------------
	// Download process listener
	// --------------------------------
	
	/**
	 * Called when the download process of files begins.
	 */
	public void onBegin()
	{
	}
	
	/**
	 * Called when the download process ends.
	 */
	public void onEnd()
	{
	}
	
	// --------------------------------
	// TS downloader listener
	// --------------------------------
	
	/**
	 * Called when downloading of specified file begins.
	 * @param path - the path to the downloaded file.
	 */
	public void onDownloadBegin(String path)
	{
	}
	
	/**
	 * Called when some data are downloaded from the
	 * specified file from specified received buffer.
	 * @param path - the path to the downloaded file
	 * @param buffer - the buffer with the received data
	 * @param length - the total amount of bytes stored in the {@code buffer}
	 */
	public void onDownloadData(String path, byte[] buffer, int length)
	{
	}
	
	/**
	 * Called when an error occurs during reading process
	 * from the resource.
	 * @param path - the path to the downloaded file
	 * @param message - the received error message
	 */
	public void onDownloadError(String path, String message)
	{
	}
	
	/**
	 * Called when downloading of specified file ends.
	 * @param path - the path to the downloaded file
	 */
	public void onDownloadEnd(String path)
	{
	}
	
	// --------------------------------
	// FFmpeg conversion listener
	// --------------------------------
	
	/**
	 * Called when the process of merging TS files begins.
	 */
	public void onConversionBegin()
	{
	}
	
	/**
	 * Called when the {@code text} message from
	 * the merging process is received.
	 * @param text - the message received
	 * 		  from the merging process
	 */
	public void onConversionChange(String text)
	{
	}
	
	/**
	 * Called when the process of merging TS files ends.
	 */
	public void onConversionEnd()
	{
	}
	
	/**
	 * Starts the download.
	 */
	@Override
	public final void start()
	{
		running = true;
		onBegin();
		try
		{
			// Get all the TS files
			String       surl  = url.toExternalForm();
			String[] files = M3U8Utils.getTSFiles(
				surl, userAgent, headers);
			// Download the files (on the same thread)
			(downloader = new TSDownloader(BUFFER_SIZE, files)
			{
				@Override
				public void onBegin(String path)
				{
					M3U8Downloader.this.
						onDownloadBegin(path);
				}
			
				@Override
				public void onDownloaded(String path,
						byte[] buffer, int length)
				{
					M3U8Downloader.this.
						onDownloadData(path, buffer, length);
				}
			
				@Override
				public void onError(String path, String message)
				{
					M3U8Downloader.this.
						onDownloadError(path, message);
				}
			
				@Override
				public void onEnd(String path)
				{
					M3U8Downloader.this.
						onDownloadEnd(path);
				}
			}).download(
				((surl.lastIndexOf('/') > -1) ?
				 surl.substring(0, surl.lastIndexOf('/') + 1) : surl),
				userAgent, tempFile, headers);
			// Merge the downloaded TS data into the output file
			String tsFile   = tempFile.getAbsolutePath(),
				   outputFile = output.getAbsolutePath();
			// After a stop() during the download, the partial data is not merged.
			if(!running) return;
			(pmanager = new ProcessManager(FFMpeg.ffmpeg().getAbsolutePath(),
					Commands.from("-i \"" + tsFile + "\" " + // input file
							"-c copy " + // copy the streams without re-encoding
							"-bsf:a aac_adtstoasc " + // add bit stream filter to audio stream
							commands + " " + // what commands from the constructor will be used
							"\"" + outputFile)) // output file
			{
				// The ffmpeg call copies streams without re-encoding and converts ADTS AAC audio for
				// the output container. Constructor commands sit before the quoted output path.
				@Override
				public void onBegin()
				{
					M3U8Downloader.this.onConversionBegin();
				}
			
				@Override
				public void onChange(String text)
				{
					M3U8Downloader.this.onConversionChange(text);
				}
			
				@Override
				public void onEnd()
				{
					M3U8Downloader.this.onConversionEnd();
				}
			}).start();
		} finally
		{
			// Done, also after a stop() or a failure, which then reaches the caller
			onEnd();
			// Delete the temporary file with all the TS files.
			tempFile.delete();
			running = false;
		}
	}
	
	@Override
	public final void startInThread()
	{
		// A run in progress is stopped first, and its thread is awaited, so only one worker
		// thread uses the temporary file at a time.
		Thread previous = thread;
		if(running) stop();
		if(previous != null && previous != Thread.currentThread())
			try
			{
				previous.join();
			} catch(InterruptedException ex)
			{
				Thread.currentThread().interrupt();
				return;
			}
		thread = new Thread(() -> start());
		thread.start();
	}

	@Override
	public final void stop()
	{
		// Clearing running first makes the TS downloader stop between chunks; the fields are then
		// cleared so a later startInThread begins fresh.
		running = false;
		// Stop the downloader
		if(downloader != null)
			downloader.stop();
		downloader = null;
		// Stop the ffmpeg process
		if(pmanager != null)
			pmanager.stop();
		pmanager = null;
		// Stop the thread
		if(thread != null)
			thread.interrupt();
		thread = null;
	}
	
	@Override
	public boolean isRunning()
	{
		return running;
	}
}
