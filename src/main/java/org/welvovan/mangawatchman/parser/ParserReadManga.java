/*
 * Parses a Russian manga site for the shared ParserClass framework. The manga page is read line by
 * line: the line after the description marker gives the description, possibly over several lines,
 * and a chapter section opens at a line with the "expandable" class and closes at "</table>".
 * Inside it, each link line and the text lines after it form one chapter. A chapter page holds a
 * script array of pictures from which the page links are taken. The protected constructor and
 * fields let a subclass supply other site values.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserReadManga extends ParserClass {
	public static final String DIRECTORY_NAME = "readmanga";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	
	public static final long ID = 0x500L;
	public static final String TITLE = "ReadManga";
	public static final String HOST = "http://readmanga.me";
	
	@Override
	public String getPublicCatalog() {
		return "http://readmanga.me/list";
	}

	@Override
	public String getDirectoryName(){
		return DIRECTORY_NAME;
	}

	public ParserReadManga(int imageId) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, imageId);
		chapterUriPostfix = "?mature=1";
	}
	
	/**
	 * Sets the same chapter postfix as the public constructor.
	 */
	protected ParserReadManga(String title, String catalog, String path, String host, long id, int imageId) {
		super(title, catalog, path, host, "", id, imageId);
		chapterUriPostfix = "?mature=1";
	}
	
	
	/*
	 * MANGA ITEM
	 * 
	 */
	protected static final String MangaDescriptionToken1 = "<p>";
	protected static final String MangaDescriptionToken2 = "</p>";
	
	protected static final String ChapterStart = "class=\"expandable";
	protected static final String ChapterEnd = "</table>";
	protected static final String ChapterLinkToken1 = "<a href=\"";
	protected static final String ChapterLinkToken2 = "\"";
	protected static final String ChapterTitleToken1 = ">";
	protected static final String ChapterTitleToken2 = "</a>";
	/**
	 * Not static or final, so a subclass may set its own marker.
	 */
	protected String MangaDescriptionLineBefore = "class=\"manga-description\"";
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader bfile, ArrayList<String> textLines) {
		long now = System.currentTimeMillis();
		boolean section = false;
		// The inherited adult flag marks every manga parsed here as mature.
		if (isAdultContent)
			mItem.Mature = 1;

		ArrayList <BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem> ();
		try{
			for(String line = bfile.readLine(); line!=null; line = bfile.readLine()){
				// The base class sees the lines of the outer loop, not lines consumed by the
				// description or chapter reads.
				mangaComleteReadLine(mItem, line, bfile);
				
				int ind = line.indexOf(MangaDescriptionLineBefore);
				if (ind >= 0){
					String value = "";
					line = bfile.readLine();
					ind = line.indexOf(MangaDescriptionToken2);
					// No "</p>" on the first line: its text after "<p>" starts the value, and
					// following lines are trimmed and joined without a separator until a line
					// holding "</p>", whose text before it ends the value.
					if (ind < 0) {
						value = line.substring(line.indexOf(MangaDescriptionToken1)+MangaDescriptionToken1.length());
						for(boolean fl = true; (line = bfile.readLine())!=null && fl;)
							if ((fl = (line.indexOf(MangaDescriptionToken2)<0)) == false)
								value += line.substring(0, line.indexOf(MangaDescriptionToken2)).trim();
							else
								value += line.trim();
					} else {
						value = getLineValue(line, MangaDescriptionToken1, MangaDescriptionToken1, MangaDescriptionToken2);
					}
					if (!GlobalStringUtils.isEmpty(value)) {
						value = value.trim();
						// The value is trimmed first, then each "<br />" becomes a line break.
						value = value.replace("<br />", "\n");
						mItem.setDescription(value);
					}
					continue;
				}
				
				// Links count as chapters only inside the chapter section.
				if (section && line.contains("<a href=\"")){
					String link = getLineValue(line, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2);
					if (link != null){
						// Only the text "?mature=" is removed, so a link ending "/vol1/1?mature=1"
						// gives the name "/vol1/11"; the store directory gets no trailing slash.
						String s_uniq = link.replace("?mature=", "");//remove mature uniq
						String s_link = getAbsolutLink(link, host);
						String s_dir = mItem.Directory + s_uniq;
						StringBuilder buf = new StringBuilder();
						// The title is built from the following lines up to one containing "</",
						// each trimmed and followed by a space.
						for(;(line=bfile.readLine())!=null && !line.contains("</"); buf.append(' '))
							buf.append(line.trim());
						// The closing line decides: chapters marked vip are skipped.
						if (line.contains(">vip<"))
							continue;//check premium, skip
						String s_title = buf.toString();
						// s_uniq is never null here, because link is non-null; chapters with ".."
						// segments or already known to getChapterBy are skipped.
						if (s_title != null && hasNoParentSegment(s_uniq) && mItem.getChapterBy(s_title, s_link, s_dir) == null){
							BaseChapterItem ch_item = BaseChapterItem.CreateChapterItem();
							ch_item.setTitle(s_title.trim());
							ch_item.setLinkDir(s_link);
							ch_item.setStoreDir(s_dir);
							mItem.Chapters.add(ch_item);
							ch_adds.add(ch_item);
						}
					}
				}
				// Start and end are checked after the link check, so a link on the opening line is
				// not read as a chapter.
				if (line.contains(ChapterStart))
					section = true;
				if (section && line.contains(ChapterEnd))
					break;
			}
			long t = 0;
			// The last chapter added gets now, each earlier one a millisecond more.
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
	private static final String ChapterImageToken1 = "var pictures = [{";
	private static final String ChapterImageToken2 = "}];";
	private static final String ChapterPageToken1 = "url:";
	private static final String ChapterPageToken2 = ",";

	
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {
		// Takes the text between "var pictures = [{" and "}];" and splits it into one part per
		// object by turning "},{" into a separator.
		String urls = getLineValueSB(text, ChapterImageToken1, ChapterImageToken1, ChapterImageToken2, 0);
		if (urls != null){
			String[] ss_urls = urls.replace("},{", "###").split("###");
			for(String url : ss_urls){
				// Each part's url value runs up to the next comma; quotes are stripped and the
				// host prefix starting with "d." is changed to one starting with "a.". True is
				// returned even when no pictures are found.
				String value = getLineValue(url, ChapterPageToken1, ChapterPageToken1, ChapterPageToken2);
				if (value != null)
					chItem.addPage(value.replace("\"", "").replace("'","").replace("http://d.", "http://a."), "");
			}	
		}
		return true;
	}

	@Override
	public String getLanguage() {
		return "RU";
	}
	
	private static boolean hasNoParentSegment(String path) {
		// Splits on forward and back slashes and rejects any segment that trims to "..".
		for (String part : path.split("[/\\\\]"))
			if (part.trim().equals(".."))
				return false;
		return true;
	}
	
	@Override
	public void setCookieContent(HttpURLConnection httpConnection) {
		// Only the User-Agent header is set on connections passed here; no cookie is sent.
		httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
	}
	
	@Override
	public MangaTestTemplate getTestTemplate() {
		// Expected values for a known manga page, set in the instance initializer of an anonymous
		// subclass.
		return new MangaTestTemplate() {{
			title = "One Piece"; author = "Oda Eiichiro";
			mangaLink = "http://readmanga.me/one__piece";
			genres = true; summary = true; cover = "";
			rating = 1; status = 1; minChapters = 700;
			readRightToLeft = true;
		}};
	}
	
	public static final String CATALOG = "assets://readmanga.dump";
}
