/*
 * Parses a German manga site for the shared ParserClass framework, in three steps: the manga page,
 * a separate chapter-list page, and each chapter page. getMangaCompleteFromString reads the manga
 * page, collects the description, and stores the absolute chapter-list link in MangaChaptersLink
 * when it meets the chapter marker. afterMangaComplete then passes that link to
 * GetMangaChaptersComplete, which opens the page and lets GetMangaChaptersCompleteFromString add
 * the chapters. The field carries state between these calls, so the manga page must be parsed
 * first. Chapter pages yield a page list and one image link, and getPageItemSecondHalf derives the
 * second half of a split page.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMeinManga extends ParserClass {
	public static final String TAG = "ParserMeinManga";
	
	public static final String DIRECTORY_NAME = "meinmanga";
	/**
	 * Storage path under the inherited AppDirectory; it ends in a slash so further names can be
	 * appended.
	 */
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	
	public static final long ID = 0x1100L;
	public static final String TITLE = "MeinManga";
	public static final String HOST = "http://www.meinmanga.com/";
	
	@Override
	public String getPublicCatalog() {
		return "http://www.meinmanga.com/DIRECTORY/all/";
	}

	@Override
	public String getDirectoryName(){
		return DIRECTORY_NAME;
	}

	public ParserMeinManga(int imageId) {
		// CATALOG is declared at the end of the class, but as a constant string it already holds
		// its value here.
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://www.meinmanga.com/pic/logo", ID, imageId);
		hostDump = "http://www.meinmanga.com/manga";
		useTwoHalfePage = true;
		
		// Passed to GlobalLinksUtils.encodeURLPath when the chapter-list link is opened in
		// GetMangaChaptersComplete.
		saveURLPercentSymbol = false;
	}
	
	
	/*
	 * MANGA ITEM
	 * 
	 */
	private static final String MangaDescriptionLineBefore = "Kurzbeschreibung</h1>";
	
	private static final String ChapterLinkLineBefore = "align=\"absmiddle\"";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\"";
	
	private static final String ChaptersLinkLineBefore = "<select onchange=\"javascript:location.href=this.value;\"";
	private static final String ChaptersLinkToken1 = "<option value=\"";
	private static final String ChaptersLinkToken2 = "\"";
	private static final String ChaptersTitleToken1 = ">";
	private static final String ChaptersTitleToken2 = "</";
	
	/**
	 * Set by getMangaCompleteFromString, then consumed and reset to null by afterMangaComplete;
	 * the two calls for one manga must not interleave with another manga's on the same instance.
	 */
	String MangaChaptersLink = null;

	
	@Override
	protected MangaItems GetMangaListFromString(BufferedReader bfile) {
		return null;
	}
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader bfile, ArrayList<String> textLines) {
		try {
			for(String line=bfile.readLine(); line!=null; line=bfile.readLine()){
				// The base class sees every line of the outer loop, including marker lines, but
				// not lines consumed by the description loop below.
				mangaComleteReadLine(mItem, line, bfile);
				
				if (line.indexOf(MangaDescriptionLineBefore)>=0){
					String descr = "";
					// Reads on after the heading up to and including the first line containing
					// "</div>"; lines that fromHtmlToString turns into null add nothing. At end of
					// stream the outer readLine also returns null and the loop ends.
					do{
						line=bfile.readLine();
						String value = GlobalStringUtils.fromHtmlToString(line);
						if (value != null){
							descr += value;
						}
					} while(line!=null && !line.contains("</div>"));
					mItem.setDescription(descr);
					// Skips the chapter-link check for the heading line.
					continue;
				} else
				if (line.indexOf(ChapterLinkLineBefore)>=0){
					// The chapter-list link sits on the line after the marker line.
					line = bfile.readLine();
					String value = getLineValue(line, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2);
					MangaChaptersLink = getAbsolutLink(value, mItem.MangaLink);
					// Reading stops here, so a description that comes after the chapter link is
					// never read.
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	protected void afterMangaComplete(BaseMangaItem mItem) {
		if (MangaChaptersLink != null) {
			// The result is ignored, and the field is cleared so a repeated call does not fetch
			// the list again.
			GetMangaChaptersComplete(mItem, MangaChaptersLink);
			MangaChaptersLink = null;
		}
	}
	
	/**
	 * Returns true only when the page answers HTTP OK, a stream is obtained and the parse
	 * succeeds; a bad URL, an I/O error, a non-OK code or a null stream all give false.
	 */
	public boolean GetMangaChaptersComplete(BaseMangaItem mItem, String uri){
		boolean res = false;
		HttpURLConnection httpConnection = null;
		InputStream inFile = null;
		URL url;
		try {
			url = new URL(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol, uri));

			httpConnection = (HttpURLConnection) url.openConnection();
			// Request properties must be set before getResponseCode, which opens the connection.
			setCookieContent(httpConnection);
			
			if(httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				platformWrap.log(0, TAG, "ERROR Response code not HTTP OK");
			} else {
				inFile = getInputEncoding(httpConnection);
				if (inFile == null) {
					platformWrap.log(0, TAG, "ERROR Input Stream is null");
				} else {
					try {
						// The body is always decoded as UTF-8, and the stream is closed in the
						// finally block even if parsing throws.
						res = GetMangaChaptersCompleteFromString(mItem, new BufferedReader(new InputStreamReader(inFile, "UTF-8")));
					} finally {
						inFile.close();
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return res;
	}
	
	
	protected boolean GetMangaChaptersCompleteFromString(BaseMangaItem mItem, BufferedReader bfile){
		long now = System.currentTimeMillis();
		ArrayList <BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem> ();
		try{
			for(String line = bfile.readLine(); line!=null; line = bfile.readLine()){
				// After the select marker, each following line is expected to hold one option with
				// a link and a title.
				if (line.indexOf(ChaptersLinkLineBefore)>=0){
					String s_title;
					// Each option line adds one chapter. The loop goes on while lines still give a
					// title and stops at the first line without a title that contains "</select>",
					// or at the end of the stream.
					do{
						line = bfile.readLine();
						s_title = null;
						String s_link = getLineValue(line, ChaptersLinkToken1, ChaptersLinkToken1, ChaptersLinkToken2);
						if (s_link != null){
							String s_uniq = getPageName(s_link);
							// The chapter's store directory is the manga directory plus the page
							// name of the link and a slash.
							String s_dir = mItem.Directory + s_uniq + "/";
							s_title = getLineValue(line, ChaptersTitleToken1, ChaptersTitleToken1, ChaptersTitleToken2);
							// A chapter is added only if it has a title, its name has no ".."
							// segment, and getChapterBy finds no existing chapter, so parsing the
							// list again adds no duplicates.
							if (s_title != null && hasNoParentSegment(s_uniq) && mItem.getChapterBy(s_title, s_link, s_dir) == null){
								BaseChapterItem ch_item = BaseChapterItem.CreateChapterItem();
								ch_item.setTitle(s_title);
								ch_item.setLinkDir(s_link);
								ch_item.setStoreDir(s_dir);
								ch_adds.add(ch_item);
								mItem.Chapters.add(ch_item);
							}
						}
					} while(line!=null && (s_title!=null || !line.contains("</select>")));
					// Only the first select on the page is read.
					break;
				}
			}
			// New chapters get increasing millisecond dates from the last added back to the first:
			// with a, b, c added in page order, c gets now, b now+1 and a now+2.
			long t = 0;
			for(int ind = ch_adds.size()-1; ind>=0; --ind){
				BaseChapterItem ch_item = ch_adds.get(ind);
				ch_item.setDate(t+now);
				++t;
			}
			bfile.close();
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
	private static final String ChapterPagesLineBefore = "\">Seite";	
	private static final String ChapterPagesToken1 = "<option value=\"";
	private static final String ChapterPagesToken2 = "\"";
	private static final String ChapterImageUniq = "<img class=\"pic_";
	private static final String ChapterImageToken1 = "src=\"";
	private static final String ChapterImageToken2 = "\"";
	
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {
		ArrayList<String> pages = new ArrayList<String> ();
		// Collects the option values of the select that follows the "Seite" marker, up to
		// "</select>", passing the chapter link and ".html" along.
		getPagesList(text, pages, ChapterPagesLineBefore , ChapterPagesToken1, ChapterPagesToken2, "</select>", chItem.linkDir, ".html");
		String mainImg = getPageImageFromString(text);
		// Without an image the chapter fails and no pages are added; with an image but no pages,
		// nothing is added yet true is returned.
		if (mainImg == null) return false;
		for(String page : pages) {
			chItem.addPage(mainImg, page);
			mainImg = "";//next pages get an empty image
		}
		return true;
	}

	@Override
	protected String getPageImageFromString(StringBuilder text) {
		// Takes the src value of the first img whose class starts with "pic_".
		String value = getLineValueSB(text, ChapterImageUniq, ChapterImageToken1, ChapterImageToken2, 0);
		if (value == null) return null;
		// A protocol-relative link gets "http:"; a site-rooted "/pic" path is resolved against
		// host; any other value is returned unchanged.
		if (value.startsWith("//")){
			value = "http:" + value;
		} else
		if (value.startsWith("/pic")){
			value = getAbsolutLink(value, host);
		}
		return value;
	}
	
	@Override
	public String getPageItemSecondHalf(String link) {
		// Example: a link ending "page_0.jpg" becomes "page_1.jpg"; every "_0." is replaced, and a
		// link without one is returned unchanged.
		return link.replace("_0.", "_1.");
	}
	
	@Override
	public MangaTestTemplate getTestTemplate() {
		// Expected values for a known manga page, set in the instance initializer of an anonymous
		// subclass.
		return new MangaTestTemplate() {{
			title = "FAIRY TAIL"; author = "Hiro Mashima";
			mangaLink = "http://www.meinmanga.com/manga/FAIRY_TAIL/";
			genres = true; summary = true; cover = "http://www.meinmanga.com/pic/logo/eab6e1a99a91a301bd3294ffd50aded6.jpg";
			rating = 1; status = 1; minChapters = 330;
			readRightToLeft = true;
		}};
	}
	
	
	@Override
	public String getLanguage() {
		return "GER";
	}
	
	/**
	 * Splits on forward and back slashes and rejects any segment that trims to ".."; "ch1/../x"
	 * gives false, "ch_12" gives true, and null gives false.
	 */
	private static boolean hasNoParentSegment(String path) {
		if (path == null)
			return false;
		for (String part : path.split("[/\\\\]"))
			if (part.trim().equals(".."))
				return false;
		return true;
	}
	

	public static final String CATALOG = "assets://meinmanga.dump";
}
