/*
 * Reads a Portuguese manga source through JSON endpoints rather than HTML. The series URL is the
 * chapter-list endpoint with the manga's uniq appended. Its JSON gives the description and one
 * entry per chapter, whose first release id becomes the chapter link and store directory. A
 * chapter is fetched from the page-list endpoint, and setCookieContentForChapter posts the query
 * part of the chapter link as the body. The page JSON gives a base path plus one path per page.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class MangasProjectParser extends ParserClass {
	public static final String TITLE						= "Mangas Project";
	/**
	 * Endpoints for the series list, the chapters of one series and the pages of one release.
	 */
	public static final String ApiMangasLink				= "http://mangas.aliancaproject.com//includes/getSeriesList.php";
	public static final String ApiChaptersLink				= "http://mangas.aliancaproject.com/includes/getChaptersList.php?series=";
	public static final String ApiPagesLink					= "http://mangas.aliancaproject.com/leitor/listPages.php?rel=";
	public static final String CATALOG          			= "assets://mangasproject.dump";
	public static final String DIRECTORY_NAME 				= "mangasproject";
	public static final String DIRECTORY           			= AppDirectory+DIRECTORY_NAME+"/";
	public static final String HOST                			= "http://mangas.xpg.uol.com.br/";
	public static final long   ID                  			= 20816L;

    static final String CoverUniq = "<img src=\"/images/icons/";
	static final String CoverToken1	  = "<img src=\"";
	static final String CoverToken2	  = "\"";
	
	static final String SummaryLineBefore = "<div class=\"text\">";
	static final String SummaryToken1  = SummaryLineBefore;
	static final String SummaryToken2  = SummaryLineBefore;

	static final SimpleDateFormat sdf = new SimpleDateFormat("dd/mm/yyyy");
	
	public MangasProjectParser(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://mangas.aliancaproject.com/images/icons/", ID, image_id);
		useRatingSort = false;
	}
	
	@Override
	public String getPublicCatalog() {
		return "http://mangas.aliancaproject.com/Mangas/";
	}
	
	@Override
	public String getLanguage() {
		return "POR";
	}
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}
	
	@Override
	protected URL getMangaURL(BaseMangaItem manga) throws MalformedURLException {
		// The manga's uniq is used as the series parameter, for example uniq 42 gives
		// ...getChaptersList.php?series=42.
		return new URL(ApiChaptersLink+manga.Uniq);
	}
	
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		long time = System.currentTimeMillis();
		
		JSONParser parser = new JSONParser();

		try {
			// The whole response is parsed as one JSON document, and a null result counts as
			// failure.
			Object jobj = parser.parse(reader);
			if (jobj == null) return false;
			
			JSONObject obj = (JSONObject)jobj;
			// Expected shape: "info" holds "seriesDesc", and key "1" holds the chapter array.
			JSONObject infoObj = (JSONObject)obj.get("info");
			mItem.Description = infoObj.get("seriesDesc").toString();
			
			JSONArray arr = (JSONArray)obj.get("1");
			for(int i = 0; i< arr.size(); i++) {
				JSONObject chapterObj = (JSONObject)arr.get(i);
				JSONObject releasesObj = (JSONObject)chapterObj.get("releases");
				// Only the first release, key "0", is used, and its id names both the reader link
				// and the store directory.
				JSONObject releaseObj = (JSONObject)releasesObj.get("0");
				String uniq =	releaseObj.get("releaseId").toString();
				BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();

				// title is built from volume, chapter number and chapter name
				String name = chapterObj.get("chapName").toString();
				String num = chapterObj.get("chapValue").toString();
				String volume = chapterObj.get("volumeName").toString();
				StringBuilder str = new StringBuilder(volume);
				// Spaces are added only between non-empty parts: volume "Vol 2", number "15" and
				// empty name give "Vol 2 15". Empty volume, "15" and "Start" give "15 Start".
				if ((str.length()>0)&&(num.length()>0)) str.append(" ");
				str.append(num);
				if ((str.length()>0)&&(name.length()>0)) str.append(" ");
				str.append(name);
				
				chItem.title = str.toString();
				chItem.setLinkDir("http://mangas.aliancaproject.com/reader/?rel="+uniq);
                chItem.setStoreDir(mItem.Directory+uniq+"/");
                // Dates fall in array order, so the first chapter in the JSON is the newest.
                chItem.setDate(time--);
                mItem.Chapters.add(chItem);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    // IO and parse errors return false. Chapters already added to mItem stay there.
	    return false;
	}
	@Override
	protected URL getChapterURL(BaseChapterItem chapter) throws MalformedURLException {
		// The URL carries no release value. The release id reaches the server in the POST body
		// that setCookieContentForChapter writes.
		return new URL(ApiPagesLink);
	}
	
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
		JSONParser parser = new JSONParser();
		
		try {
			JSONObject obj = (JSONObject) parser.parse(str.toString());
			if (obj == null) return false;
			// Base path put in front of every page path.
			String path = obj.get("path").toString();
			JSONObject pagesObj = (JSONObject)obj.get("pages");
			
			String temp = pagesObj.get("length").toString();
			
			// Pages are keyed "0" to length-1. With length "3", keys 0, 1 and 2 are read. A
			// non-numeric length gives 0, and so no pages.
			int length = GlobalTypeUtils.getIntDef(temp, 0);
			for(int i=0; i<length; i++) {
				JSONObject chapterObj = (JSONObject)pagesObj.get(String.valueOf(i));
				Object pathObj = chapterObj.get("path");
				// Page entries without a "path" are skipped.
				if (pathObj != null) {
					String page = pathObj.toString();
					chItem.addPage(path+page, "");
				}
			}
			return true;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}
	@Override
	public void setCookieContentForChapter(HttpURLConnection httpConnection, BaseChapterItem chapter) {
        // the query of the chapter link is sent as the POST body
        String urlParameters = chapter.linkDir.substring(chapter.linkDir.indexOf('?')+1);
		  try {
			    httpConnection.setRequestMethod("POST");
			    httpConnection.setRequestProperty("charset", "utf-8");
			    // Content-Length is the byte count of the body string.
			    httpConnection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
			    httpConnection.setDoOutput(true);
		        
		        // Opening the output stream connects the request. Errors are only printed, so the
		        // caller still reads the response.
		        DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
				wr.writeBytes(urlParameters);
		        wr.flush();
		        wr.close();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
	}
}
