/*
 * Fetches a web page over HTTP, decodes it as UTF-8 and hands the reader to a subclass that turns
 * the text into manga items. GetSearchMangas builds the address by putting the URL-encoded name
 * into the subclass's SearchLink and then goes through GetMangasFromLink like any other link.
 * Subclasses supply the parsing step and may override setCookieContent to add request headers. Any
 * failure comes back as null, never as an empty list.
 */
package org.welvovan.mangawatchman.parser.content;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.welvovan.common.DebugUtils;
import org.welvovan.mangawatchman.items.MangaItem;

public abstract class ParserContentClass {
    private static final String TAG = "ParserContentClass";

	public String Title="";
    public String Host="";
    protected String SearchLink="";

	public ArrayList<MangaItem> GetMangasFromLink(String _link){
		URL MangaCompleteUri;
		HttpURLConnection refresher_connection; 
		InputStream refresher_InputStream; 
		BufferedReader bufferReader;
		ArrayList<MangaItem> result=null;
		
		try {
			MangaCompleteUri = new URL(_link);
			refresher_connection = (HttpURLConnection)MangaCompleteUri.openConnection();
			// The hook must run before getResponseCode, because that call sends the request and
			// headers added afterwards would not go out.
			setCookieContent(refresher_connection);
			int httpResponse = refresher_connection.getResponseCode();
			DebugUtils.Logging(2, TAG, "refresher_connection="+MangaCompleteUri.toString());
			if (httpResponse == HttpURLConnection.HTTP_OK) {
			    refresher_InputStream = refresher_connection.getInputStream();
			    if (refresher_InputStream!=null){
			    	try{
			    		bufferReader = new BufferedReader(new InputStreamReader(refresher_InputStream, "UTF-8"));
			    		// The stream is closed in finally even if the subclass throws while
			    		// parsing, but a result it returned is kept.
			    		result=GetMangaCompleteFromString(bufferReader);
			    	}finally{
			    		refresher_InputStream.close();
			    	}			    	
			    }else{
			    	DebugUtils.Logging(0, TAG, "ERROR Input Stream is null");
			    }
			}else
				DebugUtils.Logging(0, TAG, "ERROR Response code not HTTP OK");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		// Null here means a bad URL, an I/O error, a status other than 200 or a null stream;
		// otherwise it is whatever the subclass returned.
		return result;
	}
	
	public ArrayList<MangaItem> GetSearchMangas(String name){
		// SearchLink must hold exactly one %s; the name goes in URL-encoded (UTF-8).
		String SurfNameTitle;
		try {
			SurfNameTitle=String.format(SearchLink, URLEncoder.encode(name, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch only covers the checked
			// exception.
			return null;
		}

		return GetMangasFromLink(SurfNameTitle);
	}

    protected void setCookieContent(HttpURLConnection refresher_connection) {
    }

    protected abstract ArrayList<MangaItem> GetMangaCompleteFromString(BufferedReader bufferReader);
}
