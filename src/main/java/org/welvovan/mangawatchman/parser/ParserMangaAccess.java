/*
 * Adapts the shared parser base to one English-language manga site. The constructor passes the
 * site constants up and sets two base options. getMangaCompleteFromString reads a manga page line
 * by line: it takes the summary once and adds each new download link as a chapter, then gives the
 * new chapters increasing timestamps. getChapterCompleteFromString collects page links from the
 * page selector and attaches the page's image to the first page only. GetMangaListFromString
 * returns null, so no catalogue list is parsed here.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMangaAccess extends ParserClass {

	public static final long ID = 10240;
	public static final String TAG = "ParserMangaAccess";
	public static final String CATALOG = "assets://manga_access.dump";
	public static final String HOST = "http://starkana.com";
	public static final String TITLE = "STARKANA";
	public static final String DIRECTORY_NAME = "manga_access";
	/**
	 * Local storage root for this source, built under the shared application directory.
	 */
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	
	static String coverBaseHost = "http://starkana.com/upload/thumbs/default_eyeshield21.jpg";
	
	/**
	 * A chapter line is one that contains the download-link class. Its link sits between href="
	 * and the next quote, and its title between "> and </a>.
	 */
	private static final String ChapterLineBefore 		= "class=\"download-link\"";
	private static final String ChapterLinkToken1 		= "href=\"";
	private static final String ChapterLinkToken2 		= "\"";
	private static final String ChapterTitleToken1 		= "\">";
	private static final String ChapterTitleToken2 		= "</a>";
	
	/**
	 * Page links are read from value attributes that follow the page_switch element.
	 */
	private static final String ChapterPagesLineBefore 		= " id=\"page_switch\"";
	private static final String ChapterPagesToken1 		= "value=\"";
	private static final String ChapterPagesToken2 		= "\"";
		
	private static final String ChapterImageLineBefore 	= "<div id=\"pic\"";
	private static final String ChapterImageToken1 		= "src=\"";
	private static final String ChapterImageToken2 		= "\"";
	
	/**
	 * The summary text starts two lines after the line that holds this marker.
	 */
	private static final String MangaDescriptionLineBefore 		= "Summary:";

	public ParserMangaAccess(int image_id)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, coverBaseHost, ID,
			image_id);
		
		// These base-class options turn rating sort off and attach a query postfix to manga URLs.
		useRatingSort = false;
		mangaUriPostfix = "?mature_confirm=1";
	}

	public String getPublicCatalog() {
		return "http://starkana.com/manga/list";
	}
	
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	public String getLanguage() {
		return "EN";
	}
		
	@Override
	protected MangaItems GetMangaListFromString(BufferedReader reader) {
		return null;
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem m_item,
		BufferedReader reader, ArrayList<String> chapters) {
		// One timestamp is taken before parsing, so every chapter added in this pass is dated from
		// the same base.
		long time = System.currentTimeMillis();
		String line;
		boolean flDescr = true;
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		
		try {
			while((line = reader.readLine()) != null) {
				mangaComleteReadLine(m_item, line, reader);
				
				
				// flDescr limits this to the first summary marker. A later line that matches again
				// is tested as a chapter line instead.
				if (flDescr && line.indexOf(MangaDescriptionLineBefore) >= 0)
				{
					// The line right after the marker is skipped without being examined.
					reader.readLine();
					String descr = "";
					// The do-while adds the stopping line (iframe or </td>) to the text too.
					// Because trim runs after the replacement, a <br/> at the very end of a line
					// becomes a newline and is then trimmed away.
					do
					{
						line = reader.readLine();
						if (line != null)
							descr += line.replace("<br/>", "\n").trim();
					}
					while (line != null &&
						line.indexOf("<iframe") < 0 &&
						line.indexOf("</td>") < 0);
					m_item.setDescription(descr);
					flDescr = false;
				}
				else
				if (line.indexOf(ChapterLineBefore) >= 0)
				{
					String sLink = getLineValue(line, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2);
					String sTitle = getLineValue(line, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2);
					// A chapter line without a link or title ends the whole read. Chapters found
					// before it are kept and still get dated.
					if (sLink == null || sTitle == null)
						break;
					sLink = getAbsolutLink(sLink, host);
					// The store directory is the manga directory plus the page-name part of the
					// absolute link.
					String sDir = m_item.Directory + getPageName(sLink);
					// A chapter that already exists, matched by title, link or directory, is
					// skipped, so parsing again only adds new ones.
					if (m_item.getChapterBy(sTitle, sLink, sDir) != null)
						continue;
					
					BaseChapterItem ch_item = BaseChapterItem.CreateChapterItem();
					ch_item.setTitle(sTitle);
					ch_item.setLinkDir(sLink);
					ch_item.setStoreDir(sDir);
					
					m_item.Chapters.add(ch_item);
					ch_adds.add(ch_item);
				}
			}
			
			// Dates are given from the end of the page list. For new chapters A, B, C in page
			// order, C gets time, B gets time+1 and A gets time+2.
			int j = 0;
			for (int i=ch_adds.size()-1; i>=0; i--)
			{
				BaseChapterItem ch_item = ch_adds.get(i);
				ch_item.setDate(j + time);
				j++;
			}
			
		} catch (IOException e) {
			// On a read failure the method returns false. Chapters already added to m_item stay
			// there without dates.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem ch_item, StringBuilder str) {
		ArrayList<String> pages = new ArrayList<String>(); 
		
		// Page links are collected up to the closing </select>, with empty strings for both
		// trailing arguments.
		getPagesList(str, pages,
			ChapterPagesLineBefore,
			ChapterPagesToken1, ChapterPagesToken2,
			"</select>",
			"",
			"");
		
		String main_img = getPageImageFromString(str);
		
		// Only the first page gets main_img. Every later page is added with an empty image.
		for (String page : pages)
		{
			ch_item.addPage(main_img, getAbsolutLink(page, host));
			main_img = "";
		}
		
		return true;
	}
	
	@Override
	protected String getPageImageFromString(StringBuilder str)
	{
		// The image link is the src after the pic div, made absolute against host.
		String link = getLineValueSB(str, 
			ChapterImageLineBefore,
			ChapterImageToken1,
			ChapterImageToken2, 0);
		return getAbsolutLink(link, host);
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		// The anonymous subclass fills in the values a test run expects for one known title.
		MangaTestTemplate res = new MangaTestTemplate(){{
			title = "Fairy Tail";
			author = "Mashima Hiro";
			
			mangaLink = "http://www.starkana.com/manga/F/Fairy_Tail";
			genres = true;
			summary = true;
			cover = "http://starkana.com/upload/thumbs/default_fairytail.jpg";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			
			minChapters = 330;

		}};

		return res;
	}

}
