/*
 * Reads manga data from a German reader site. Each series HTML line goes first to the inherited
 * mangaComleteReadLine hook, then is checked for the description marker and, failing that, for a
 * chapter link marker. New chapters get falling timestamps so that page order is kept. A chapter
 * page gives its page links from a dropdown list and the image of the page being shown.
 * setCookieContent turns each request into a POST whose body is adult=true.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class MangaTubeParser extends ParserClass {
	public static final String TITLE						= "MangaTube";
	public static final String CATALOG          			= "assets://manga-tube.dump";
	public static final String DIRECTORY_NAME 				= "manga-tube";
	public static final String DIRECTORY           			= AppDirectory+DIRECTORY_NAME+"/";
	public static final String HOST                			= "http://www.manga-tu.be/";
	public static final long ID                  			= 20992L;

	/**
	 * The description text starts right after this marker on the same line, so the marker itself
	 * is cut off.
	 */
	public static final String DescriptionUniq 			= "<b>Beschreibung</b>";
	private static final String ChapterLinkToken1     		= "<a href=\"";
	private static final String ChapterLinkToken2     		= "\"";
	private static final String ChapterTitleToken1     		= "title=\"";
	private static final String ChapterTitleToken2     		= "\"";
	/**
	 * Only anchors that point into the reader's read path count as chapter links; other links on
	 * the page are ignored.
	 */
	private static final String ChapterLinkUniq     		= "<div class=\"title\"><a href=\"http://www.manga-tu.be/reader/read";
	private static final String ImageUniq     				= "<img class=\"open\"";
	private static final String ImageToken1     			= "src=\"";
	private static final String ImageToken2    				= "\"";
	private static final String PagesUniq     				= "<ul class=\"dropdown\" ";
	private static final String PagesToken1       			= "<a href=\"";
	private static final String PagesToken2      			= "\"";
	private static final String PagesEndToken      			= "</ul>";
		
	public MangaTubeParser(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://www.manga-tu.be/content/comics/", ID, image_id);
	}
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}
	@Override
	public String getPublicCatalog() {
		return "http://www.manga-tu.be/reader/list/";
	}

	@Override
protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
			// Start timestamp, lowered by one per new chapter, so the first listed chapter is
			// dated newest: three new chapters get t, t-1 and t-2.
			long time = System.currentTimeMillis();
	
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Every line reaches the shared hook before the markers are checked.
					mangaComleteReadLine(mItem, line, reader);
			       	System.out.println("DescriptionUniq");

			        int pos = line.indexOf(DescriptionUniq);
			        if (pos>=0) { 
			        	// Lines read inside the loop below are appended, the closing line
			        	// included, but they never reach mangaComleteReadLine or the chapter
			        	// check.
			        	StringBuilder str = new StringBuilder(line.substring(pos + DescriptionUniq.length()));
			        	// the description runs until the closing list item or div
		    			while ((line!= null) && !line.contains("</li>") && !line.contains("</div>")) {
		    				line = reader.readLine();
		    				str.append('\n').append(line);
		    			}
			        	mItem.setDescription(str.toString());
			        } else {
			        	pos = line.indexOf(ChapterLinkUniq);
			        	if (pos >= 0) {
			        		String sLink = getLineValue(line, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2);
				    		String sTitle = getLineValue(line, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2);
				    		// The store directory is the manga directory plus the page name taken
				    		// from the link.
				    		String sDir = mItem.Directory+getPageName(sLink);
				    		// Chapters that getChapterBy already finds are not added again.
				    		if (mItem.getChapterBy(sTitle, sLink, sDir) == null) {
					            BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
					            chItem.setTitle(sTitle);
					            chItem.setLinkDir(sLink);
					            chItem.setStoreDir(sDir);
					            chItem.setDate(time--);
					            mItem.Chapters.add(chItem);
					    	}        	
					        // The caller's list gets every matched link, whether it is new or
					        // already known.
					        if (chapters!=null) chapters.add(sLink);
				    	}
			        }
			    }
			} catch (IOException e) {
			e.printStackTrace();
			// On a read error the chapters added so far stay on mItem, but the call reports
			// failure.
			return false;
		}
	
	    return true;
	}
	
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
		ArrayList<String> images = new ArrayList<String>();
		// Collects page links from the dropdown that starts at PagesUniq and ends at the next
		// </ul>.
		getPagesList(str, images, PagesUniq, PagesToken1, PagesToken2, PagesEndToken, "", ""); 
		String image = getPageImageFromString(str);
		// With no image on the page, no pages are added and the call still reports success.
		if (image == null) return true; 
		// only the first page gets the image of the current page
		for(String page: images) {
			// For pages p1, p2 and p3 this adds (img, p1), ("", p2) and ("", p3).
			chItem.addPage(image, page);
			image = "";
	    }
		return true;
	}
	@Override
	protected String getPageImageFromString(StringBuilder str) {
		return getLineValueSB(str, ImageUniq, ImageToken1, ImageToken2, 0);
	}
	@Override
	public String getLanguage() {
		return "GER";
	}
	@Override
	public void setCookieContent(HttpURLConnection httpConnection) {
		super.setCookieContent( httpConnection);
		
        // Output and the POST method must be set before getOutputStream, because the method cannot
        // be changed once the connection is open.
        httpConnection.setDoOutput(true);
        
        try {
			httpConnection.setRequestMethod("POST");
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
       String urlParameters = "adult=true";
        try {
			// Opening the output stream connects the request. Write errors are only printed, so
			// the caller goes on with the connection.
			DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
			wr.writeBytes(urlParameters);
	        wr.flush();
	        wr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override public MangaTestTemplate getTestTemplate() {
		// Sample series with the values a parse of it is expected to give: its cover URL, a
		// summary, and at least five chapters.
		return new MangaTestTemplate () {{
			title = "11eyes";
			mangaLink = "http://www.manga-tu.be/reader/series/11eyes/";
			summary = true;
			cover = "http://www.manga-tu.be/content/comics/11eyes_50ea80b2f0cea/thumb_cover_(1).jpg";
			minChapters = 5;
		}};
	}
}
