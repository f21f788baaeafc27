/*
 * Scrapes a Portuguese manga site in two passes. First the manga page gives the description and
 * the link to a separate chapter page. Then afterMangaComplete fetches that page and builds
 * chapter items from the options of its chapter select box. The link passes between the two steps
 * through the MangaChaptersLink field, so both calls must run in that order on the same instance.
 * Chapter pages are parsed from a script array of image URLs, and every request sends a fixed
 * desktop browser User-Agent.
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
import java.util.Collections;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class PunchMangasParser  extends ParserClass {
	

	public static final String TITLE="MangaReader.com.br (PUNCH! Mangás)";
	public static final String TAG="PunchMangasParser";
	public static final String DIRECTORY_NAME="punchmangas";
		
	public static final String DIRECTORY=ParserClass.AppDirectory+DIRECTORY_NAME+"/";
	public static final long ID=20736;

	public static final String HOST="http://mangareader.com.br/";
	public static final String CATALOG="assets://punchmangas.dump";

    @Override
    public String getPublicCatalog() { return "http://mangareader.com.br/lista-de-mangas/"; }

    @Override
	public String getLanguage() { return "POR"; }

	private static final String DescriptionUniq="<div id=\"resumo\">";
	private static final String ChaptersUniq="id=\"listagemCaps\"";
	

	private static final String ChaptersLinkLineBefore="<select name=\"chapter\"";
	private static final String ChaptersLinkToken1="value=\"";
	private static final String ChaptersLinkToken2="\"";
	private static final String ChepterLinkToken1="<a href=\"";
	private static final String ChaptersTitleToken1=">";
	private static final String ChaptersTitleToken2="</option>";

	/**
	 * Link to the chapter list page found on the manga page; it is null when no chapter marker was
	 * found, and it is reset to null once afterMangaComplete has used it.
	 */
	private String MangaChaptersLink=null;
	
	public PunchMangasParser(int image_id) {
		// HOST plus "capas/" is passed as the fifth base-class argument, and rating sort is turned
		// off for this source.
		super(TITLE,CATALOG,DIRECTORY,HOST,HOST+"capas/", ID, image_id);
		useRatingSort=false;
	}

    @Override
    public String getDirectoryName() { return DIRECTORY_NAME; }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		String str;
		try {
			while ((str=reader.readLine())!=null)
			{
				// Each line goes to mangaComleteReadLine before the site-specific checks below.
				mangaComleteReadLine(mItem, str, reader);
				
				if (str.contains(DescriptionUniq))
				{
					StringBuilder str_desc=new StringBuilder();
					// Collects every line after the description marker up to and including the
					// first one that contains "</div>", so that closing line is part of the text.
					do
					{
						str=reader.readLine();
						str_desc.append(str+"\n");
					} while (str!=null && !str.contains("</div>"));
					
					// Only "<br />" tags are removed; other markup stays, and the result is
					// trimmed.
					mItem.setDescription(str_desc.toString().replace("<br />", "").trim());
				}
				
				// str can be null here when the description loop reached the end of the stream,
				// hence the check.
				if (str!=null && str.indexOf(ChaptersUniq)>=0) //можно начитывать главы
				{
					// The five lines after the chapters marker are skipped; the link is expected
					// on the sixth.
					reader.readLine();
					reader.readLine();
					reader.readLine();
					reader.readLine();
					reader.readLine();
					// Pulls the value between '<a href="' and the next quote; reading stops here,
					// so the rest of the page is never read.
					MangaChaptersLink=getLineValue(reader.readLine(), ChepterLinkToken1, ChepterLinkToken1, ChaptersLinkToken2);
					break;
				}
				
			}
		} catch (IOException e) {
			e.printStackTrace();
			// False only on a read error; a page with no chapters marker still returns true, with
			// MangaChaptersLink left unset.
			return false;
		}
		return true;
	}

    @Override
    protected void afterMangaComplete(BaseMangaItem mItem) {
        if (MangaChaptersLink!=null) {
            GetMangaChaptersComplete(mItem,MangaChaptersLink);
            // Cleared so that a later manga whose page has no chapter marker cannot reuse this
            // link.
            MangaChaptersLink=null;
        }
    }

	/**
	 * Encodes the link, sends the User-Agent, and parses the body as UTF-8 only on HTTP 200; a bad
	 * URL, a non-200 response, a null stream or an IO error all give false.
	 */
	public boolean GetMangaChaptersComplete(BaseMangaItem mItem, String link) {
		boolean result=false;
		try {
			URL url = new URL(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol,link));
			HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
			setCookieContent(httpConnection);
			if ( httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK )
			{

                platformWrap.log(0, TAG,"ERROR Response code not HTTP OK");
			}
			else
			{
				InputStream in = getInputEncoding(httpConnection);
				if (in==null) {
                    platformWrap.log(0,TAG,"ERROR Input Stream is null");
				}
				else{
					try{
						result=GetMangaChaptersCompleteFromString(mItem, new BufferedReader(new InputStreamReader(in,"UTF-8")));
					} finally{
						in.close();
					}
				}
    	    }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException  e) {
			e.printStackTrace();
		}
		
		return result;
	}


	protected boolean GetMangaChaptersCompleteFromString(BaseMangaItem mItem, BufferedReader reader)
	{
		String str;
		
		// Start time is the base for the dates given to new chapters below.
		long StartTime=System.currentTimeMillis();
		ArrayList<BaseChapterItem> ch_adds=new ArrayList<BaseChapterItem>();
		try {
			while ((str=reader.readLine())!=null)
			{
				// Lines are skipped until the chapter select box opens.
				if (str.indexOf(ChaptersLinkLineBefore)<0)
				{
					continue;
				}
				
				// Each line after the select tag is read as one option: the link comes from
				// value="…" and the title from between ">" and "</option>".
				do
				{
					str=reader.readLine();
					if (str==null)
					{
						break;
					}
					String ch_link=getLineValue(str, ChaptersLinkToken1, ChaptersLinkToken1, ChaptersLinkToken2);
					String ch_title=null;
					if (ch_link!=null)
					{
						String ch_dir=(mItem.Directory+getPageName(ch_link)+"/");
						ch_title=getLineValue(str, ChaptersTitleToken1, ChaptersTitleToken1, ChaptersTitleToken2);
						// A chapter already known to the manga through getChapterBy is skipped, so
						// parsing again adds only new chapters.
						if (ch_title!=null && mItem.getChapterBy(ch_title,ch_link,ch_dir)==null)
						{
							BaseChapterItem ch_item=BaseChapterItem.CreateChapterItem();
							ch_item.setTitle(ch_title);
                            ch_item.setLinkDir(ch_link);
							ch_item.setStoreDir(ch_dir);
							ch_adds.add(ch_item);
							// New chapters also go into ch_adds, which holds only this run's
							// additions for dating.
							mItem.Chapters.add(ch_item);
						}
					}
					// Lines with a title keep the loop going even if they also hold the closing
					// select tag; a stream that ends inside the select ends the loop above.
					if (ch_title==null && str.contains("</select>"))
					{
						break;
					}
				} while (true);
				// Only the first chapter select box on the page is read.
				break;
			}
			
			int i=0;
			
			// Dates are given in reverse page order: for new chapters A, B, C in page order, C
			// gets StartTime, B gets StartTime+1 and A gets StartTime+2, so the first option gets
			// the newest date.
			for (int c=ch_adds.size()-1;c>=0;c--)
			{
				BaseChapterItem ch_item=ch_adds.get(c);
				ch_item.setDate(i+StartTime);
				i++;
			}
			
			// The reader is closed here on success; the caller also closes the stream in its
			// finally block.
			reader.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
		ArrayList<String> pages=new ArrayList<String>();
		// Takes the text between "Array(" and ");", drops the double quotes and splits it on
		// commas, so each part is one page URL.
		String value=getLineValueSB(str, "Array(", "Array(", ");",0);
		if (value!=null) {
			Collections.addAll(pages,value.replace("\"", "").split(","));
			String dir=GlobalLinksUtils.getDirName(chItem.linkDir);
			int i=1;
			for (String p:pages) {
				// Blank parts are skipped and do not take a number: for parts "a", "" and "b" the
				// pages are #1 and #2.
				if (p.trim().length()!=0) {
					// Each page's second value is the directory of the chapter link plus "#" and
					// the page index.
					chItem.addPage(p, dir+"#"+i);
					i++;
				}
			}
			return true;
		}
		// False when the page has no "Array(" list.
		return false;
	}
	
	
	@Override
	public void setCookieContent(HttpURLConnection httpConnection) {
		// Only the User-Agent header is set; no cookie is sent.
		httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");		
	}
	
}
