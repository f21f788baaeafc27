/*
 * Parses BacaManga manga and chapter pages, reading chapters from the chapter select element and
 * pages from the page select element. getMangaCompleteFromString stops reading the input once it
 * has processed the first line that holds the chapter select. Each chapter is built from its
 * option value alone. New chapters get timestamps one millisecond apart, with the first option
 * found carrying the latest one.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserBacaManga extends ParserClass {

	public static final String TAG = "ParserMangaAr";

	public static final long ID = 0x4000;
	public static final String TITLE = "BacaManga";
	public static final String DIRECTORY_NAME = "bacamanga";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://komikbaru.com/";

	public static final String CATALOG = "assets://bacamanga.dump";

	@Override
	public String getPublicCatalog() {
		return "http://bacamanga.com/daftar-manga";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	public ParserBacaManga(int image_id) {		
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, image_id);
		useRatingSort = false;
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> keys) {
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		long time = System.currentTimeMillis();
		try{
			String line;
			int start, end;
			while (true) {
				line = reader.readLine();
				if ( line == null ) break;				
				// All chapter options are expected on the same line as the select tag, and options
				// on later lines are not seen.
				start = line.indexOf(ChapterLinkUniq);
				if ( start >= 0 ) {
					start = line.indexOf(ChapterLinkToken1, start);
					while ( start > 0 ) {
						start += ChapterLinkToken1.length();
						end = line.indexOf(ChapterLinkToken2, start);
						if ( end < 0 ) break;
						String title = line.substring(start, end);						
						String link = mItem.MangaLink + "/" + title;
						String dir = GlobalLinksUtils.addPathSlash( mItem.Directory + title );

						if ( link != null && title != null && mItem.getChapterBy(title, link, dir) == null ) {
							BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
							chItem.setTitle(title);
							chItem.setLinkDir(link);
							chItem.setStoreDir(dir);							
							mItem.Chapters.add(chItem);
							ch_adds.add(chItem);					
						}
						// The search resumes after the closing quote and ends when no further
						// option is found.
						start = line.indexOf(ChapterLinkToken1, end);
					}
					// Leaves the read loop after the first chapter select line, so the rest of the
					// input is never read.
					break;
				}
			}

			// Walking backwards, the last option added gets time and the first gets the largest
			// offset.
			int j=0;				
			for (int i = ch_adds.size()-1; i>=0; i--) {
				BaseChapterItem ch_item = ch_adds.get(i);
				ch_item.setDate( j+time );
				j++;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}		
		return true;
	}	

	@Override
	protected boolean getChapterCompleteFromString(
			BaseChapterItem chItem,
			StringBuilder content) {
		ArrayList<String> pages = new ArrayList<String>();
		getPagesList(content, pages, ChapterPagesUniq, ChapterPagesToken1, ChapterPagesToken2, "</select>", chItem.linkDir + "/", "" );

		String mainImg = getPageImageFromString(content);
		// The image from this page goes with the first page only, and later pages get an empty
		// image.
		for (String page : pages) {			
			chItem.addPage(mainImg, page);
			mainImg = "";
		}

		return true;
	}

	private static final String ChapterLinkUniq = "<select name=\"chapter\"";
	private static final String ChapterLinkToken1 = "<option value=\"";
	private static final String ChapterLinkToken2 = "\"";

	private static final String ChapterPagesUniq = "<select name=\"page\"";
	private static final String ChapterPagesToken1 = "<option value=\"";
	private static final String ChapterPagesToken2 = "\"";

	private static final String ChapterImageUniq = "><img src=\"mangas";
	private static final String ChapterImageToken1 = "<img src=\"";
	private static final String ChapterImageToken2 = "\"";

	@Override
	protected String getPageImageFromString(StringBuilder content) {
		// The first img whose src starts with "mangas" holds a relative path, so it is made
		// absolute against HOST.
		return getAbsolutLink(getLineValueSB(content, ChapterImageUniq, ChapterImageToken1, ChapterImageToken2, 0), HOST);
	}

	@Override
	public String getLanguage() {
		return "IN";
	}
	
	@Override
	public MangaTestTemplate getTestTemplate() {
		// Expected values for a known manga, which the test template uses to check the scraped
		// title and at least 190 chapters.
		return new MangaTestTemplate() {{
			title = "Fairy Tail Indonesia";			
			mangaLink = "http://komikbaru.com/Fairy_Tail_Indonesia";
			minChapters = 190;
		}};
	}
	
}
