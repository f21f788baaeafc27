/*
 * Fetches and parses RSS or Atom feeds, and finds feed links in HTML pages. getSourceFromUri opens
 * the connection and wraps its stream using the charset from Content-Type. The getReadRss methods
 * run a SAX parse with RssHandler and return the sorted feed, or null on failure. getFeedList and
 * getRssFeed treat a page as a feed if it contains "<rss " or "<feed ". Otherwise they walk its
 * rel="alternate" tags through getNextRssLink, which keeps its position in the static index, so
 * only one scan can be in progress at a time.
 */
package org.welvovan.rss;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.welvovan.common.GlobalLinksUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssReader {
	public static final String RSS_PATTERN = "<rss ";
	public static final String ATOM_PATTERN = "<feed ";

	/**
	 * Scan position into the page text: reset to 0 at the start of each page scan and moved to the
	 * end of each matched tag.
	 */
	static int index = 0;

	public static InputSource getSourceFromUri(String uri) {
		URL url;
		try {
			url = new URL(uri);

			URLConnection conn = url.openConnection();
			if (conn == null)
				return null;

			// This static switch affects every HttpURLConnection in the process, not only this
			// one.
			HttpURLConnection.setFollowRedirects(true);

			conn.setReadTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);
			conn.setConnectTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);

			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.97 Safari/537.11");
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

			GlobalLinksUtils.onTextContentTypelistener.setRequests(conn);

			// The shared listener gets the connection before it is read. Its verdict on the
			// content type decides whether reading goes on; a rejected type gives null.
			if (!GlobalLinksUtils.onTextContentTypelistener.correctContentType(conn.getContentType()))
				return null;
			InputStream htmlPage = GlobalLinksUtils.getInputEncoding(conn);

			if (htmlPage == null)
				return null;

			InputSource res = null;

			// Example: "text/xml; charset="UTF-8"" yields a part that becomes utf-8 once the key,
			// quotes and spaces are stripped, and the stream is decoded with it. With no charset
			// part, the parser reads raw bytes.
			String contentType = conn.getHeaderField("Content-Type");
			if (contentType != null) {
				contentType: for (String s1 : contentType.split(";")) {
					if (s1.contains("charset=")) {
						String s2 = s1.replace("charset=", "").replace("\"", "").replace("'", "").toLowerCase().trim();
						res = new InputSource(htmlPage);
						// An unknown charset name throws UnsupportedEncodingException, which is an
						// IOException, so the method returns null.
						Reader r = new InputStreamReader(htmlPage, s2);

						res.setCharacterStream(r);
						break contentType;
					}
				}
			}
			if (res == null)
				res = new InputSource(htmlPage);
			return res;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
		}
		return null;
	}

	// Feeds come from remote hosts, so external entities must not be resolved
	static void disableExternalEntities(XMLReader xmlReader) {
		try {
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser does not support these features
		}
	}

	public static RssFeed getReadRssFromStream(String uri, RssHandler.OnRssItemListener rssItemListener) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();

			XMLReader xmlReader = parser.getXMLReader();
			disableExternalEntities(xmlReader);
			RssHandler rssHandler = new RssHandler(uri, rssItemListener);

			InputSource inp = getSourceFromUri(uri);
			if (inp == null)
				return null;

			try {
				xmlReader.setContentHandler(rssHandler);
				xmlReader.parse(inp);
			} finally {
				// The reader wraps the byte stream, so closing whichever one is set closes the
				// connection stream once.
				if (inp.getCharacterStream() != null) {
					inp.getCharacterStream().close();
				} else if (inp.getByteStream() != null) {
					inp.getByteStream().close();
				}
			}

			return rssHandler.getResult();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			// Malformed XML yields null, not a partial feed.
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static RssFeed getReadRssFromString(String uri, String rssContent, RssHandler.OnRssItemListener rssItemListener) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();

			XMLReader xmlReader = parser.getXMLReader();
			disableExternalEntities(xmlReader);
			RssHandler rssHandler = new RssHandler(uri, rssItemListener);

			StringReader sreader = new StringReader(rssContent);
			try {
				InputSource inp = new InputSource(sreader);

				xmlReader.setContentHandler(rssHandler);
				xmlReader.parse(inp);
			} finally {
				sreader.close();
			}
			return rssHandler.getResult();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static ArrayList<String> getFeedList(String uri) {
		final String b = GlobalLinksUtils.getStringFromUri(uri);
		if (b == null)
			return null;

		StringBuilder content = new StringBuilder(b);
		ArrayList<String> list = new ArrayList<String>();

		// This is a text check, not a parse: any page containing either pattern anywhere counts as
		// a feed.
		if (b.contains(RSS_PATTERN) || b.contains(ATOM_PATTERN)) {
			list.add(uri);
		} else {
			index = 0;
			String l, trueUrl = GlobalLinksUtils.getUrlHost(uri);
			while ((l = getNextRssLink(trueUrl, content)) != null)
				list.add(l);
		}

		return list;
	}

	public static String getRssFeed(String uri) {
		final String b = GlobalLinksUtils.getStringFromUri(uri);
		if (b == null)
			return null;

		StringBuilder content = new StringBuilder(b);

		if (b.contains(RSS_PATTERN) || b.contains(ATOM_PATTERN)) {
			return uri;
		} else {
			index = 0;
			String l, trueUrl = GlobalLinksUtils.getUrlHost(uri);
			while ((l = getNextRssLink(trueUrl, content)) != null) {
				// Each candidate is downloaded in turn. The first whose text looks like a feed is
				// returned, and null means none did.
				String s = GlobalLinksUtils.getStringFromUri(l);
				if (s != null && (s.contains(RSS_PATTERN) || s.contains(ATOM_PATTERN))) {
					return l;
				}
			}
		}

		return null;
	}

	static String getNextRssLink(String trueUrl, StringBuilder content) {
		int lIndex, rIndex, ai;

		// Example: for <link rel="alternate" href="/feed.xml">, lIndex is at rel and rIndex at the
		// closing >. The href search restarts from the tag's "<", so an href written before rel is
		// found too.
		lIndex = content.indexOf("rel=\"alternate\"", index);
		if (lIndex < 0)
			return null;
		rIndex = content.indexOf(">", lIndex);
		if (rIndex < 0)
			return null;

		int tagStart = content.lastIndexOf("<", lIndex);
		ai = content.indexOf("href=", tagStart < 0 ? lIndex : tagStart);
		// Returning null ends the caller's loop, so a tag without an href stops the whole scan.
		if (ai < 0 || ai > rIndex)
			return null;

		// the char right after "href=" is the quote that delimits the link
		int startIndex = ai + "href=".length();
		char ch = content.charAt(startIndex);
		int aii = content.indexOf(String.valueOf(ch), startIndex + 1);
		if (aii < 0 || aii > rIndex)
			return null;

		// Next search starts at the tag end so the same tag is not matched again.
		index = rIndex;
		return GlobalLinksUtils.getAbsolutTrueUrl(trueUrl, content.substring(startIndex + 1, aii));
	}

}
