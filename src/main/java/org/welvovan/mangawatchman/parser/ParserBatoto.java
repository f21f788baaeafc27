/*
 * Parses Batoto manga and chapter pages for English-language content. A manga page is read line by
 * line, and each line first goes to the shared mangaComleteReadLine. A Description label pulls the
 * description from the following line. Chapter anchors are kept only when the line two below them
 * is marked English. A chapter page is read through its page select with one image per page or,
 * when no select is found, as a list of images on that one page.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserBatoto extends ParserClass {

	public static final long ID = 0x3300;
	public static final String TITLE = "Batoto";
	public static final String DIRECTORY_NAME = "batoto";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.batoto.net";

	public static final String CATALOG = "assets://batoto.dump";

	@Override
	public String getPublicCatalog() {
		return "http://www.batoto.net/comic/_/comics/";
	}
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}	

	public ParserBatoto(int image_id) {		
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST + "/forums/uploads", ID, image_id);
		hostDump = "http://www.batoto.net/comic/_/comics";
	}

	@Override
	public String getLanguage() {
		return "EN";
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> keys) {
		long time = System.currentTimeMillis();
		ArrayList<BaseChapterItem> chAdds = new ArrayList<BaseChapterItem>();
		try{
			String line;
			while (true) {
				line = reader.readLine();
				if ( line == null ) break;
				
				mangaComleteReadLine(mItem, line, reader);
				
				// The description sits on the line after the label, between <td> and </td>, and
				// <br /> tags become newlines. Because line now holds that next line, the chapter
				// check below runs on it rather than on the label line.
				if ( line.indexOf(MangaDescriptionLineBefore) >= 0 ) {
					line = reader.readLine();
					String value = getLineValue(line, MangaDescriptionToken1, MangaDescriptionToken1, MangaDescriptionToken2);
					if ( value != null ) {
						value = value.replace("<br />", "\n");
						mItem.setDescription(value);
					}
				}
				
				if ( line.contains(ChapterLineUniq) ) {
					// The link is the href of the anchor. The title is the text between "/>" and
					// "</a>" after the anchor start.
					String sLink = getLineValue(line, ChapterLineUniq, ChapterLinkToken1, ChapterLinkToken2);
					String sTitle = getLineValueAfterUniq(line, ChapterLineUniq, ChapterTitleToken1, ChapterTitleToken2);
					String sDir = mItem.Directory + getPageName(sLink);
					// Both lines read here are consumed, and the second must carry title="English"
					// for the chapter to be added. Neither line is passed to mangaComleteReadLine.
					line = reader.readLine();
					line = reader.readLine();					
					if ( line != null && line.contains("title=\"English\"") && mItem.getChapterBy(sTitle, sLink, sDir) == null ) {
						BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
						chItem.setTitle(sTitle);
						chItem.setLinkDir(sLink);
						chItem.setStoreDir(sDir);
						mItem.Chapters.add( chItem );
						chAdds.add(chItem);
					}
				}
			}
			// Stamps count back from the last chapter added, so the first chapter found gets time
			// plus the number of new chapters minus one.
			int j=0;				
			for (int i = chAdds.size()-1; i>=0; i--) {
				BaseChapterItem chItem = chAdds.get(i);	
				chItem.setDate(j+time);
				j++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return true;
	}	

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder content) {
		ArrayList<String> pages = new ArrayList<String>();
		// First tries the page select, where each option value is a page link. Only the first page
		// is paired with the image of the current page.
		getPagesList(content, pages, PagesUniq, PagesToken1, PagesToken2, PagesEndToken, "", "");
		if ( pages.size() != 0 ) {
			String mainImg = getPageImageFromString(content);		
			if ( mainImg != null ) {
				for (String page : pages) {
					chItem.addPage(mainImg, page);
					mainImg = "";
				}
			}
		}
		else {
			getPagesList(content, pages, "\"><img src='", "<img src='", "'", "</div>", "", "");
			for (String page : pages) chItem.addPage(page, "");
		}		
		return true;
	}	

	private static final String PagesUniq = "page_select";
	private static final String PagesToken1 = "<option value=\"";
	private static final String PagesToken2 = "\"";
	private static final String PagesEndToken = "</select>";

	private static final String ImageUniq = "comic_page";
	private static final String ImageToken1 = "src=\"";
	private static final String ImageToken2 = "\"";
	@Override
	protected String getPageImageFromString(StringBuilder content) {
		// Takes the src that follows the first comic_page marker in the content.
		return getLineValueSB(content, ImageUniq, ImageToken1, ImageToken2, 0);
	}

	private static final String ChapterLineUniq = "<a href=\"http://www.batoto.net/read/_";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = "/>";
	private static final String ChapterTitleToken2 = "</a>";

	private static final String MangaDescriptionLineBefore = "Description:";
	private static final String MangaDescriptionToken1 = "<td>";
	private static final String MangaDescriptionToken2 = "</td>";
	
	@Override
	public MangaTestTemplate getTestTemplate() {
		// Expected values for a known manga, which the test template uses to check the scraped
		// details, cover and at least 37 chapters.
		return new MangaTestTemplate() {{
			title = "+C: sword and cornett";
			author = "Yugyoji Tama";
			mangaLink = "http://www.batoto.net/comic/_/comics/c-sword-and-cornett-r3063";
			genres = summary = true;
			cover = "http://www.batoto.net/forums/uploads/fed8547c022ec818c833ef4f85dbb2a4.jpg";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			minChapters = 37;
		}};
	}		
}
