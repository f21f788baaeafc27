/*
 * Sets up the MangaReader-style parser for MangaPanda with its host, storage directory and bundled
 * catalog dump. It sends browser-like headers on each request and points the test template at a
 * Naruto page.
 */
package org.welvovan.mangawatchman.parser;

import java.net.HttpURLConnection;

import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class MangaPandaParser extends ParserMangaReader {
	public final static long ID = 528L;
	public static final String TITLE = "MangaPanda";
	public static final String DIRECTORY_NAME = "mangapanda";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.mangapanda.com/";
	public static final String CATALOG = "assets://mangapanda.dump";

	public MangaPandaParser(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, image_id);
	}

	@Override
	public String getPublicCatalog() {
		return "http://www.mangapanda.com/popular/";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	public void setCookieContent(HttpURLConnection httpConnection) {
		// Requests present themselves as desktop Chrome, with the site root as the referer.
		httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.97 Safari/537.11");
		httpConnection.setRequestProperty("Referer", HOST);
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		// Keeps the inherited template and replaces only the manga link.
		MangaTestTemplate temp = super.getTestTemplate();
		temp.mangaLink = "http://www.mangapanda.com/93/naruto.html";
		return temp;
	}
}
