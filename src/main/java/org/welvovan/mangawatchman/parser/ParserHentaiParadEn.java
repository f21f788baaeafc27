/*
 * Reuses ParserMangaEdenEn's parsing for an adult sister site. It changes only the metadata, the
 * catalog address, the dump host and the mature flag. Manga parsing is left to the parent, and
 * each manga is flagged mature once that finishes.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserHentaiParadEn extends ParserMangaEdenEn {
	/* Metadata info */
	public final static String DIRECTORY_NAME = "hentaiparadeEn";
	public final static String TITLE = "HentaiParad";
	public final static String CATALOG = "assets://hentaiparadeEn.dump";
	public final static String HOST = "http://www.perveden.com/";
	public final static long ID = 9984L;
	public final static String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/" ;
	
	@Override
	public String getPublicCatalog() {
		return "http://www.perveden.com/en-directory/";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}
	
	public ParserHentaiParadEn(int imageId) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://cdn.mangaeden.com/mangasimg/", ID, imageId);
		// Assigned after super, so it replaces any value the parent constructor set.
		hostDump = "http://www.perveden.com//en-manga/";
		isAdultContent = true;		
	} 
    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> genresList) {
            Boolean res = super.getMangaCompleteFromString(mItem, reader, genresList);
            // The flag is applied after the parent's parse, whether that parse returned true or
            // false.
            mItem.Mature = 1;
            return res;
    }

    @Override
    public MangaTestTemplate getTestTemplate() {
        return new MangaTestTemplate() {{
            title = "Sinful Mother";
            author = "BAI Asuka";
            mangaLink = "http://www.perveden.com/en-manga/sinful-mother/";
            genres = true;
            summary = true;
            cover = "http://cdn.perveden.com/mangasimg/2a/2a7922b7f663e11187d68e96a36452f16a2b498f31eb2d15d3137ef2_r.jpg";
            rating = 1;
            status = 2;
            readRightToLeft = true;
            minChapters = 23;
        }};
    }
}
