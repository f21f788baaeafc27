/*
 * Reads chapter lists from an Indonesian manga site. Each line first goes to the shared hook. Once
 * a line holds the ad-script marker, that line and the ones after it are scanned for anchors until
 * a line containing </div> is reached. New chapters are stored with a directory taken from the
 * link, and are dated at the end in reverse order of discovery.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class MangakuParser extends ParserClass {
	public static final String TITLE                 	= "MANGAKU.WEB.ID";
	public static final String CATALOG          		= "assets://mangaku-web-id.dump";
	public static final String DIRECTORY_NAME 			= "mangaku-web-id";
	public static final String DIRECTORY           		= AppDirectory+DIRECTORY_NAME+"/";
	public static final String HOST                		= "http://mangaku.web.id";
	public static final long ID                  		= 29440L;

	static final String TitleUniq  = "<title>";

	static final String CoverUniq = "<img border=\"0\" height=\"220\"";

	static final String StatusUniq = "<b>Episodes</b>";

	static final String AuthorUniq = "Author(s):";
	static final String AuthorToken1 = "</b>";
	static final String AuthorToken2 = "<br />";
	static final String GenresUniq = "<b>Genre</b>";
	static final String ReadDirUniq = "<b>Type </b>";

	/**
	 * Lets a caller supply other site constants while keeping this chapter parsing.
	 */
	public MangakuParser(String title, String catalog, String directory,
			String host, String coverHost, Long parse_id, int image_id) {
		super(title, catalog, directory, host, coverHost, parse_id, image_id);
	}
	
    /**
     * The chapter list begins on the line that holds this script URL.
     */
    final String ChaptersLineBefore = "http://cdn.innity.net/network.js";
	public MangakuParser(int image_id) {
		// HOST is given as both the site host and the cover host.
		super(TITLE, CATALOG, DIRECTORY, HOST, HOST, ID, image_id);
	}
	
	@Override
	public String getLanguage() {
		return "IN";
	}
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
	    ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
	    
		long time = System.currentTimeMillis();

		try {
			String line;
			while ((line = reader.readLine()) != null) {
				mangaComleteReadLine(mItem, line, reader);
	    		if (line.contains(ChaptersLineBefore)) {
	    			// chapter links follow the marker line until the closing div
	    			do {
	    				// The marker line itself is checked first. The line holding </div> ends
	    				// the loop unchecked, and lines read here never reach the hook.
	    				String link = getLineValue(line, "<a href=\"", "<a href=\"", "\"");
	    	    		// Anchors whose href is only "#" are skipped.
	    	    		if ((link != null) && !"#".equals(link)) {
		    	    		String title = getLineValueAfterUniq(line, "<a href=\"", ">", "</a>");
				            // The store directory is the manga directory plus a path level taken
				            // from the link's directory, ending in a slash.
				            String dir = GlobalLinksUtils.addPathSlash(mItem.Directory + GlobalLinksUtils.getPathDeepBy(GlobalLinksUtils.getDirName(link), 1));

		    	    		if ((link != null) && (title != null)) {
					    		if (mItem.getChapterBy(title, link, dir) == null) {
						            BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
						            chItem.setTitle(title);
						            chItem.setLinkDir(link);
						            chItem.setStoreDir(dir);
						            mItem.Chapters.add(chItem);
							        ch_adds.add(chItem);
						    	}
	    	    			}
	    	    		}
			            line = reader.readLine();
	    			} while (!line.contains("</div>"));
	    		}	
	        }
			
			int j = 0;
		    // The last chapter added gets time and each earlier one one more, so the first chapter
		    // listed is dated newest.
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
}
