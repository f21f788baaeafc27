/*
 * Configures ParserReadManga for an adult manga site, passing its own title, catalog, directory,
 * host and id. It flags adult content and sets a postfix for chapter URIs; all parsing is
 * inherited.
 */
package org.welvovan.mangawatchman.parser;

import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserAdultManga extends ParserReadManga {
	public static final long ID = 1536L;
	public static final String CATALOG = "assets://adultmanga.dump";
	public static final String TITLE = "AdultManga";
	public static final String HOST = "http://adultmanga.ru";
	public static final String DIRECTORY_NAME = "adultmanga";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";

	public ParserAdultManga(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, ID, image_id);
		isAdultContent = true;
		// chapterUriPostfix is an inherited field, so this value of ?mature=1 is set only on
		// instances of this class.
		chapterUriPostfix = "?mature=1";
	}

	@Override
	public String getPublicCatalog() {
		return "http://adultmanga.ru/list";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		// Expected values for a sample title, set in the initializer block of an anonymous
		// MangaTestTemplate subclass.
		return new MangaTestTemplate() {{
			title = "Strongest Disciple Kenichi";
			author = "Matsuena Syun";
			mangaLink = "http://adultmanga.ru/strongest_disciple_kenichi";
			genres = true;
			summary = true;
			cover = "";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			minChapters = 480;
		}};
	}
}
