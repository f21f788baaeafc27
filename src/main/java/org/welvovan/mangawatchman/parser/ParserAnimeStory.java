/*
 * Parses Anime-Story.com manga and chapter pages for a French-language reader. A manga page is
 * scanned line by line for the synopsis block, a notice that the title is no longer available, and
 * chapter download links, using the private marker strings at the end of the class. Each line also
 * goes to the shared mangaComleteReadLine before these checks. New chapters are appended to
 * mItem.Chapters only when getChapterBy finds no match. Afterwards the new chapters receive
 * timestamps one millisecond apart.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserAnimeStory extends ParserClass {

	public static final String TAG = "ParserAnimeStory";

	public static final long ID = 0x1300;
	public static final String TITLE = "Anime-Story.com";
	public static final String DIRECTORY_NAME = "anime-story";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://www.anime-story.com/";

	public static final String CATALOG = "assets://animestory.dump";

	@Override
	public String getPublicCatalog() {
		return "http://www.anime-story.com/mangas/hitogatana/";
	}
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}	

	public ParserAnimeStory(int image_id) {		
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://www.anime-story.com/images/mangas", ID, image_id);
		hostDump = "http://www.anime-story.com/mangas";
	}

	@Override
	protected MangaItems GetMangaListFromString(BufferedReader reader) {		
		return null;
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> keys) {
		// time is read once, so every chapter added in this call is stamped relative to the same
		// instant.
		long time = System.currentTimeMillis();
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		try{
			String line;
			int synopsisIndex;
			while (true) {
				line = reader.readLine();
				if (line == null) break;

				mangaComleteReadLine(mItem, line, reader);

				// A line holding LicensedDetect sets Status to 4. The same line is still checked
				// for the synopsis and chapter markers below.
				if ( line.contains(LicensedDetect) ) mItem.Status = 4;

				synopsisIndex = line.indexOf(DescriptionLineBefore);
				if ( synopsisIndex >= 0 ) {
					// The line right after the synopsis opening tag is discarded, and text starts
					// on the next one. Lines are collected until one contains "</div>" or input
					// ends. Paragraph tags are dropped and <br /> becomes a newline before each
					// line is trimmed and appended.
					line = reader.readLine();
					StringBuilder sb = new StringBuilder();
					line = reader.readLine();
					while ( line != null && !line.contains("</div>")) {
						if ( line != null ) {
							line = line.replace("<p>", "");
							line = line.replace("</p>", "");
							line = line.replace("<br />", "\n");
							sb.append(line.trim());
						}
						line = reader.readLine();
					}
					mItem.setDescription(sb.toString());
					// continue keeps the line that closed the synopsis from being checked for a
					// chapter link.
					continue;
				}				

				synopsisIndex = line.indexOf(ChapterLinkUniq);
				if ( synopsisIndex >= 0 ) {
					String sLink, sTitle;
					// When the line also holds ChapterLinkUniq2, the href and title are searched
					// after that marker instead of after the download icon marker.
					if ( line.contains(ChapterLinkUniq2) ) {
						sLink = getLineValueAfterUniq(line, ChapterLinkUniq2, ChapterLinkToken1, ChapterLinkToken2);
						sTitle = getLineValueAfterUniq(line, ChapterLinkUniq2, "title=\"", "\"");
					}
					else {
						sLink = getLineValueAfterUniq(line, ChapterLinkUniq, ChapterLinkToken1, ChapterLinkToken2);
						sTitle = getLineValueAfterUniq(line, ChapterLinkUniq, "title=\"", "\"");
					}
					// The store directory is the manga directory plus the page name of the link. A
					// chapter is added only when getChapterBy returns null for this title, link
					// and directory, so re-reading a page does not add the chapters already in
					// mItem again.
					String sDir = mItem.Directory + getPageName(sLink);
					if ( mItem.getChapterBy(sTitle, sLink, sDir) == null ) {
						BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
						chItem.setTitle(sTitle);
						chItem.setLinkDir(sLink);
						chItem.setStoreDir(sDir);
						mItem.Chapters.add( chItem );
						ch_adds.add(chItem);
					}
				}

			}
			// Stamps run backwards over the new chapters. With A, B and C added in page order, C
			// gets time, B gets time+1 and A gets time+2, so the chapter found first carries the
			// latest date.
			int j=0;				
			for (int i = ch_adds.size()-1; i>=0; i--) {
				BaseChapterItem ch_item = ch_adds.get(i);
				ch_item.setDate( j+time );
				j++;
			}
		} catch (Exception e) {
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
		// Each option value in the page select, up to the closing select tag, becomes one page
		// link.
		getPagesList(content, pages, ChapterPagesUniq, ChapterPagesToken1, ChapterPagesToken2, "</select>", "", "");

		String mainImg = getPageImageFromString(content);
		// If this chapter page has no image, no pages are added and false is returned.
		if ( mainImg == null ) return false; 

		// Only the first page is paired with the image already found on this page, and later pages
		// get an empty image. Every page link is made absolute against HOST.
		for (String page : pages) {
			platformWrap.log(3, TAG, "page=" + page + " img=" + mainImg);
			chItem.addPage(mainImg, GlobalLinksUtils.getAbsolutLink(page, HOST));
			mainImg = "";
		}

		return true;
	}	

	private static final String ChapterPagesUniq = "<span id=\"page\" class=\"radius\"><select>";
	private static final String ChapterPagesToken1 = "<option value=\"";
	private static final String ChapterPagesToken2 = "\"";

	private static final String ChapterPageToken1 = "<img src=\"";
	private static final String ChapterPageToken2 = "\"";
	/**
	 * The page image is the src of the first img tag whose URL starts on the lecture subdomain.
	 */
	private static final String ChapterPageLineBefore = "<img src=\"http://lecture.anime-story.com/";
	@Override
	protected String getPageImageFromString(StringBuilder content) {
		return getLineValueSB(content, ChapterPageLineBefore, ChapterPageToken1, ChapterPageToken2, 0);
	}

	private static final String ChapterLinkUniq = "<img src=\"images/icons/ddl.png\"";
	private static final String ChapterLinkUniq2 = "T\u00E9l\u00E9charger <img";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\"";

	private static final String LicensedDetect = "<b>plus disponible</b>";

	private static final String DescriptionLineBefore = "<div id=\"synopsis\"";

	@Override
	public String getLanguage() {
		return "FR";
	}
	
	@Override
	public MangaTestTemplate getTestTemplate() {
		// Expected values for a known manga, which the test template uses to check the scraped
		// title, author, cover, flags and at least seven chapters.
		return new MangaTestTemplate() {{
			title = "Akame ga Kiru!";
			author = "Takahiro";
			mangaLink = "http://www.anime-story.com/mangas/akamegakiru/";
			genres = summary = true;
			cover = "http://www.anime-story.com/images/mangas/akamegakiru.jpg";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			minChapters = 7;
		}};
	}	
}
