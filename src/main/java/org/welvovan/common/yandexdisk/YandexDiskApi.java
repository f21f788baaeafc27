/*
 * Talks to a WebDAV disk server through Apache HttpClient: it builds the OAuth authorize address,
 * takes the token from the redirect, reads the user login, lists folders and downloads files. Each
 * request goes through sign, which adds an OAuth header when a token is set and a Basic header
 * otherwise, then through execute, which builds one pooled client on first use and reuses it.
 * Listings send a fixed PROPFIND body with Depth 1, and parseMultistatus turns the multistatus XML
 * into WebDavFile entries with decoded paths. Outgoing paths are percent-encoded segment by
 * segment by encodePath, and any non-2xx answer is turned into a YandexDiskException by
 * checkStatus.
 */
package org.welvovan.common.yandexdisk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Yandex Disk over WebDAV: folder listings (PROPFIND), downloads (GET) and the user login, signed
 * with an OAuth token or with Basic credentials. The server addresses are the system properties
 * yandexdisk.webdav and yandexdisk.oauth.
 */
public class YandexDiskApi {
	// Read when used, so a setting made after this class is loaded still applies.
	static String webdavUrl() { return System.getProperty("yandexdisk.webdav", "https://webdav.yandex.ru"); }
	static String oauthUrl() { return System.getProperty("yandexdisk.oauth", "https://oauth.yandex.ru"); }

	/**
	 * Connect and socket read timeout in milliseconds, put into the default request config of the
	 * client built in execute.
	 */
	static final int TIMEOUT = 10000;
	/**
	 * Size of the copy buffer in downloadFile; each read of up to this many bytes is followed by
	 * one progress callback.
	 */
	static final int BUFFER_SIZE = 8192;
	/**
	 * Namespace URI for every element lookup; with a namespace-aware parser, elements match
	 * whatever prefix the server binds to it.
	 */
	static final String DAV_NS = "DAV:";
	/**
	 * Asks for exactly the properties parseMultistatus reads: display name, resource type, length,
	 * modification time and content type.
	 */
	static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:displayname/><d:resourcetype/><d:getcontentlength/>"
			+ "<d:getlastmodified/><d:getcontenttype/></d:prop></d:propfind>";

	/**
	 * Called by downloadFile after each chunk with the bytes copied so far and the entity's
	 * content length, which HttpClient reports as negative when the server sends none.
	 */
	public interface ProgressListener {
		void updateProgress(long loaded, long total);
	}

	final String clientId;
	/**
	 * When non-null it wins over credentials in sign.
	 */
	String token;
	/**
	 * Base64 of "login:pass", sent as Basic authentication only while token is null.
	 */
	String credentials;
	/**
	 * Created on the first execute and kept for all later requests; built and read under execute's
	 * lock.
	 */
	CloseableHttpClient client;

