/*
 * Reads a Russian manga site from its series HTML and its chapter pages. On a series page, a
 * description marker makes the next line the description. A chapter link line gives a link and a
 * title, and new chapters are stored and also kept in a local list. After the scan, that list is
 * dated in reverse so that the first chapter listed is the newest. A chapter page carries all its
 * image URLs in one "fullimg" array. The protected constructor lets subclasses reuse this parsing
 * with their own site constants.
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

public class MangachanParser extends ParserClass {
	public static final String TITLE					= "Манга-тян";
	public static final String CATALOG          		= "assets://mangachan.dump";
	public static final String DIRECTORY_NAME 			= "mangachan";
	public static final String DIRECTORY           		= AppDirectory+DIRECTORY_NAME+"/";
	public static final String HOST            			= "http://mangachan.ru";
	static final String COVER_HOST          		= "http://mangachan.ru/uploads/posts/";
	public static final long ID                  		= 28673L;

	protected static final String ChapterLinkToken1   	= "<a href='";
	protected static final String ChapterLinkToken2   	= "'";
	protected static final String ChapterTitleToken1  	= ">";
	protected static final String ChapterTitleToken2  	= "</";
	/**
	 * The marker is also the start token for reading the link, so the link is the text right after
	 * the opening quote of href.
	 */
	protected static final String ChapterUniq         	= "<div class='manga'><a href='";
	protected static final String MangaDescriptionLineBefore = "<div id=\"description\"";
	
	private static final String ChapterPagesToken1     	= "[";
	private static final String ChapterPagesToken2    	= "]";
	private static final String ChapterPagesUniq     	= "\"fullimg\":";

	public MangachanParser(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, COVER_HOST, ID, image_id);
	}
	
	protected MangachanParser(String title, String catalog, String directory, String host, String coverHost, long id, int image_id) {
		super(title, catalog, directory, host, coverHost, id, image_id);
	}
	
	@Override
	public String getPublicCatalog() {
		return "http://mangachan.ru/mostfavorites";
	}	
	@Override
	public String getLanguage() {
		return "RU";
	}
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		long time = System.currentTimeMillis();

	    // Holds only chapters that are new in this pass, so that only they get dates at the end.
	    ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
			    int pos = line.indexOf(MangaDescriptionLineBefore);
		        if (pos>=0) {
		        	// the description is on the line after the marker
		        	String str = reader.readLine();
	        		// The next line is used up here. It never reaches the chapter check or the
	        		// hook, and its HTML is turned into plain text.
	        		mItem.setDescription(GlobalStringUtils.fromHtmlToString(str));
			    } else {
			        pos = line.indexOf(ChapterUniq);
			        if (pos>=0) {
						String sLink = getLineValue(line, ChapterUniq, ChapterLinkToken1, ChapterLinkToken2);
						pos = pos + ChapterUniq.length(); 
						// the title starts after the last '>' before the closing tag
						int end = line.indexOf(ChapterTitleToken2, pos);
						int start = line.indexOf(ChapterTitleToken1, pos);
						pos = line.indexOf(ChapterTitleToken1, start+1);
						if (pos < end ) start = pos;
						start += ChapterTitleToken1.length();						

						String sTitle = line.substring(start, end);
			    		if ((sLink != null)&&(sTitle != null)) {
							String uniq = GlobalLinksUtils.getPageName(sLink);
							// The directory comes from the link as written in the page. Only the
							// stored link is made absolute against host.
							String sDir = mItem.Directory+uniq;
							sLink = getAbsolutLink(sLink, host);
				            if (mItem.getChapterBy(sTitle, sLink, sDir) == null) {
				                BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
				                // Duplicates are checked against the untrimmed title, but the
				                // stored title is trimmed.
				                chItem.setTitle(sTitle.trim());
				                chItem.setLinkDir(sLink);
				                chItem.setStoreDir(sDir);
				                mItem.Chapters.add(chItem);
				        		ch_adds.add(chItem);
		                	}        	
			    		}
			    	}
			        // The hook sees each line after the chapter check. For a description, it sees
			        // the marker line but not the line that was used up.
			        mangaComleteReadLine(mItem, line, reader);
			    }
	        }
			int j = 0;
		    // New chapters are dated backwards by list position: with three, the third gets time,
		    // the second time+1 and the first time+2.
		    for(int i = ch_adds.size() -1; i>=0; i--) {
	    		BaseChapterItem chItem = ch_adds.get(i);
                chItem.setDate(j++ + time);
		    }
        } catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	
	    return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
		
		String value = getLineValueSB(str, ChapterPagesUniq, ChapterPagesToken1, ChapterPagesToken2, 0);
		if (value == null) return true;
		// Quotes are dropped and commas split the value, so "a.jpg","b.jpg", gives two pages.
		// Empty pieces, such as one after a trailing comma, are skipped.
		value = value.replace("\"", "").replace(",", "###");
		String[]values = value.split("###");
		for(String val : values) {
			if (val.length()<=0) continue;
			chItem.addPage(val, "");
		}
		
		return true;
	}
	@Override
	public void setCookieContent(HttpURLConnection httpConnection) {
	    // Sets only a browser User-Agent. The base class version is not called here, so none of
	    // its cookie setup applies.
	    httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
	}
	
	@Override public MangaTestTemplate getTestTemplate() {
		// Sample series with the author, genres, summary, cover, rating, status, reading direction
		// and a lower bound on chapter count that a parse should give.
		return new MangaTestTemplate () {{
			title = "Fairy Tail (Фейри Тейл)";
			author = "Mashima Hiro";
			mangaLink = "http://mangachan.ru/manga/3298-fairy-tail.html";
			genres = true;
			summary = true;
			cover = "http://mangachan.ru/uploads/posts/2011-09/thumbs/1315697697_fairy-tail.png";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			minChapters = 330;
		}};
	}
}
