/*
 * Turns one manga site's HTML into manga and chapter items for the shared ParserClass pipeline. A
 * manga takes two requests. getMangaCompleteFromString reads the cover, the description and the
 * link to a separate chapter-list page, and keeps that link in MangaChaptersLink.
 * afterMangaComplete then fetches that page through GetMangaChaptersComplete and clears the field.
 * Because the link is instance state, these two steps must run in that order, for one manga at a
 * time, on the same parser.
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
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

/**
 * Parser class which parsing mangas from GoodManga.net
 */
public class ParserGoodManga extends ParserClass
{
	/* Metadata info */
	public final static String DIRECTORY_NAME = "goodmanga";
	public final static String CATALOG = "assets://goodmanga.dump";
	public final static String HOST = "http://www.goodmanga.net/";
	public final static String TITLE = "GOOD MANGA";
	public final static long ID = 5120L;
	public final static String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/" ;
	
	private final static String TAG = "ParserGoodManga";
		
	/* Tokens */
	private final static String ChapterImageToken1 = "src=\"";
	private final static String ChapterImageToken2 = "\"";
	private final static String ChapterImageUniq = "<div id=\"manga_viewer\">";
	
	private final static String CoverToken1 = "src=\"";
	private final static String CoverToken2 = "\"";
	private final static String CoverUniq = "id=\"series_image\"";

    private final static String MangaNoteUniq = "<span id=\"full_notes\">";
	private final static String RealChaptersUniq = "class=\"chapter_select\"><";
	private final static String ChapterPagesToken1 = "value=\"";
	private final static String ChapterPagesToken2 = "\"";
	private final static String ChapterPagesLineBefore = "class=\"page_select\"><";
	
	private final static String ChptersLineBefore = "<div id=\"chapters\">";
	private final static String TitleToken1 = ">";
	private final static String TitleToken2 = "</";
	private final static String LinkToken1 = "value=\"";
	private final static String LinkToken2 = "\"";

	private final static String ChapterLinkToken1 = "<a href=\"";
	private final static String ChapterLinkToken2 = "\"";
				
