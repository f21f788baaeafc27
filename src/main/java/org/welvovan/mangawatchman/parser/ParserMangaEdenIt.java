/*
 * Reuses the English section's parsing unchanged and swaps only the source constants, public
 * catalogue, directory name, language code and test expectations for the Italian section. The
 * constructor passes its constants to the protected parent constructor, then replaces hostDump,
 * which the parent had set to the English section path.
 */
package org.welvovan.mangawatchman.parser;

import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMangaEdenIt extends ParserMangaEdenEn {

	public static final long ID = 9728;
	public static final String CATALOG = "assets://mangaedenIt.dump";
	public static final String HOST = "http://www.mangaeden.com/";
	public static final String TITLE = "MangaEden Italian";
	public static final String DIRECTORY_NAME = "mangaedenIt";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	
	@Override
	public String getPublicCatalog() {
		return "http://www.mangaeden.com/it-directory/";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}
	
	public ParserMangaEdenIt(int image_id)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://cdn.mangaeden.com/mangasimg/", ID,
			image_id);
		
		// This runs after the parent constructor, so it overrides the English path the parent set.
		hostDump = HOST + "/it-manga/";
	}
	
	public String getLanguage() {
		return "IT";
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		// These are the values a test run expects from the Italian section for one known title.
		MangaTestTemplate res = new MangaTestTemplate(){{
			title = "Fairy Tail";
			author = "MASHIMA Hiro";
			
			mangaLink = "http://www.mangaeden.com/it-manga/fairy-tail/";
			genres = true;
			summary = true;
			cover = "http://mangachan.ru/uploads/posts/2011-09/thumbs/1315697697_fairy-tail.png";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			
			minChapters = 330;
		}};

		return res;
	}
	
}
