package sune.util.jd.flv;

import java.io.File;
import java.net.URL;
import java.util.Map;

import sune.util.jd.mp4.MP4Downloader;

/**
 * The FLV file downloader. <br>
 * The file pattern with which can be downloaded is {@code *.flv}.
 */
public class FLVDownloader extends MP4Downloader
{
	/**
	 * Creates the FLV downloader with the specified URL that
	 * will download to specified file.
	 * The user-agent is set to {@value sune.util.jd.UserAgent#MOZILLA}.
	 * @param url - the URL to the FLV file
	 * @param output - the output file to which
	 * 		  the FLV file will be written
	 * @throws IllegalArgumentException if the URL
	 * 		   or output file is {@code null}
	 */
	public FLVDownloader(URL url, File output)
	{
		// All constructors pass their arguments through unchanged, so null checks and defaults are
		// those of MP4Downloader.
		super(url, output);
	}
	
	/**
	 * Creates the FLV downloader with the specified URL that
	 * will download to specified file and specified user-agent.
	 * @param url - the URL to the FLV file
	 * @param output - the output file to which
	 * 		  the FLV file will be written
	 * @param userAgent - the user-agent used for
	 * 		  finding the FLV file
	 * @throws IllegalArgumentException if the URL
	 * 		   or output file is {@code null}
	 */
	public FLVDownloader(URL url, File output, String userAgent)
	{
		// userAgent goes to the superclass as given; this class applies no default of its own.
		super(url, output, userAgent);
	}
	
	/**
	 * Creates the FLV downloader with the specified URL that
	 * will download to specified file, specified user-agent and
	 * specified HTTP request headers.
	 * @param url - the URL to the FLV file
	 * @param output - the output file to which
	 * 		  the FLV file will be written
	 * @param userAgent - the user-agent used for
	 * 		  finding the FLV file
	 * @param headers - placed as HTTP request headers
	 */
	public FLVDownloader(URL url, File output, String userAgent, Map<String, String> headers)
	{
		// Headers are forwarded as given, including null.
		super(url, output, userAgent, headers);
	}
}
