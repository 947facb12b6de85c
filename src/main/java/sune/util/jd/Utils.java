package sune.util.jd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Helper methods shared by the downloaders.
 */
public final class Utils
{
	/**
	 * The response of a request.
	 */
	public static final class Response
	{
		/** The response body as text */
		public final String result;
		
		Response(String result)
		{
			this.result = result;
		}
	}
	
	/**
	 * Joins an item and an array into a new array.
	 * @param clazz - the class of the items
	 * @param first - the first item
	 * @param rest - the items that follow the first one
	 * @return the new array of {@code first} and then {@code rest}
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] join(Class<T> clazz, T first, T[] rest)
	{
		T[] array = (T[]) Array.newInstance(clazz, rest.length + 1);
		array[0] = first;
		System.arraycopy(rest, 0, array, 1, rest.length);
		return array;
	}
	
	/**
	 * Gets a random UUID.
	 * @return the random UUID as a string
	 */
	public static String randomUUID()
	{
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Sends a HTTP request and gets the stream of its response body.
	 * @param method - the request method
	 * @param url - the URL
	 * @param userAgent - the user-agent
	 * @param referrer - the referrer, or {@code null}
	 * @param cookie - the cookie, or {@code null}
	 * @param postData - the request body, or {@code null}
	 * @param headers - placed as HTTP request headers, or {@code null}
	 * @return the stream of the response body
	 * @throws IOException if the request fails
	 */
	public static InputStream requestStream(String method, String url, String userAgent, String referrer,
			String cookie, String postData, Map<String, String> headers) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("User-Agent", userAgent);
		if(referrer != null)
			connection.setRequestProperty("Referer", referrer);
		if(cookie != null)
			connection.setRequestProperty("Cookie", cookie);
		if(headers != null)
			for(Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		if(postData != null)
		{
			connection.setDoOutput(true);
			try(OutputStream output = connection.getOutputStream())
			{
				output.write(postData.getBytes(StandardCharsets.UTF_8));
			}
		}
		return connection.getInputStream();
	}
	
	/**
	 * Sends a HTTP request and reads its response body as text.
	 * @see #requestStream(String, String, String, String, String, String, Map)
	 * @return the response
	 * @throws UncheckedIOException if the request fails
	 */
	public static Response request(String method, String url, String userAgent, String referrer,
			String cookie, String postData, Map<String, String> headers)
	{
		try(InputStream input = requestStream(method, url, userAgent, referrer, cookie, postData, headers))
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for(int r; (r = input.read(buffer)) != -1;)
				body.write(buffer, 0, r);
			return new Response(new String(body.toByteArray(), StandardCharsets.UTF_8));
		} catch(IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
	}
	
	/**
	 * Gets the type of a file from its path.
	 * @param path - the path, which may end with a query
	 * @return the extension of the file name, or an empty
	 * 		   string if it has none
	 */
	public static String getFileType(String path)
	{
		int query = path.indexOf('?');
		if(query > -1)
			path = path.substring(0, query);
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > -1 ? name.substring(dot + 1) : "";
	}
}
