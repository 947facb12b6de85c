package sune.util.jd.m3u8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import sune.util.jd.Utils;

/**
 * The helping class for {@link M3U8Downloader} class.
 * 
 * @see M3U8Downloader
 */
class M3U8Utils
{
	/**
	 * Gets all TS files from specified master playlist URI.
	 * @param url - the URI to master playlist
	 * @param userAgent - the userAgent for the download
	 * 		  of master data
	 * @param headers - placed as HTTP request headers
	 * @return all TS files from the {@code url} playlist
	 */
	public static String[] getTSFiles(String url,
			String userAgent, Map<String, String> headers)
	{
		if(url == null || url.isEmpty())
			throw new IllegalArgumentException("URL cannot be null nor empty!");
		// The playlist body is fetched as text and parsed line by line.
		String content = Utils.request("GET", url,
			userAgent, null, null, null, headers).result;
		// Base url (protocol, authority and the playlist's folder) used for nested playlists
		String baseurl = "";
		try
		{
			URL urlObj = new URL(url);
			baseurl += urlObj.getProtocol();
			baseurl += "://";
			baseurl += urlObj.getAuthority();
			baseurl += urlObj.getPath().substring(0, urlObj.getPath().lastIndexOf('/') + 1);
		} catch(Exception ex)
		{
		}
		// Keeps first-seen order and drops repeated segment paths.
		Set<String> files = new LinkedHashSet<String>();
		try(BufferedReader reader = new BufferedReader(new StringReader(content)))
		{
			String line; while((line = reader.readLine()) != null)
			{
				// Blank lines and # tag lines are skipped, and types other than m3u8 and ts are
				// ignored.
				if(line.isEmpty() || line.startsWith("#")) continue;
				switch(Utils.getFileType(line))
				{
					case "m3u8": // playlist
					{
						// A relative path resolves against the base url, an absolute URL stays as it is.
						// Its segments are resolved against the path as written.
						String playlistUrl = new URL(new URL(baseurl), line).toExternalForm();
						for(String file : getTSFiles(playlistUrl, userAgent, headers))
							files.add(URI.create(line).resolve(file).toString());
						break;
					}
					case "ts": // TS file
					{
						// Segment paths are kept as written, not prefixed with any base.
						files.add(line);
						break;
					}
				}
			}
		} catch(IOException ex)
		{
			// A failed nested playlist reaches the caller, not a partial list.
			throw new UncheckedIOException(ex);
		}
		return files.toArray(new String[files.size()]);
	}
}
