/*
 * Scrapes one Vietnamese-language site. On a manga page, the first paragraph becomes the
 * description and chapter links are read from table rows between <tbody> and </tbody>. A chapter
 * page yields its image list through getPagesList, and getPageImageFromString reads a single image
 * from the image div. setCookieContent adds a connect timeout and browser-like headers to each
 * request.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserManga24h extends ParserClass {
	public static final String DIRECTORY_NAME = "manga24h";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://manga24h.com/";
	public static final String CATALOG = "assets://" + DIRECTORY_NAME + ".dump";
	public static final String TITLE = "Manga24h.com";
	public static final long ID = 16896L;
	
	public ParserManga24h(int image_id) {
		// The host is passed both as the host and as the catalog URL.
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, image_id);
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	public String getPublicCatalog() {
		return HOST;
	}

	final static public String DescriptionLineBefore = "<p>";
	final static public String ChapterTitleToken1 = "\">";
	final static public String ChapterTitleToken2 = "</";	
	final static public String ChapterLinkToken1 = "href=\"";
	final static public String ChapterLinkToken2 = "\">";
	final static public String ChaptersStart = "<tbody>";
	final static public String ChaptersEnd = "</tbody>";
	final static private String ChapterImageUniq = "<div id=\"image\"";
	final static private String ChapterImagesLinkToken1 = "src=\"";
	final static private String ChapterImagesLinkToken2 = "\"";
	
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem,
			BufferedReader reader, ArrayList<String> chapters) {
		long time = System.currentTimeMillis();
		
		String line;
		String value;
		StringBuilder sb;
		// Only the first line containing <p> starts a description; later paragraphs are ignored.
		boolean setSummary = false;
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();	
		boolean chaptersStart = false;		
		try {
			while( (line = reader.readLine()) != null ) {
				mangaComleteReadLine(mItem,line,reader);
				
				if(line.contains(DescriptionLineBefore) && !setSummary) {
					setSummary = true;
					sb = new StringBuilder();
					// The line that opens the description and the lines after it are consumed up
					// to and including the first line containing </p>. The continue then skips the
					// chapter and table-marker checks for that block.
					do {
						sb.append(line);
						if(line.contains("</p>")) break;
					}
					while((line = reader.readLine()) != null);
					value = GlobalStringUtils.fromHtmlToString(sb.toString());
					mItem.setDescription(value.trim());
					continue;
				}
				
				// The flag is tested before the markers below are checked. So the <tbody> line
				// itself is never read for chapters, but a chapter on the </tbody> line is still
				// read before the flag is cleared.
				if(chaptersStart) {
					if(line.contains(ChapterLinkToken1)) {
						String link = getLineValue(line,ChapterLinkToken1,ChapterLinkToken1,ChapterLinkToken2);
						String title = getLineValue(line,ChapterTitleToken1,ChapterTitleToken1,ChapterTitleToken2);
						link = getAbsolutLink(link, HOST);
						// The storage folder is the manga directory, with a trailing slash
						// ensured, plus the page name of the absolute link.
						String dir = GlobalLinksUtils.addPathSlash(mItem.Directory) + getPageName(link);

						// A row without a title is skipped, as is a chapter getChapterBy already
						// finds.
						if(title != null && mItem.getChapterBy(title, link, dir) == null) {				
							BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
							chItem.setTitle(title);
							chItem.setLinkDir(link);
							chItem.setStoreDir(dir);
							mItem.Chapters.add(chItem);
							ch_adds.add(chItem);
						}
					}					
				}

				if(line.contains(ChaptersStart)) {
					chaptersStart = true;
				}
				if(line.contains(ChaptersEnd)) {
					chaptersStart = false;
				}				
			}
			
			// Same reverse dating as elsewhere: the last chapter found gets time, and each earlier
			// one gets one more millisecond.
			long j = 0;
			for(int i = ch_adds.size()-1; i >= 0; --i,j++) {
				BaseChapterItem ch_item = ch_adds.get(i);
				ch_item.setDate(time + j);
			}
			
		} catch(IOException e) {e.printStackTrace(); return false;};
		
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem,
			StringBuilder text) {
		ArrayList<String> images = new ArrayList<String>();
		// Collects image src values from the text, using the row div as the start marker.
		getPagesList(text, images, "<div class='row'>",
				"src=\"", "\"", "</Div>", "", "");
		
		// blogspot images all point at page 1, the page number is put into the file name
		int i = 1;
		// i follows list position for every image, so the third image with a name ending 1.jpg
		// becomes 3.jpg.
		for(String s : images) {
			if (s.contains("bp.blogspot.com")) {
				chItem.addPage(s.replace("1.jpg", i + ".jpg"), "");
			}
			else {
				chItem.addPage(s,"");
			}
			i++;
		}
		return true;
	}
	
	@Override
	protected String getPageImageFromString(StringBuilder text) {
		// Reads the src value after the image div and makes it absolute against host.
		String link = getLineValueSB(text, ChapterImageUniq, ChapterImagesLinkToken1, ChapterImagesLinkToken2,0);
		return getAbsolutLink(link,host);
	}

	@Override
	public void setCookieContent(HttpURLConnection httpConnection) {
		// Allows 20 seconds to connect.
		httpConnection.setConnectTimeout(20000);
		httpConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		httpConnection.setRequestProperty("Accept-Charset", "windows-1251,utf-8;q=0.7,*;q=0.3");
		httpConnection.setRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
		httpConnection.setRequestProperty("Cookie", "location.href");		
		httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_3) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.78 Safari/535.11");
	}
	
	@Override
	public String getLanguage() {
		return "VIE";
	}
	
	@Override
	public MangaTestTemplate getTestTemplate() {
		// The anonymous subclass fills in, through its initializer, the expected values for one
		// known title, including a rating and an external cover image.
		return new MangaTestTemplate() {
			{
				title = "Fairy Tail";
				author = "Hiro Mashima";
				mangaLink = HOST + "66/Fairy-Tail.html";
				genres = true;
				summary = true;
				cover = "https://lh3.googleusercontent.com/-uGQ-bCIgHlg/UUxaRyqXV2I/AAAAAAAA_i4/guVpwU6Ai5I/s512/fairy-tail-3270599.jpg";
				rating = 1;
				status = 1;
				minChapters = 332;
			}
		};
	}
	
}
