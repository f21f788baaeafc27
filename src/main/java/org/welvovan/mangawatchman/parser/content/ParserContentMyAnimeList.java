/*
 * Reads MyAnimeList pages line by line, either as a list of search results or as a single manga
 * page. The fifth line of the page decides which: the list title means search results. In list
 * mode each entry's link is fetched again through GetMangasFromLink, which calls back into
 * GetMangaCompleteFromString, so each result page is parsed as a single manga and its items are
 * merged. In single mode, marker strings fill in the title, genres, author, cover, status and
 * description, and reading stops after the synopsis.
 */
package org.welvovan.mangawatchman.parser.content;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class ParserContentMyAnimeList extends ParserContentClass{

	private static final String SEARCH_LINK = "http://myanimelist.net/manga.php?q=%s";
    private static final String TAG = "ParserContentMyAnimeList";
    static final String MangaTitleUniq="<h1><div style=\"";
	static final String MangaListUniq="<title>Manga - MyAnimeList.net</title>";
	static final String MangaStatusUniq="Status:";
	static final String MangaTypeUniq="Type:";
	/**
	 * Marks a search-result entry; its link and title are expected on the fourth line after this
	 * marker.
	 */
	static final String MangaListLineBefore="class=\"hoverinfo\"";
	static final String MangaImageLinkUniq="id=\"favOutput\"";
	static final String MangaDescriptionUniq="<h2>Synopsis</h2>";
	static final String MangaAuthorLineBefore="Authors:";
	static final String MangaGenreLineBefore="Genres:";
	/**
	 * Each genre is the text between a "\"> opening and the next "</".
	 */
	static final String MangaGenreToken1="\">";
	static final String MangaGenreToken2="</";
	static final String MangaAuthorToken1="\">";
	static final String MangaAuthorToken2="</a>";
	static final String MangaLinkToken1="<a href=\"";
	static final String MangaLinkToken2="\"";
	static final String MangaTitleToken1="</div>";
	static final String MangaTitleToken2="<";
	static final String MangaLinkTitleToken1="<strong>";
	static final String MangaLinkTitleToken2="</strong>";
	static final String MangaImageLinkToken1="<img src=\"";
	static final String MangaImageLinkToken2="\"";
	public ParserContentMyAnimeList(){
		super();
		// Setting the template here is what lets GetSearchMangas from the base class work for this
		// site.
		SearchLink=SEARCH_LINK;
	}
	
	@Override
	protected ArrayList<MangaItem> GetMangaCompleteFromString(BufferedReader bufferReader){
		ArrayList<MangaItem> result=null;
		String line;
		try{
			//Skip some lines that don't interest us
			bufferReader.readLine();
			// If the page layout shifts, the fifth line no longer holds the title and a list page
			// would be parsed as a single manga.
			bufferReader.readLine();
			bufferReader.readLine();
			bufferReader.readLine();
			//Get Title: to find if is a symple manga or a manga list
			line = bufferReader.readLine();
			// A page shorter than five lines leaves the result null.
			if (line!=null){
				if (line.indexOf(MangaListUniq)>=0){
					result=GetMangaListCompleteFromString(bufferReader);
				}else{
					result=new ArrayList<MangaItem>();
					// A single page always gives a one-element list, though that element is null
					// if reading failed partway.
					result.add(GetMangaItemCompleteFromString(bufferReader));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Items from each result that could be fetched are added in page order; entries whose link
	 * fails twice are skipped, so the list can be shorter than the number of matches.
	 */
	protected ArrayList<MangaItem> GetMangaListCompleteFromString(BufferedReader bufferReader){
		ArrayList<MangaItem> result=new ArrayList<MangaItem>();
		try{		
			String line;
			String link;
			String title = null;
			while((line=bufferReader.readLine())!=null){
				if (line.indexOf(MangaListLineBefore)>=0){
					bufferReader.readLine();
					bufferReader.readLine();
					bufferReader.readLine();//Skip some lines that don't interest us
					line = bufferReader.readLine();
					// Both values are cut from this same line, and the entry is used only when
					// both are found.
					link = ParserClass.getLineValue(line,MangaLinkToken1,MangaLinkToken1,MangaLinkToken2);
					title = ParserClass.getLineValue(line,MangaLinkTitleToken1,MangaLinkTitleToken1,MangaLinkTitleToken2);
					
					if (link!=null && title!=null){
                        // This is a blocking network fetch on the calling thread, one per search
                        // result, and it parses the fetched page recursively.
                        ArrayList<MangaItem> arr_ma =GetMangasFromLink(link);
                        if (arr_ma==null){
                            Log.e(TAG,"*** GetMangasFromLink return NULL ***");
                            // Retry once
                            arr_ma =GetMangasFromLink(link);
                        }
                        if (arr_ma!=null)
                            result.addAll(arr_ma);
                        else Log.e(TAG,"*** AGAIN! GetMangasFromLink return NULL ***");

					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// An I/O error throws away the items already gathered, not just the current one.
			result=null;
		}
		return result;
	}
	/**
	 * Fields are taken from whichever lines carry their markers; the loop ends at the synopsis or
	 * at end of input, so markers after the synopsis are never seen.
	 */
	protected MangaItem GetMangaItemCompleteFromString(BufferedReader bufferReader){
		MangaItem m_item=MangaItem.CreateMangaItem();
		String line;
		boolean is_one_shot=false;
		try{		
			while((line=bufferReader.readLine())!=null){
				
				if (line.indexOf(MangaTitleUniq)>=0){
					// Stray </span> tags are stripped from the extracted title.
					m_item.setTitle(ParserClass.getLineValue(line,MangaTitleUniq,MangaTitleToken1,MangaTitleToken2).replace("</span>", ""));
					continue;
				}
				if (line.indexOf(MangaGenreLineBefore)>=0){
					line=bufferReader.readLine();
					// Example: for <a href="/a">Action</a>, <a href="/b">Drama</a>, the first pass
					// yields "Action", the search from its "</" finds the next "\"> and yields
					// "Drama", then indexOf returns -1 and the loop ends.
					int idx=line.indexOf(MangaGenreToken1);
					while(idx>=0){
						idx+=MangaGenreToken1.length();
						int iend=line.indexOf(MangaGenreToken2,idx);
						if (iend>=0){
							String str_genre=line.substring(idx,iend);
							// The genre line can run into the Authors label, which is skipped so
							// it is not stored as a genre.
							if(!str_genre.equals(MangaAuthorLineBefore))
								ParserClass.addGenreFromString(m_item, str_genre);
							idx=line.indexOf(MangaGenreToken1, iend);
						}else break;
					}
				}
				// The line read after the genres is checked for the remaining fields too
				if(line.indexOf(MangaAuthorLineBefore)>=0){
					// The author name sits on the line after the "Authors:" label.
					line=bufferReader.readLine();//Line with author token1
					line=ParserClass.getLineValue(line,MangaAuthorToken1,MangaAuthorToken1,MangaAuthorToken2);
					m_item.setAuthor(line);					
				}else if(line.indexOf(MangaImageLinkUniq)>=0){
					line=ParserClass.getLineValue(line,MangaImageLinkUniq,MangaImageLinkToken1,MangaImageLinkToken2);
					// A failed extraction leaves any earlier ImageLink unchanged.
					if (line!=null)m_item.ImageLink=line;
				}else if(line.indexOf(MangaTypeUniq)>=0){
					// The Type line must come before the Status line, because is_one_shot is only
					// read when Status is parsed.
					is_one_shot=line.contains("One Shot");
				}else if(m_item.Status==0 && line.indexOf(MangaStatusUniq)>=0){
					if (is_one_shot)
						m_item.Status=3;
					else{
						m_item.Status=(line.contains("Publishing"))?1:2;//2 finish
					}						
				}else if(line.indexOf(MangaDescriptionUniq)>=0){
					line = line.substring(line.indexOf("</h2>")) ;//Drop content before the closing </h2>
					String full_content = "";
					// Lines are joined without separators; only the <br /> tags become line breaks
					// below.
					while(line!=null && !line.contains("</td>")){
						//Read text until the closing </td>
						full_content = full_content + line;
						line = bufferReader.readLine();				
					}
					// Text on the closing line before </td> is kept; at end of input only the text
					// gathered so far is stored.
					if (line!=null) full_content = full_content + line.replace("</td>", "");
					m_item.setDescription(full_content.replace("<br />", "\n"));
					// The caller closes the stream, so stopping here leaves the rest of the page
					// unread.
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A null item is still added to the one-element list by the caller.
			m_item=null;
		}
		return m_item;
	}
}
