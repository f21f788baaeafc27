/*
 * Parses an Italian-language manga site. getMangaCompleteFromString reads the description block
 * and the chapter rows from the manga page. It collects new chapters in a side list, so that their
 * dates can be set once the whole page has been read. getChapterCompleteFromString builds page
 * links from a select drop-down and attaches the displayed image to the first page. Every request
 * carries a fixed User-Agent and the site root as Referer.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class ParserItaScan extends ParserClass {
    /* Metadata info */
	public final static String DIRECTORY_NAME = "itascan";
	public final static String TITLE = "itaScan.info";
	public final static String CATALOG = "assets://itascan.dump";
	public final static String HOST = "http://www.itascan.info/";
	public final static String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/" ;
	public final static long ID = 16640L;
	
	/* Tokens */

	public final static String DescriptionUniq = "<div style=\"min-height";
	public final static String ChapterUniq = "<div class=\"row_";
	public final static String ChapterLinkToken1 = "href=\"";
	public final static String ChapterLinkToken2 = "\">";
	public final static String ChapterTitleToken1 = "\">";
	public final static String ChapterTitleToken2 = "</a>";
	private final static String ChapterImagesLineBefore = "<select name=\"task\"";
	private final static String ChapterImagesLinkToken1 = "<option value=\"";
	private final static String ChapterImagesLinkToken2 = "\"";
	
	private final static String ChapterImageUniq = "<div id=\"image\"";
	private final static String ChapterImageToken1 = "src=\"";
	private final static String ChapterImageToken2 = "\"";


	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	public ParserItaScan(int image_id) {
		// The site address is also passed as the image host.
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID , image_id);
		useRatingSort = false;
	}

	@Override
	public String getPublicCatalog() {
		return HOST;
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> genresList) {
		String str = "";
		long chapterDate = System.currentTimeMillis();
		// Holds only the chapters added in this run, in page order, so that dates can be assigned
		// after the list is complete.
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		try {
	        while (true)
	        {
	            str = reader.readLine();
	            if (str == null) {
	            	// dates ascend from the last listed chapter to the first
	            	int j = 0;
	            	// Dates are given from the end of the list backward. With chapters A, B and C
	            	// listed in that order, C gets t, B gets t+1 and A gets t+2, so the first
	            	// listed chapter is the newest.
	            	for (int i = ch_adds.size()-1; i >= 0; i--)
	            	{
	            		BaseChapterItem ch_item = ch_adds.get(i);
	            		ch_item.setDate(j+chapterDate);
	            		j++;
	            	}
	            	break;
	            }
	            // A page with this fixed message returns false before any line handling. Chapters
	            // added from earlier lines are left without dates.
	            if (str.contains("Manga non presente nei nostri database!!"))
	            {
	            	return false;
	            }
	            mangaComleteReadLine(mItem, str, reader);
	            if (str.contains(DescriptionUniq))
	            {
	            	StringBuilder description = new StringBuilder();
	            	str = reader.readLine();	            	
	            	// Description lines are gathered until a blank line, a line containing "div>"
	            	// or "<div", or the end of the stream.
	            	while (str != null && !str.trim().equals("") && !str.contains("div>") && !str.contains("<div"))
	            	{
	            		description.append(str);
	            		str = reader.readLine();
	            	}
	            	// The line that ended the description is never checked for a chapter row,
	            	// because the next loop pass reads a fresh line. HTML line breaks become
	            	// newlines.
	            	mItem.setDescription(description.toString().trim().replace("<br />", "\n"));
	            } else if (str.contains(ChapterUniq))
	            {
	            	// The chapter link sits on the third line after the row marker, so the two
	            	// lines before it are discarded.
	            	reader.readLine();
	            	reader.readLine();
	            	str = reader.readLine();
	            	String value = getLineValue(str, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2);
	            	if (value != null)
	            	{
	            		String link = getAbsolutLink(value, host);
	            		String title = getLineValue(str, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2);
	            		// addPathSlash ensures a separator between the manga directory and the
	            		// page name.
	            		String dir = GlobalLinksUtils.addPathSlash(mItem.Directory)  + getPageName(link);
	            		// Rows without a title, and chapters that getChapterBy already knows, are
	            		// skipped. A new chapter goes both into mItem.Chapters and into ch_adds
	            		// for dating.
	            		if (title != null && mItem.getChapterBy(title, link, dir) == null) {
	            			BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
	            			chItem.setTitle(title);
	            			chItem.setLinkDir(link);
	            			chItem.setStoreDir(dir);
	            			mItem.Chapters.add(chItem);	            			
	            			ch_adds.add(chItem);
	            		}
	                }
	            }
	        }
		} catch (IOException e1) {
	            e1.printStackTrace();
	            return false;
	    }        
		return true;
	}
     
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
              
		ArrayList<String> pages = new ArrayList<String>();		
		// Collects option values inside the task select up to "</select>", with HOST passed as an
		// extra argument.
		getPagesList(str, pages, ChapterImagesLineBefore, ChapterImagesLinkToken1, 
				ChapterImagesLinkToken2, "</select>", HOST, ""); 

		String mainImg = getPageImageFromString(str);		
		// Pages are added only when an image was found. Only the first page carries it, and the
		// rest get an empty string.
		if(mainImg != null) {
			for(String ablink : pages) {					
				chItem.addPage(mainImg, ablink);
				mainImg = "";                
			}
			return true;
		}
		else return true;
	}

	@Override
	protected String getPageImageFromString(StringBuilder str) {
		// The image is the first src after the image div, made absolute against host.
		String ret = getLineValueSB(str, ChapterImageUniq, ChapterImageToken1, ChapterImageToken2, 0); 
		return getAbsolutLink(ret, host);
	}
	
	@Override
	public void setCookieContent(HttpURLConnection httpConnection) {
		httpConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");	
		// Every request names the site root as its referrer.
		httpConnection.setRequestProperty("Referer", HOST);
	}
	
	@Override
	public String getLanguage() {
		return "IT";
	}

}