	public YandexDiskApi(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * getUserLogin returns null at once when this is false; getFiles and downloadFile do not check
	 * it and send requests without an Authorization header.
	 */
	public boolean isAuthorization() {
		return token != null || credentials != null;
	}

	/**
	 * Basic authentication; a null login clears it.
	 */
	public void setCredentials(String login, String pass) {
		if (login == null) {
			credentials = null;
		} else {
			// A null password becomes empty, so login "u" with no password gives "u:".
			String pair = login + ":" + (pass == null ? "" : pass);
			try {
				// The UTF-8 bytes of the pair are Base64-encoded, so "u:p" becomes "dTpw".
				credentials = new String(Base64.encodeBase64(pair.getBytes("UTF-8")), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				credentials = null;
			}
		}
	}

	public void setToken(String value) {
		token = value;
	}

	public String getToken() {
		return token;
	}

	/**
	 * The page where the user grants access; the token comes back in the fragment of the redirect.
	 */
	public String getOAthRequestUrl() {
		// The client id is percent-encoded by encode, with spaces as %20.
		return oauthUrl() + "/authorize?response_type=token&client_id=" + encode(clientId);
	}

	/**
	 * Takes access_token from a redirect such as mw-yandex://token#access_token=X&token_type=bearer.
	 * A redirect without it (e.g. access denied) leaves the token unset.
	 */
	public void setTokenFromCallBackURI(String uri) {
		// Cleared first, so a callback without a token leaves no token, and sign falls back to
		// credentials if they are set.
		token = null;
		if (uri == null)
			return;
		String key = "access_token=";
		int pos = uri.indexOf(key);
		if (pos < 0)
			return;
		// The value ends at the next '&' or at the end of the string; in the Javadoc example it
		// stops before "&token_type".
		int end = uri.indexOf('&', pos);
		String value = (end < 0) ? uri.substring(pos + key.length()) : uri.substring(pos + key.length(), end);
		// Percent escapes are decoded and a literal '+' stays a plus, as decode does.
		token = decode(value);
		// An empty value, as in "access_token=&", counts as no token.
		if (token.length() == 0)
			token = null;
	}

	/**
	 * The server answers "GET /?userinfo" with lines such as "login:name". Null on failure.
	 */
	public String getUserLogin() {
		if (!isAuthorization())
			return null;
		try {
			HttpResponse response = execute(sign(new HttpGet(webdavUrl() + "/?userinfo")));
			try {
				// A non-2xx status throws into the catch below, so the method returns null.
				checkStatus(response);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					// substring(6) drops "login:" and trim removes the spaces around the name, so
					// "login: name" gives "name".
					if (line.startsWith("login:"))
						return line.substring(6).trim();
				}
			} finally {
				// Runs whether or not a login line was found, draining the body so the pooled
				// connection can be reused.
				EntityUtils.consumeQuietly(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The folder and its direct children (Depth 1); paths are decoded, folders end with '/'. The
	 * entry of the folder itself has the path as requested. Null on failure.
	 */
	public ArrayList<WebDavFile> getFiles(String path) {
		try {
			// Depth 1 asks for the folder itself plus its direct children, not the whole tree.
			HttpUriRequest request = RequestBuilder.create("PROPFIND")
					.setUri(webdavUrl() + encodePath(path))
					.addHeader("Depth", "1")
					.setEntity(new StringEntity(PROPFIND_BODY, ContentType.create("application/xml", "UTF-8")))
					.build();
			HttpResponse response = execute(sign(request));
			try {
				checkStatus(response);
				ArrayList<WebDavFile> files = parseMultistatus(response.getEntity().getContent());
				// The server's href may differ from the requested path by a trailing slash.
				// Comparing both without it finds the folder's own entry: a request for "/Books"
				// whose entry parses as "/Books/" matches, and that entry's path becomes "/Books".
				String self = trimSlash(path);
				for (WebDavFile file : files) {
					if (trimSlash(file.path).equals(self))
						file.path = path;
				}
				return files;
			} finally {
				// Runs on both success and failure, so the connection goes back to the pool.
				EntityUtils.consumeQuietly(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies the file from offset on into os and returns the number of bytes copied.
	 */
	public long downloadFile(String path, OutputStream os, long offset, ProgressListener listener) throws IOException {
		// Offset 0 sends no Range header and fetches the whole file; offset 100 sends
		// "bytes=100-", meaning byte 100 to the end.
		HttpGet request = new HttpGet(webdavUrl() + encodePath(path));
		if (offset > 0)
			request.addHeader("Range", "bytes=" + offset + "-");
		HttpResponse response = execute(sign(request));
		HttpEntity entity = response.getEntity();
		try {
			// A non-2xx status throws out of the method; the finally block still consumes the
			// entity.
			checkStatus(response);
			// This is the length of this response, which after a Range request is only the
			// remaining part; loaded also starts from zero, so progress is relative to the offset.
			long total = entity.getContentLength();
			long loaded = 0;
			InputStream is = entity.getContent();
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			// read returns -1 at the end of the stream; a zero-byte read just loops again.
			while ((n = is.read(buffer)) >= 0) {
				os.write(buffer, 0, n);
				loaded += n;
				if (listener != null)
					listener.updateProgress(loaded, total);
			}
			// Bytes written by this call only, not counting the skipped offset.
			return loaded;
		} finally {
			// Consumed even when the status check or a write throws, so the connection is
			// released.
			EntityUtils.consumeQuietly(entity);
		}
	}

	/**
	 * setHeader replaces rather than adds, so signing a request twice still leaves one
	 * Authorization header; with neither token nor credentials the request goes out unsigned.
	 */
	HttpUriRequest sign(HttpUriRequest request) {
		if (token != null)
			request.setHeader("Authorization", "OAuth " + token);
		else if (credentials != null)
			request.setHeader("Authorization", "Basic " + credentials);
		return request;
	}

	/**
	 * Synchronized, so concurrent first calls build only one client, and requests are sent one at
	 * a time, though each body is read after the lock is released. The https registration depends
	 * on the webdav address when the client is built; changing the property later does not rebuild
	 * it.
	 */
	synchronized HttpResponse execute(HttpUriRequest request) throws IOException {
		if (client == null) {
			RegistryBuilder<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory());
			// The TLS factory is only loaded for an https server.
			if (webdavUrl().startsWith("https:"))
				registry.register("https", SSLConnectionSocketFactory.getSystemSocketFactory());
			// useSystemProperties lets the JVM's proxy and TLS settings apply; the pooling manager
			// reuses connections released by consumeQuietly.
			client = HttpClientBuilder.create()
					.useSystemProperties()
					.setConnectionManager(new PoolingHttpClientConnectionManager(registry.build()))
					.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build())
					.build();
		}
		return client.execute(request);
	}

	/**
	 * Only 2xx passes, so 207 from PROPFIND and 206 from a ranged GET are accepted, while 404
	 * throws with its status and reason phrase.
	 */
	static void checkStatus(HttpResponse response) throws YandexDiskException {
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300)
			throw new YandexDiskException(status, response.getStatusLine().getReasonPhrase());
	}

	static ArrayList<WebDavFile> parseMultistatus(InputStream is) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Required so that getElementsByTagNameNS can match elements by the "DAV:" URI.
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// External entities and DTDs read as empty: a listing loads no file or address it names.
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = builder.parse(is);

		ArrayList<WebDavFile> result = new ArrayList<WebDavFile>();
		// Each response element describes one resource; the lookup searches all descendants of the
		// document.
		NodeList responses = doc.getElementsByTagNameNS(DAV_NS, "response");
		// Parses HTTP dates such as the getlastmodified value. Locale.US makes English day and
		// month names parse whatever the device locale is.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		for (int i = 0; i < responses.getLength(); i++) {
			Element response = (Element) responses.item(i);
			String href = getText(response, "href");
			// A response without an href is skipped and does not appear in the result.
			if (href == null)
				continue;
			WebDavFile file = new WebDavFile();
			file.path = hrefToPath(href);
			// A collection element anywhere under the response marks a folder, and folder paths
			// are given a trailing slash.
			file.isDir = response.getElementsByTagNameNS(DAV_NS, "collection").getLength() > 0;
			if (file.isDir && !file.path.endsWith("/"))
				file.path += "/";
			file.name = getText(response, "displayname");
			// Without a display name, the last path segment is used: "/a/b c/" trims to "/a/b c"
			// and gives "b c".
			if (file.name == null || file.name.length() == 0) {
				String p = trimSlash(file.path);
				file.name = p.substring(p.lastIndexOf('/') + 1);
			}
			file.contentType = getText(response, "getcontenttype");
			String length = getText(response, "getcontentlength");
			// A missing length leaves fileLength untouched; an unparsable one sets it to 0.
			if (length != null) {
				try {
					file.fileLength = Long.parseLong(length.trim());
				} catch (NumberFormatException e) {
					file.fileLength = 0;
				}
			}
			String modified = getText(response, "getlastmodified");
			if (modified != null) {
				try {
					// Milliseconds since the epoch; a value that does not parse sets it to 0.
					file.date = dateFormat.parse(modified.trim()).getTime();
				} catch (Exception e) {
					file.date = 0;
				}
			}
			result.add(file);
		}
		return result;
	}

	/**
	 * Returns the text of the first DAV element with that name anywhere under parent, or null when
	 * there is none; an empty element gives "".
	 */
	static String getText(Element parent, String name) {
		NodeList list = parent.getElementsByTagNameNS(DAV_NS, name);
		if (list.getLength() == 0)
			return null;
		Node node = list.item(0);
		return node.getTextContent();
	}

	/**
	 * "https://host/a%20b/" or "/a%20b/" gives "/a b/".
	 */
	static String hrefToPath(String href) {
		// An absolute href loses its scheme and host, and one with only a host gives "/"; the rest
		// is then percent-decoded.
		href = href.trim();
		int scheme = href.indexOf("://");
		if (scheme >= 0) {
			int slash = href.indexOf('/', scheme + 3);
			href = slash < 0 ? "/" : href.substring(slash);
		}
		return decode(href);
	}

	/**
	 * Null gives ""; the root "/" is kept because only paths longer than one character lose their
	 * trailing slash.
	 */
	static String trimSlash(String path) {
		if (path == null)
			return "";
		return (path.length() > 1 && path.endsWith("/")) ? path.substring(0, path.length() - 1) : path;
	}

	/**
	 * Percent-encodes each segment: "/a b/" gives "/a%20b/".
	 */
	static String encodePath(String path) {
		StringBuilder sb = new StringBuilder();
		// A limit of -1 keeps empty trailing segments, so "/a b/" splits into "", "a b", "" and
		// joins back as "/a%20b/" with its trailing slash.
		String[] segments = (path == null) ? new String[0] : path.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			if (i > 0)
				sb.append('/');
			sb.append(encode(segments[i]));
		}
		// Ensures a leading slash: "x" becomes "/x", and both null and "" become "/".
		if (sb.length() == 0 || sb.charAt(0) != '/')
			sb.insert(0, '/');
		return sb.toString();
	}

	static String encode(String s) {
		try {
			// URLEncoder writes a space as '+', which is literal in a URL path, so it is replaced
			// with %20; a literal '+' was already written as %2B and is not touched.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	static String decode(String s) {
		try {
			// A literal '+' stays a plus; only %XX sequences are decoded.
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			// A malformed escape such as a lone '%' makes URLDecoder throw, and the input is
			// returned unchanged.
			return s;
		}
	}
}
