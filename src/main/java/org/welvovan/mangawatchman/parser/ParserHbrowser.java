/*
 * Parses an adult manga site. A manga page yields chapters from lines containing "View Chapter". A
 * chapter page yields its page links from the PAGE LIST cell, together with the image of the page
 * being shown. The constructor marks the parser as adult content, and every manga parsed through
 * it is flagged mature.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class ParserHbrowser extends ParserClass
{
	/* Metadata info */
	public final static String DIRECTORY_NAME = "hbrowser";
	public final static String TITLE = "Hbrowser";
	public final static String CATALOG = "assets://hbrowser.dump";
	public final static String HOST = "http://www.hbrowse.com";
	public final static long ID = 10496L;
	public final static String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/" ;
	
	
	/* Tokens */
	public final static String ImageUniq = "class=\"pageImage\"";
	public final static String PageUniq = "PAGE LIST";	
	public final static String PageToken1 = "<a href=\"";
	public final static String PageToken2 = "\"";
	public final static String PageEndToken = "</td>";	
	
	public final static String ChapterLinkUniq = "View Chapter";	
	public final static String ChapterLinkToken1 = "href=\"";
	public final static String ChapterLinkToken2 = "\"";
	public final static String ChapterTitleToken1 = "\">";
	public final static String ChapterTitleToken2 = "</a>";
	
	
	public final static String ImageToken1 = "<img src=\"";
	public final static String ImageToken2 = "\"";
	
	@Override
	public String getPublicCatalog() {
		return "http://www.hbrowse.com/browse/title";
	}

	@Override
	public String getDirectoryName() {
		return null;
	}

	@Override
	public String getLanguage() {
		return "EN";
	}


	public ParserHbrowser(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://www.hbrowse.com/data/", ID, image_id);
		// This is set after the base constructor has stored the metadata.
		isAdultContent = true;		
	}
    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> genresList) {
            // The flag is set before reading starts, so it stays set even if reading fails
            // partway.
            mItem.Mature = 1;
            String str = "";
            // Each added chapter gets the next millisecond after the start time. Three new
            // chapters get t, t+1 and t+2 in page order.
            long chapterDate = System.currentTimeMillis();
            try {
                    while (true)
                    {
                            str = reader.readLine();
                            if (str == null) break;
                            mangaComleteReadLine(mItem, str, reader);
                            if (str.indexOf(ChapterLinkUniq)>=0)
                            {
                            	// The link and the title both come from the same marker line. If
                            	// either one is missing, the line adds nothing.
                            	String sLink = getLineValue(str, ChapterLinkUniq, ChapterLinkToken1, ChapterLinkToken2);
                            	String sTitle = getLineValue(str, ChapterLinkUniq, ChapterTitleToken1, ChapterTitleToken2);
                            	if (sLink != null && sTitle != null)
                            	{
                            		// Every "View" in the title is removed, not only a leading
                            		// one. For example, "View Chapter 3" becomes "Chapter 3".
                            		sTitle = sTitle.replace("View", "").trim();
                                    // Unlike the other parsers here, no trailing slash is added to
                                    // the folder.
                                    String sDir = mItem.Directory + getPageName(sLink);
                                    if (mItem.getChapterBy(sTitle, sLink, sDir) == null) {
                                        BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
                                        chItem.setTitle(sTitle);
                                        chItem.setLinkDir(sLink);
                                        chItem.setStoreDir(sDir);
                                        chItem.setDate(chapterDate);
                                        chapterDate++;
                                        mItem.Chapters.add(chItem);
                                    }
                            	}
                            }
                    }
            } catch (IOException e1) {
                    // Chapters added before the read error stay in mItem.
                    e1.printStackTrace();
            }
            return true;
    }

    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
            ArrayList<String> list = new ArrayList<String>();
            // The chapter link itself goes first, so it becomes page one. The PAGE LIST anchors up
            // to the closing table cell follow it.
            list.add(chItem.linkDir);
            getPagesList(str, list, PageUniq, PageToken1, PageToken2, PageEndToken, "", "");
            String mainImg = getPageImageFromString(str);
            // Pages are added only when an image was found. Otherwise the chapter is left without
            // pages.
            if (mainImg != null)
            {
                    for (String ablink : list)
                    {
                            // Only the first page carries the image. Each later page gets an empty
                            // string.
                            chItem.addPage(mainImg, ablink);
                            mainImg = "";
                    }
                    return true;
            } else return true;
    }

	@Override
	protected String getPageImageFromString(StringBuilder str) {
		// The src value after the pageImage class is used as written and is not resolved against
		// host.
		return getLineValueSB(str, ImageUniq, ImageToken1, ImageToken2, 0);
	} 	
}
