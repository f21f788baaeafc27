/*
 * Scrapes one Russian-language site. getMangaCompleteFromString reads a manga page line by line,
 * takes the description and adds new chapters. getChapterCompleteFromString turns the image
 * directory and image array embedded in a chapter page into page URLs. The constructor fixes the
 * title, asset catalog dump, storage folder, host and id 256, and turns off rating sort.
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

public class ParserManga24 extends ParserClass {

	public static final String DIRECTORY_NAME = "manga24";
	/**
	 * Chapter storage paths are built by appending the chapter link directly to the manga
	 * directory.
	 */
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://manga24.ru";
	public static final String CATALOG = "assets://" + DIRECTORY_NAME + ".dump";
	public static final String TITLE = "Manga24.ru";
	public static final long ID = 256L;

	public ParserManga24(int imageId) {
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST + "/catalog", ID, imageId);
		
		this.useRatingSort = false;
	}

	@Override
	public String getPublicCatalog() {
		return HOST + "/all/";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	final static private String MangaDesciptionLineBefore = "Автор:";
	
	final static private String ChapterTitleToken1 = "<li><em>";
	final static private String ChapterTitleToken2 = "</em>";
	final static private String ChapterUniq = "ЧИТАТЬ >>>";
	
	final static private String ChapterImageHostToken1 = "dir: \"";
	final static private String ChapterImageHostToken2 = "\",";
	final static private String ChapterImagesToken1 = "images: [[";
	final static private String ChapterImagesToken2 = "]],";
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem,
			BufferedReader reader, ArrayList<String> chapters) {
		// Taken once before parsing; every new chapter gets a date offset from this value.
		long time = System.currentTimeMillis();
		String line;
		String value;
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		try {
			while((line = reader.readLine()) != null) {

				mangaComleteReadLine(mItem,line,reader);			
				
				// The line right after the author label starts the description. Lines are then
				// appended, each followed by a newline, up to and including the first line
				// containing </p> or </div>, and the result is converted from HTML to text.
				if(line.indexOf(MangaDesciptionLineBefore) >= 0) {
					line = reader.readLine();
					value = line;
					while((line = reader.readLine()) != null) {
						value += line + "\n";
						if(line == null || line.contains("</p>") || line.contains("</div>")) break;
					}
					mItem.setDescription(GlobalStringUtils.fromHtmlToString(value));
				}
				
				// A chapter line holds the read marker. A centred line gets the fixed title ЧИТАТЬ
				// and a double-quoted href. A list line takes its title from the em element, with
				// i tags stripped, and a single-quoted href.
				if(line.contains(ChapterUniq)) {					
					String sTitle;
					String sLink;
					if(line.contains("<center>")) {
						sTitle = getLineValue(line, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2);
						sTitle = "ЧИТАТЬ";
						sLink = getLineValue(line, "<a href=\"", "<a href=\"", "\"");
					}
					else {
						sTitle = getLineValue(line, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2);
						sTitle = sTitle.replace("<i>", "").replace("</i>", "");
						sLink = getLineValue(line, "<a href='", "<a href='", "'");
					}
			
					if(sLink != null) {
						String sLink_dir = getAbsolutLink(sLink, host);
						String sStore_dir = mItem.Directory + sLink;  
						// A chapter is added only if getChapterBy finds no match, so parsing the
						// same page again adds nothing new.
						if(mItem.getChapterBy(sTitle, sLink_dir, sStore_dir) == null) {				
							BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
							chItem.setTitle(sTitle);
							chItem.setLinkDir(sLink_dir);
							chItem.setStoreDir(sStore_dir);
							mItem.Chapters.add(chItem);	
							ch_adds.add(chItem);
						}			
					}
					
				}
			}
			
			// Dates run in reverse order of discovery. For new chapters A, B, C found in that
			// order, C gets time, B gets time+1 and A gets time+2, so the first chapter listed on
			// the page has the latest date.
			long j = 0;
			for(int i = ch_adds.size()-1; i >= 0; --i,j++) {
				BaseChapterItem ch_item = ch_adds.get(i);
				ch_item.setDate(time + j);
			}
			
			// Returns true even when no chapter was found; false comes only from an IOException.
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem,
			StringBuilder text) {
		// The image directory is the text between dir: " and ", made absolute against the host,
		// with backslashes stripped.
		String link_host = getLineValueSB(text, ChapterImageHostToken1, ChapterImageHostToken1, ChapterImageHostToken2, 0);
		if(link_host != null)
			link_host = getAbsolutLink(link_host, host).replace("\\", "");
		
		String value = getLineValueSB(text, ChapterImagesToken1, ChapterImagesToken1, ChapterImagesToken2, 0);
		if(value != null) {
			// For example, [["a.jpg",800,1200],["b.jpg",800,1200]] becomes
			// a.jpg,800,1200,b.jpg,800,1200, which yields the pages dir+a.jpg and dir+b.jpg.
			value = value.replace("],[", ",").replace("\"", "");
			// the list is flattened in groups of three, the first of each group is a page
			int i1 = 0;
			for(String s : value.split(",")) {
				if(i1 == 0)
					chItem.addPage(link_host + s, "");
				if(++i1 == 3)
					i1 = 0;
			}
		}
		return true;
	}
	
	protected String GetPageImageFromString(BufferedReader reader) { return null;	}
	
	@Override
	public void setCookieContent(HttpURLConnection httpConnection) {
		// Sets only a browser User-Agent header on each connection.
		httpConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.97 Safari/537.11");
	}

	@Override
	public String getLanguage() {
		return "RU";
	}
	
	@Override
	public MangaTestTemplate getTestTemplate() {
		// The anonymous subclass fills in, through its initializer, the values a test expects to
		// find on this site's page for one known title.
		return new MangaTestTemplate() {
			{
				title = "Fairy Tail";
				author = "MASHIMA Hiro";
				mangaLink = HOST + "/fairytail/";
				genres = true;
				summary = true;
				cover = HOST + "/catalog/fairytail.jpg";
				status = 1;
				readRightToLeft = true;
				minChapters = 330;
			}
		};
	}
}
