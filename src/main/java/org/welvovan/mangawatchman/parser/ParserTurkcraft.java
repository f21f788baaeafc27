/*
 * Reads chapter lists and page links from the Turkish turkcraft.com site.
 * getMangaCompleteFromString scans the chapter select list on the series page and turns option
 * values into chapter links under the manga link. It adds chapters not yet known and dates them.
 * getChapterCompleteFromString collects page links from the page select list. It pairs them with
 * the image found next to the "picture" class, which getPageImageFromString extracts.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserTurkcraft extends ParserClass {

	private final static String TAG = "ParserTurkcraft";

	public static final long ID = 8960L;

	public static final String HOST = "http://www.turkcraft.com";
    public static final String HOST_MANGAS = HOST;
	public static final String TITLE = "mangaturk.com";
	public static final String DIRECTORY_NAME = "turkcraft";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + '/';
	public static final String CATALOG = "assets://turkcraft.dump";

	// select name="chapter" onchange=""><option value="740/40">CHAPTER 40 - 
	// Trailer</option>
	private static final String ChapterLinkLineBefore = "<select name=\"chapter\"";
	/**
	 * Closes both the chapter select and the page select list.
	 */
	private static final String ChapterLinkLineAfter = "</select>";
	private static final String ChapterLinkToken1 = "<option value=\"";
	private static final String ChapterLinkToken2 = "\"";

	private static final String ChapterTitleToken1 = "\">";
	private static final String ChapterTitleToken2 = "</option>";

	// select name="page" onchange=""><option value="http://www.turkcraft.com/100/1.html">Page
	// 1</option>
	private static final String ChapterImagesLineBefore = "<select name=\"page\"";
	/**
	 * Page option values are page URLs, prefixed with the chapter link when collected.
	 */
	private static final String ChapterImagesLinkToken1 = "<option value=\"";
	private static final String ChapterImagesLinkToken2 = "\"";
	// <a href="101/3.html" onclick="redirsas(2, 1, 0)"><img
	// src="..." class="picture" alt="..." /></a>
	private static final String ChapterImageUniq = "class=\"picture\"";
	/**
	 * Searched backward from the picture class marker, so it matches the img tag that owns that
	 * class.
	 */
	private static final String ChapterImageToken1 = "<img src=\"";
	private static final String ChapterImageToken2 = "\"";

	@Override
	public String getPublicCatalog() {
		return HOST;
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	public ParserTurkcraft(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, image_id);
	}

	@Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem,
            BufferedReader br, ArrayList<String> chapters) {
        final long now = System.currentTimeMillis();
        String line;
        final ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
        try {
            // Every line of the page is scanned, so each chapter select found is read, and
            // duplicates are filtered by getChapterBy.
            while ((line = br.readLine()) != null) {
            	// select name="chapter" onchange=""><option value="740/40">CHAPTER 40 - 
            	// Trailer</option>
            	if (line.indexOf(ChapterLinkLineBefore) < 0) 
                    continue;
   
                int start = 0, end = 0;
                
                start = line.indexOf(ChapterLinkToken1, start);
                // The closing tag must sit on the same line. Without it selectEnd is -1 and no
                // option on that line is read.
                final int selectEnd = line.indexOf(ChapterLinkLineAfter);
                while (start > 0 && start < selectEnd) {
                    start = start + ChapterLinkToken1.length();
                    end = line.indexOf(ChapterLinkToken2, start);
                    if (end >= 0) {
                        // Option values are relative to the manga link: value "740/40" gives
                        // MangaLink plus "/740/40".
                        final String link = GlobalLinksUtils.addPathSlash(mItem.MangaLink) + line.substring(start, end);

                        start = line.indexOf(ChapterTitleToken1, end);
                        start += ChapterTitleToken1.length();
                        end = line.indexOf(ChapterTitleToken2, start);

                        if (end >= 0) {
                            // Every " - " is removed from the title, so "CHAPTER 40 - Trailer"
                            // becomes "CHAPTER 40Trailer".
                            final String title = line.substring(start, end).replace(" - ", "");
                            final String catalog_dir = mItem.Directory + getPageName(link) + '/';
                            if (mItem.getChapterBy(title, link, catalog_dir) == null) {
                            	final BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
                            	chItem.setTitle(title);
                            	chItem.setLinkDir(link);
                            	chItem.setStoreDir(catalog_dir);
                            	mItem.Chapters.add(chItem);
	                            ch_adds.add(chItem);
	                        }
                        }
                    }
                    // A missing closing token ends the scan of this line.
                    if (end < 0)
                        break;
                    start = line.indexOf(ChapterLinkToken1, end);
                }
            }
            // set dates for added chapters
            long offset = 0;
            // Dates count backward through the added chapters, so the first one listed gets the
            // largest timestamp, now plus the count minus one.
            for (int i = ch_adds.size() - 1; i >= 0; i--) {
            	final BaseChapterItem chItem = ch_adds.get(i);
            	chItem.setDate(now + offset);
                offset++;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem,
			StringBuilder str) {
	    
	    platformWrap.log(2, TAG, "Start GetChapterCompleteFromString");
	    
		final ArrayList<String> pages = new ArrayList<String>();
		// Page links are gathered only when the page select exists.
		int i1 = str.indexOf(ChapterImagesLineBefore);
		if (i1>=0) {
			getPagesList(str, pages,
				ChapterImagesLineBefore, 
				ChapterImagesLinkToken1,
				ChapterImagesLinkToken2, 
				ChapterLinkLineAfter,
				GlobalLinksUtils.addPathSlash(chItem.linkDir), "");
		}

		// The image shown on this chapter page becomes the first page's image.
		String main_img = getPageImageFromString(str);
		if (main_img != null) {
			for (final String s : pages) {
				chItem.addPage(main_img, getAbsolutLink(s, HOST));
				// Only the first page gets a known image. Every later page is added with an empty
				// image and just its absolute page link.
				main_img="";
			}
			// Succeeds whenever the main image is found, even with no page links.
			return true;
		}
		return false;
	}

    @Override
    protected String getPageImageFromString(StringBuilder str) {
        String res = null;
        final int idx1 = str.indexOf(ChapterImageUniq);
        if (idx1>=0) {
    		// Searches back from the class marker to the nearest preceding img src, since src
    		// comes before class in the tag.
    		int start = str.lastIndexOf(ChapterImageToken1, idx1);
    		if (start >= 0) {
    			start = start + ChapterImageToken1.length();
    			final int end = str.indexOf(ChapterImageToken2, start);
    			if (end >= 0) {
    				res = str.substring(start, end);
    				// A relative src such as "x/1.jpg" is resolved against HOST.
    				res = getAbsolutLink(res, HOST);
    				
    			}    			
    		}
        }
        return res;
    }
	
    @Override
    public String getLanguage() {
        return "TUR";
    }

    @Override
    public MangaTestTemplate getTestTemplate() {
        // Expected values for the parser's test against a known series.
        return new MangaTestTemplate() {{
            title               = "Fairy Tail";
            mangaLink           = HOST + "/Fairy_Tail";

            minChapters         = 270;
        }};
    }
}
