/*
 * Configures ParserReadManga for an adult manga site with its own title, catalog, directory, host
 * and id. It flags adult content and changes the marker used to find the description; all parsing
 * is inherited.
 */
package org.welvovan.mangawatchman.parser;

import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserAllHentai extends ParserReadManga {
	public static final long ID = 1616L;
	public static final String CATALOG = "assets://allhentai.dump";
	public static final String TITLE = "AllHentai";
	public static final String HOST = "http://allhentai.ru";
	public static final String DIRECTORY_NAME = "allhentai";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";

	public ParserAllHentai(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, ID, image_id);
		isAdultContent = true;
		// The parent's MangaDescriptionLineBefore is assigned here as an instance field, so the
		// itemprop marker applies only to this parser.
		MangaDescriptionLineBefore = "itemprop=\"description\"";
	}

	@Override
	public String getPublicCatalog() {
		return "http://allhentai.ru/list";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		return new MangaTestTemplate() {{
			title = "Sinful Mother";
			mangaLink = "http://allhentai.ru/sinful_mother";
			genres = true;
			summary = true;
			cover = "";
			rating = 1;
			status = 2;
			readRightToLeft = true;
			minChapters = 18;
		}};
	}
}
