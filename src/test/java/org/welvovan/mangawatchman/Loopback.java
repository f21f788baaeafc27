package org.welvovan.mangawatchman;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The network of the tests: a server on loopback that the JVM's http proxy points at. It answers
 * any host's URL from the pages put into it ("http://host/path?query", matched with its query
 * first, then without), and 404 otherwise. Nothing reaches the internet.
 */
public class Loopback implements Closeable {
	private final HttpServer server;
	private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
	private final Map<String, String> types = new ConcurrentHashMap<>();
	/**
	 * Synchronized because the handler adds to it on server threads while tests read it on their
	 * own.
	 */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public static Loopback start() throws Exception {
		return new Loopback();
	}

	private Loopback() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			URI uri = ex.getRequestURI();
			// A request sent through a proxy carries an absolute URI that has a host; otherwise
			// the Host header is used, without a default ":80".
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceAll(":80$", "");
			String url = "http://" + host + uri.getRawPath();
			String full = uri.getRawQuery() == null ? url : url + "?" + uri.getRawQuery();
			requests.add(ex.getRequestMethod() + " " + full);
			String key = pages.containsKey(full) ? full : url;
			byte[] body = pages.get(key);
			if (body == null) {
				// A length of -1 means the response has no body.
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.getResponseHeaders().set("Content-Type", types.get(key));
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
			}
			ex.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Emptied so that no host, localhost included, bypasses the proxy.
		System.setProperty("http.nonProxyHosts", "");
	}

	public Loopback put(String url, String html) {
		return put(url, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	public Loopback put(String url, byte[] body, String type) {
		pages.put(url, body);
		types.put(url, type);
		return this;
	}

	@Override
	public void close() {
		// Stops at once, without waiting for exchanges still in progress.
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}
}
