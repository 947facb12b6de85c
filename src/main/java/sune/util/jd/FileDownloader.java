package sune.util.jd;

/**
 * File downloader interface which is used for a general file downloader class.
 */
public interface FileDownloader
{
	/**
	 * Starts the download.
	 */
	public void start();
	/**
	 * Starts the download in a new thread.
	 */
	public void startInThread();
	/**
	 * Stops the download.
	 */
	public void stop();
	/**
	 * Checks if the downloader is used
	 * (downloading a file).
	 */
	public boolean isRunning();
}
