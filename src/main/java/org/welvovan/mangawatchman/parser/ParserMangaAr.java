/*
 * Parses one Arabic-language manga site for the shared parser base and reports windows-1256 as its
 * page encoding. The manga reader scans line by line: a marker line means the next line holds the
 * summary inside a paragraph, and a chapter-cell line means the next line holds the chapter link
 * and title. New chapters are added to the manga and then dated in reverse page order from one
 * timestamp. The chapter reader collects page values from the page selector, prefixes them with
 * the chapter link's directory, and attaches the page image to the first page only.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMangaAr extends ParserClass {

	public static final long ID = 8192;
	public static final String TAG = "ParserMangaAr";
	public static final String CATALOG = "assets://manga-ar.dump";
	public static final String HOST = "http://manga-ar.com/";
	public static final String TITLE = "www.manga-ar.com";
	public static final String DIRECTORY_NAME = "manga-ar";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";

	/**
	 * The cell marker only flags a chapter. Its link and title are read from the following line.
	 */
	private static final String ChapterLineBefore = "<td style=\"text-align: left;\">";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\">";
	private static final String ChapterTitleToken1 = "\">";
	private static final String ChapterTitleToken2 = "</a>";

	/**
	 * Page values in the selector use single quotes, not double quotes.
	 */
	private static final String ChapterPagesUniq = "class=\"page\">";
	private static final String ChapterPagesToken1 = "value='";
	private static final String ChapterPagesToken2 = "'";

	private static final String ImageLineBefore = "id=\"PagePhoto\"";
	private static final String ImageToken1 = "src=\"";
	private static final String ImageToken2 = "\"";
	
	/**
	 * The line after this marker carries the summary between <p> and </p>.
	 */
	private static final String DescriptionLineBefore = "القصة";
	private static final String DescriptionToken1 = "<p>";
	private static final String DescriptionToken2 = "</p>";

	public ParserMangaAr(int image_id) {
		// HOST is passed as both the site host and the cover host.
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, image_id);
	}

	@Override
	public String getEncoding() {
		return "windows-1256";
	}

	@Override
	public String getPublicCatalog() {
		return "http://manga-ar.com/directory";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem m_item,
			BufferedReader reader, ArrayList<String> chapters) {
		String line;
		int i;
		int j;
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		long time = System.currentTimeMillis();
		try {
			while ((line = reader.readLine()) != null) {
				mangaComleteReadLine(m_item, line, reader);
				// Both the marker line and the line after it skip the chapter check because of the
				// continue. If no paragraph is found, the description is left unchanged.
				if (line.contains(DescriptionLineBefore))
				{
					line = reader.readLine();
					String val = getLineValue(line, 
							DescriptionToken1, DescriptionToken1, DescriptionToken2);
					if (val != null)
						m_item.setDescription(val);
					continue;
				}
				// Reading the next line here means that line is never itself tested for markers.
				if (line.contains(ChapterLineBefore)) {
					line = reader.readLine();
					String link = getLineValue(line, ChapterLinkToken1,
						ChapterLinkToken1, ChapterLinkToken2);
					// The title is the text after the link token, between "> and </a>.
					String title = getLineValueAfterUniq(line, ChapterLinkToken1, 
								ChapterTitleToken1, ChapterTitleToken2);
					// The store directory joins the manga directory and part of the link's
					// directory path, ending with a trailing slash.
					String dir = GlobalLinksUtils.addPathSlash(
							m_item.Directory +
							GlobalLinksUtils.getPathDeepBy(GlobalLinksUtils.getDirName(link), 1));
					// Unlike a missing value in the access parser, a chapter without a link or
					// title is just skipped and reading goes on.
					if (link != null && title != null) {
						if (m_item.getChapterBy(title, link, dir) == null) {
							BaseChapterItem ch_item = BaseChapterItem
									.CreateChapterItem();
							ch_item.setTitle(title);
							ch_item.setLinkDir(link);
							ch_item.setStoreDir(dir);
							m_item.Chapters.add(ch_item);
							ch_adds.add(ch_item);
						}
					}
				}
			}
			// The newest timestamp goes to the chapter listed first, counting down to time for the
			// one listed last.
			j = 0;
			for (i=ch_adds.size()-1; i>=0; i--)
			{
				BaseChapterItem ch_item = ch_adds.get(i);
				ch_item.setDate(j + time);
				j++;
			}			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem ch_item,
			StringBuilder str) {
		ArrayList<String> pages = new ArrayList<String>();
		// Relative page values become paths under the chapter link's directory, joined with "/".
		String main_dir = GlobalLinksUtils.getDirName(ch_item.linkDir);
		getPagesList(str, pages, ChapterPagesUniq,
				ChapterPagesToken1, ChapterPagesToken2, "</select>", 
				main_dir + "/", "");
		
		String main_img = getPageImageFromString(str);
		
		for (String page : pages)
		{
			// Page values are used as built, while the image link is made absolute in
			// getPageImageFromString.
			ch_item.addPage(main_img, page);
			main_img = "";
		}
		
		return true;
	}
	
	@Override
	protected String getPageImageFromString(StringBuilder str) {
		String res;
		res = getLineValueSB(str, ImageLineBefore, ImageToken1, ImageToken2, 0);
		res = getAbsolutLink(res, host);
		return res;
	}

	@Override
	public String getLanguage() {
		return "ARA";
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		MangaTestTemplate res = new MangaTestTemplate(){{
			title = "Fairy Tail";
			author = "MASHIMA Hiro";
			
			mangaLink = "http://manga-ar.com/Fairy%20Tail/";
			genres = true;
			summary = true;
			cover = "http://manga-ar.com/upload/seriesphoto/1323257032.JPG";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			
			minChapters = 330;
		}};

		return res;
	}

}
