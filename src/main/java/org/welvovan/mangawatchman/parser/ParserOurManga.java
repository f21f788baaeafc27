/*
 * Parses an English manga site for the shared ParserClass framework. The manga page is read in one
 * pass: the summary line sets the description, and every line carrying the chapter-title marker
 * yields a chapter that is added to mItem.Chapters and then dated. A chapter page either holds a
 * redirect link, which replaces the chapter link and parses the chapter again through
 * getChapterComplete, or a page select and one image, from which page image links are built.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;

public class ParserOurManga extends ParserClass {
	private static final String TAG = "ParserOurManga";

	public static final String DIRECTORY_NAME = "ourmanga";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	
	public static final long ID = 0x700L;
	public static final String TITLE = "OurManga.com";
	public static final String HOST = "http://www.ourmanga.com";
	
	@Override
	public String getPublicCatalog() {
		return "http://www.ourmanga.com/directory/";
	}

	@Override
	public String getDirectoryName(){
		return DIRECTORY_NAME;
	}

	public ParserOurManga(int imageId) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, imageId);
	}
	
	
	/*
	 * MANGA ITEM
	 * 
	 */
	private static final String MangaDescriptionUniq = "Summary:";
	private static final String MangaDescriptionToken1 = "</b>";
	private static final String MangaDescriptionToken2 = "</p>";
	
	private static final String ChapterLinkUniq = "manga_naruto_title";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\"";
	
	private static final String ChapterTitleToken1 = ">";
	private static final String ChapterTitleToken2 = "</a>";
	
	@Override
	protected MangaItems GetMangaListFromString(BufferedReader bfile) {
		return null;
	}
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader bfile, ArrayList<String> textLines) {
		long now = System.currentTimeMillis();
		ArrayList <BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem> ();
		// The cover link is built from mItem.Uniq and set before reading, so it is kept even when
		// reading fails.
		mItem.setImageLink("http://www.ourmanga.com/manga/"+mItem.Uniq+"/logo.jpg");
		try{
			for(String line = bfile.readLine(); line!=null; line = bfile.readLine()){
				int ind1 = line.indexOf(MangaDescriptionUniq);
				if (ind1 >= 0){
					// The description is the text between "</b>" and "</p>" after "Summary:" on
					// the same line; when that is not found, the description is left unchanged.
					String value = getLineValue(line, MangaDescriptionUniq, MangaDescriptionToken1, MangaDescriptionToken2);
					if (value != null) {
						if (value == null)	value = line.substring(line.indexOf(MangaDescriptionToken1)+MangaDescriptionToken1.length());
						mItem.setDescription(value);
					}
					// The summary line is never checked for chapter links.
					continue;
				}

				// Every line outside the summary is checked, so chapter links may appear anywhere
				// on the page.
				String s_link = getLineValue(line, ChapterLinkUniq, ChapterLinkToken1, ChapterLinkToken2);
				if (s_link != null){
					String s_uniq = getPageName(s_link);
					String s_dir = mItem.Directory + s_uniq + "/";
					// The title is read from after the link's own start token.
					String s_title = getLineValueAfterUniq(line, ChapterLinkToken1, ChapterTitleToken1, ChapterTitleToken2);
					// Chapters with a ".." segment in their name, or already found by
					// getChapterBy, are skipped.
					if (s_title != null && hasNoParentSegment(s_uniq) && mItem.getChapterBy(s_title, s_link, s_dir) == null){
						BaseChapterItem ch_item = BaseChapterItem.CreateChapterItem();
						ch_item.setTitle(s_title);
						ch_item.setLinkDir(s_link);
						ch_item.setStoreDir(s_dir);
						mItem.Chapters.add(ch_item);
						ch_adds.add(ch_item);
					}
				}
			}
			// Same dating as the other parsers: the last chapter added gets now, each earlier one
			// a millisecond more.
			long t = 0;
			for(int ind = ch_adds.size()-1; ind>=0; --ind){
				BaseChapterItem ch_item = ch_adds.get(ind);
				ch_item.setDate(t+now);
				++t;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/*
	 * CHAPTER ITEM
	 * 
	 */
	private static final String ChapterRedirectUniq = "view_chapter.jpg";
	private static final String ChapterRedirectToken1 = "<a href=\"";
	private static final String ChapterRedirectToken2 = "\"";

	private static final String ChapterPagesUniq = "<select name=\"page\"";
	private static final String ChapterPagesToken1 = "value=\"";
	private static final String ChapterPagesToken2 = "\"";		
	
	private static final String ChapterPageUniq = "inner_full_view";
	private static final String ChapterPageToken1 = "<img src=\"";
	private static final String ChapterPageToken2 = "\"";
	
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {
		boolean res = true;
		ArrayList<String> pages = new ArrayList<String> ();
		// A link next to the "view_chapter.jpg" marker means this page only forwards to the real
		// chapter page.
		String fLine = getLineValueSB(text, ChapterRedirectUniq, ChapterRedirectToken1, ChapterRedirectToken2, 0);
		if (fLine != null){
			// A redirect to the chapter's own link is treated as an error rather than followed.
			if (chItem.linkDir.equals(fLine)) {
				platformWrap.log(0, TAG, "ERROR redirect ChapterComplete " + fLine);
				res = false;//error
			} else {
				chItem.setLinkDir(fLine);
				platformWrap.log(2, TAG, "redirect");
				// The result is that of parsing the new link; nothing from this page is added.
				res = getChapterComplete(chItem, "null");
			}
		} else {
			// Page names are the option values of the page select, with no prefix or suffix added.
			getPagesList(text, pages, ChapterPagesUniq, ChapterPagesToken1, ChapterPagesToken2, "</select>","","");
			fLine = getLineValueSB(text, ChapterPageUniq, ChapterPageToken1, ChapterPageToken2, 0);
			if (fLine != null) {
				// The value of getDirName on the image link prefixes every page name below.
				String host = GlobalLinksUtils.getDirName(fLine);
				String s_test = fLine.toLowerCase();//check the image extension
				// Only a link ending in jpg or png in any case is kept; otherwise, when pages
				// exist, it becomes host + first page + ".*", for example pages "01","02" give
				// host + "01.*".
				if (!s_test.endsWith("jpg") && !s_test.endsWith("png"))
					if (pages.size() > 0)
						fLine = host + pages.get(0) + ".*";
				chItem.addPage(fLine, "");
				
				// Starts at index 1 because page 0 is the image added above; if no image is found,
				// no pages are added and true is still returned.
				for(int ind = 1, size=pages.size(); ind<size; ++ind) {
					String page = pages.get(ind);
					chItem.addPage(host + page + ".*", "");
				}
			}
		}
		return res;
	}
	
	@Override
	public String getLanguage() {
		return "EN";
	}
	
	/**
	 * Splits on forward and back slashes and rejects any segment that trims to ".."; null gives
	 * false.
	 */
	private static boolean hasNoParentSegment(String path) {
		if (path == null)
			return false;
		for (String part : path.split("[/\\\\]"))
			if (part.trim().equals(".."))
				return false;
		return true;
	}
	
	public static final String CATALOG = "assets://ourmanga.dump";
}
