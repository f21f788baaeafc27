/*
 * Looks up a title with the Wikipedia opensearch API and turns a chosen result title into an
 * article URL.
 */
package org.welvovan.common.helpers;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.welvovan.common.GlobalLinksUtils;

public class WikiHelper {
    static final String WIKI_SEARCH_API = "http://en.wikipedia.org/w/api.php?action=opensearch&format=json&search=%s";

    /**
     * Returns null when nothing is fetched, an empty string when no title fits, and otherwise a
     * URL with spaces turned into underscores. Element 1 of the reply holds the matching titles;
     * its JSON text is parsed again. All titles are checked for "(manga)" before any
     * case-insensitive exact match, so a tagged title wins even when listed later.
     */
    public static String getWikiUrl(String wiki) throws JSONException, UnsupportedEncodingException {
        String json = GlobalLinksUtils.getStringFromUri(String.format(WIKI_SEARCH_API, URLEncoder.encode(wiki.trim(), "utf-8")));
        Log.i("WikiHelper", "wiki: " + wiki);
        Log.i("WikiHelper", "json: " + json);
        if(json==null) return null;
        JSONArray jsonArray = new JSONArray(json);
        String str = jsonArray.getString(1);
        if(str.equals("[]")) return "";
        JSONArray titles = new JSONArray(str);
        if(titles.length()==0) return "";
        // prefer a title marked as manga, then an exact match
        for(int i=0; i<titles.length(); i++){
            str = titles.getString(i);
            if(str.contains("(manga)")) return "http://en.wikipedia.org/wiki/" + str.replace(' ', '_');
        }
        for(int i=0; i<titles.length(); i++){
            str = titles.getString(i);
            if(str.equalsIgnoreCase(wiki)) return "http://en.wikipedia.org/wiki/" + str.replace(' ', '_');
        }
        return "";
    }
}