	/**
	 * Besides the metadata constants, the base class receives the site's image host as its fifth
	 * argument.
	 */
	public ParserGoodManga(int imageId) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://w2.goodmanga.net/images/series/", ID, imageId);
	} 
	
	@Override
	public String getPublicCatalog() {
		return "http://www.goodmanga.net/manga-list";
	}
	
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}	
	/**
	 * Set only by getMangaCompleteFromString and cleared by afterMangaComplete. While it is null,
	 * afterMangaComplete does nothing.
	 */
	String MangaChaptersLink = null;

	/**
	 * Reads cover and description; the chapter list lives on a separate page,
	 * whose link is stored in MangaChaptersLink and loaded in afterMangaComplete.
	 */
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> genresList) {
	       try {
	    	    String str = "";
	            while (true)
	            {
	                    str = reader.readLine();
	                    if (str == null) break;
	                    // Each line goes through the shared line handler first, and is matched
	                    // against this site's own markers only afterwards.
	                    mangaComleteReadLine(mItem, str, reader);
	                    if (str.indexOf(CoverUniq)>=0)
	                    {
	                    		mItem.setImageLink(getLineValue(str, CoverUniq, CoverToken1, CoverToken2));
	                    }
	                    // Because of the else chain, a line holding the notes marker is never also
	                    // checked for the chapters marker.
	                    if (str.indexOf(MangaNoteUniq)>=0)
	                    {
	                    		// The notes marker is both the line anchor and the start token.
	                    		// The value stops before the first "<a href", so a link that
	                    		// follows on the same line stays out of the description.
	                    		String sm = getLineValue(str, MangaNoteUniq, MangaNoteUniq, "<a href");
	                    		mItem.setDescription(sm);
	                    } else 
	                    if (str.indexOf(ChptersLineBefore)>=0)
	                    {
	                    	// the chapters link is on the fourth line after the marker
	                    	reader.readLine();
	                    	reader.readLine();
	                    	reader.readLine();
	                    	str = reader.readLine();
	                    	// The three skipped lines are read without an end-of-stream check.
	                    	// Only the fourth is checked, and if it is missing the scan ends with
	                    	// MangaChaptersLink unchanged.
	                    	if (str == null) break;
	                        String s = getLineValue(str, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2);
	                        if (s != null)
	                        {
	                        	MangaChaptersLink = getAbsolutLink(s, host);
	                            // The scan stops at the first chapters link found. Lines after the
	                            // chapter block are never read, so a cover or notes placed there
	                            // would be missed.
	                            break;
	                        }
	                    }
	            }
	    } catch (IOException e1) {
	            e1.printStackTrace();
	            // Values already set on mItem before the read error stay set.
	            return false;
	    }        
	    return true;   
	}



    @Override
    protected void afterMangaComplete(BaseMangaItem mItem) {
        // Clearing the link after use keeps a later manga from reusing the previous manga's
        // chapter-list page.
        if (MangaChaptersLink != null) {
            GetMangaChaptersComplete(mItem, MangaChaptersLink);
            MangaChaptersLink = null;
        }
    }

    /**
     * Returns false on a bad URL, a non-200 response, a null input stream or an I/O error.
     * Otherwise it returns the result of GetMangaChaptersCompleteFromString.
     */
    public boolean GetMangaChaptersComplete(BaseMangaItem mItem, String link) {
        boolean ret = false;
        try {
                URL url = new URL(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol, link));
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                // The header must be set before getResponseCode, because that call sends the
                // request.
                setCookieContent(httpConnection);
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    	InputStream in = getInputEncoding(httpConnection);
                    	if (in != null) {
                        			try {
                                            // The body is decoded as UTF-8, and the finally block
                                            // closes the stream even when parsing throws.
                                            ret = GetMangaChaptersCompleteFromString(mItem, new BufferedReader(new InputStreamReader(in, "UTF-8")));
                                    } finally  {
                                            in.close();
                                    } 
                    } else
                    {
                            platformWrap.log(0, TAG, "ERROR Input Stream is null");
                    }
                } else {        		
                        	platformWrap.log(0,TAG,"ERROR Response code not HTTP OK");        		
                }
        } catch (MalformedURLException e1) {
                e1.printStackTrace();
        } catch (IOException e1) {
                e1.printStackTrace();
        } 
        return ret;
    }

    /**
     * Reads lines until the first one containing the chapter-select marker and extracts every
     * option on that single line. No line after it is read.
     */
    protected boolean GetMangaChaptersCompleteFromString(BaseMangaItem mItem, BufferedReader reader) {
    	String str = "";
        // Dates start at the current time and rise by one per added chapter. For example, three
        // new chapters get t, t+1 and t+2 in list order, so each gets a distinct, ordered value.
        long chapterDate = System.currentTimeMillis();
        try {
                while (true)
                {
                        str = reader.readLine();
                        if (str == null) break;
                        int indBegin = str.indexOf(RealChaptersUniq);
                        if (indBegin >= 0) {
                        		int ind = indBegin;
                        		while (true)
                        		{
	                        		// Each pass takes the next value="..." after ind as the link,
	                        		// then the text between the next ">" and "</" as the name. For
	                        		// example, <option value="/a/2">Chapter 2</option> gives link
	                        		// "/a/2" and name "Chapter 2".
	                        		int indBegLink = str.indexOf(ChapterPagesToken1, ind);	
	                        		// A missing token at any step ends the loop, so an incomplete
	                        		// trailing option is dropped.
	                        		if (indBegLink < 0) break;
	                        		indBegLink += ChapterPagesToken1.length();
	                        		int indEndLink = str.indexOf(ChapterPagesToken2, indBegLink);
	                        		if (indEndLink < 0) break;
	                                String link = str.substring(indBegLink, indEndLink).trim();
	                                // Moving ind past each token keeps every search going forward,
	                                // which lets the loop end once no further value= remains.
	                                ind = indEndLink;
	                                int indBegName = str.indexOf(TitleToken1, ind);
	                                if (indBegName < 0)  break;
	                                indBegName +=TitleToken1.length();
	                                int indEndName = str.indexOf(TitleToken2, indBegName);
	                                if (indEndName < 0) break;
	                                String ChapterName = str.substring(indBegName, indEndName).trim();
	                                ind = indEndName;
	                                
	                                String uniq = getPageName(link);
	                                // The store folder is the manga directory plus the link's page
	                                // name, with a trailing slash.
	                                String dir = mItem.Directory + uniq + "/";
	                                // When getChapterBy already matches this title, link and
	                                // folder, the chapter is skipped and the date is not advanced,
	                                // so a rerun adds only new entries.
	                                if (mItem.getChapterBy(ChapterName, link, dir) == null) {	                                    
	                                    BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
	                                    chItem.setTitle(ChapterName);
	                                    chItem.setLinkDir(link);
	                                    chItem.setStoreDir(dir);
	                                    chItem.setDate(chapterDate);
	                                    mItem.Chapters.add(chItem);
	                                    chapterDate++;
	                                }
                        		}
                        		// Only the first line carrying the marker is used.
                        		break;
                        }
                }
                reader.close();
        } catch (IOException e) {
                e.printStackTrace();
                return false;
        }
        return true;      
    }

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
		ArrayList<String> list = new ArrayList<String>();
		getPagesList(str, list, ChapterPagesLineBefore, ChapterPagesToken1, 
				ChapterPagesToken2, "</select>", "", "");
		String main_img = getPageImageFromString(str);
		for (String ablink : list) 
        {
                chItem.addPage(main_img, getAbsolutLink(ablink, host));
                main_img = "";                
        }	
		return true;
	}

	@Override
	protected String getPageImageFromString(StringBuilder str) {
		// The image is the first src value after the viewer div, made absolute against host.
		String ret = getLineValueSB(str, ChapterImageUniq, ChapterImageToken1, ChapterImageToken2, 0); 
		return getAbsolutLink(ret, host);
	}
	
	@Override
	public void setCookieContent(HttpURLConnection httpConnection) {
		// Only a fixed User-Agent header is set, not a cookie.
		httpConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.97 Safari/537.11");	
	}

	@Override
	public String getLanguage() {
		return "EN";
	}

    @Override
    public MangaTestTemplate getTestTemplate() {
        // The expected values are set in an instance initializer of an anonymous MangaTestTemplate
        // subclass.
        return new MangaTestTemplate() {{
            title = "Fairy Tail";
            author = "Mashima Hiro";
            mangaLink = "http://www.goodmanga.net/1/fairy_tail";
            genres = true;
            summary = true;
            cover = "http://w2.goodmanga.net/images/series/large/1.jpg";
            rating = 1;
            status = 1;
            readRightToLeft = true;
            minChapters = 330;
        }};
    }
}
