package sune.util.jd;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * A HTTP server on 127.0.0.1 with a free port for the tests: serves the bytes put in
 * {@link #files} by path, 404 for other paths, and keeps the headers of the last request.
 */
public class TestServer implements AutoCloseable
{
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public volatile Headers lastHeaders;
	private final HttpServer server;
	
	public TestServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			lastHeaders = exchange.getRequestHeaders();
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if(body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
	
	public URL url(String path) throws IOException
	{
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}
	
	@Override
	public void close()
	{
		server.stop(0);
	}
}
