package sune.util.jd.mp4;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Map;

import sune.util.jd.FileDownloader;
import sune.util.jd.UserAgent;
import sune.util.jd.Utils;

/**
 * Downloader for MP4 files. The logic here is rather simple and basic,
 * it can be probably considered redundant, but still useful. For example,
 * having the possibility to use the {@code startInThread()}, {@code stop()}
 * and {@code isRunning()} methods.
 * @see #start()
 * @see #startInThread()
 * @see #stop()
 * @see #isRunning()
 */
public class MP4Downloader implements FileDownloader {

	private static final int BUFFER_SIZE = 8192;
	
	private final URL url;
	private final String userAgent;
	
	private final File output;
	
	private final Map<String, String> headers;
	
	private volatile boolean running;
	private Thread thread;
	
	/**
	 * Creates a new MP4 file downloader with the given file URL
	 * and output target file.
	 * <p>Note: the {@code userAgent} parameter is automatically
	 * set to {@link UserAgent#MOZILLA}.
	 * @param url the URL of the file to download
	 * @param output the output target file for the downloaded file
	 * @throws IllegalArgumentException if the URL or output file is {@code null}
	 */
	public MP4Downloader(URL url, File output) {
		this(url, output, null, null);
	}
	
	/**
	 * Creates a new MP4 file downloader with the given file URL,
	 * output target file and user agent.
	 * @param url the URL of the file to download
	 * @param output the output target file for the downloaded file
	 * @param userAgent the user agent string or {@code null} to use default (Mozilla)
	 * @throws IllegalArgumentException if the URL or output file is {@code null}
	 */
	public MP4Downloader(URL url, File output, String userAgent) {
		this(url, output, userAgent, null);
	}
	
	/**
	 * Creates a new MP4 file downloader with the given file URL,
	 * output target file, user agent and headers.
	 * @param url the URL of the file to download
	 * @param output the output target file for the downloaded file
	 * @param userAgent the user agent string or {@code null} to use default (Mozilla)
	 * @param headers HTTP connection headers
	 * @throws IllegalArgumentException if the URL or output file is {@code null}
	 */
	public MP4Downloader(URL url, File output, String userAgent, Map<String, String> headers) {
		if(url == null)
			throw new IllegalArgumentException("File URL cannot be null!");
		if(output == null)
			throw new IllegalArgumentException("Output file cannot be null!");
		if(userAgent == null) userAgent = UserAgent.MOZILLA;
		this.url = url;
		this.userAgent = userAgent;
		this.output = output;
		// Headers may stay null and are passed on as given.
		this.headers = headers;
	}

	/**
	 * Invoked before the download starts.
	 * @implSpec Does nothing by default. Can be implemented as needed.
	 */
	public void onBegin() {};
	
	/**
	 * Invoked after the download ends.
	 * @implSpec Does nothing by default. Can be implemented as needed.
	 */
	public void onEnd() {};
	
	/**
	 * Invoked after each downloaded chunk of data.
	 * @param buffer the downloaded array
	 * @param length the number of bytes read into the buffer
	 * @implSpec Does nothing by default. Can be implemented as needed.
	 */
	public void onDownloaded(byte[] buffer, int length) {};
	
	/**
	 * The request is opened before the output file, so a failed request leaves the file untouched.
	 * A failed download still runs onEnd() with isRunning() true, and then throws.
	 * @throws UncheckedIOException if the request, reading or writing fails
	 */
	@Override
	public void start() {
		// Flag the MP4 downloader as running
		running = true;
		// Trigger the onBegin() method
		onBegin();
		// Download the file
		try(InputStream is = Utils.requestStream("GET", url.toExternalForm(),
					userAgent, /* referrer */ null, /* cookie */ null, /* post data */ null,
					headers);
				OutputStream os = new BufferedOutputStream(new FileOutputStream(output));) {
			int read = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			// The flag is checked after each read, so a chunk read after stop() is dropped, not
			// written.
			while((read = is.read(buffer)) != -1) {
				// Stop in case the downloader stops running
				if(!running) break;
				os.write(buffer, 0, read);
				// The buffer is reused by the next read, so a callback that keeps the data must
				// copy it; length is at most BUFFER_SIZE and may be smaller.
				onDownloaded(buffer, read);
			}
		} catch(IOException ex) {
			throw new UncheckedIOException(ex);
		} finally {
			// Trigger the onEnd() method
			onEnd();
			// Flag the MP4 downloader as not running
			running = false;
		}
	}

	@Override
	public final void startInThread() {
		// A running download is stopped first, so its loop ends at its next check, and its thread
		// is awaited, so the two never write the output file at the same time.
		Thread previous = thread;
		if(running) stop();
		if(previous != null && previous != Thread.currentThread()) {
			try {
				previous.join();
			} catch(InterruptedException ex) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		(thread = new Thread(() -> start())).start();
	}

	@Override
	public final void stop() {
		// The volatile write is what the loop in the other thread sees.
		running = false;
		if(thread != null) thread.interrupt();
		// The reference is cleared, so a later stop() only resets the flag.
		thread = null;
	}

	@Override
	public boolean isRunning() {
		return running;
	}
}
