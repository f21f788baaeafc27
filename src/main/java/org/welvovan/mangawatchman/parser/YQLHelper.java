/*
 * Loads manga and chapter pages through the Yahoo YQL public endpoint, with a select over the html
 * table for the page URL and xpath "*", and hands the response to the given parser.
 * getMangaComplete streams the response into parser.getMangaComplete, while getChapterComplete
 * first collects it into one string for getChapterCompleteFromString. Both return false when the
 * query cannot be encoded or no stream comes back.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class YQLHelper {
    final static String BASE_LINK ="http://query.yahooapis.com/v1/public/yql?";
    public static boolean getMangaComplete(ParserClass parser,BaseMangaItem manga) {
        String request;

        try {
            // The whole query, with the page URL inside double quotes, is URL-encoded as UTF-8 and
            // appended as the q parameter.
            request = "http://query.yahooapis.com/v1/public/yql?q=" +
                    URLEncoder.encode(String.format("select * from html where url=\"%s\" and xpath=\"*\";",manga.MangaLink),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        InputStream in = GlobalLinksUtils.getStreamFromUri(request,null);
        boolean result=false;
        if (in!=null) {
            BufferedReader reader;
            try {
                // Decoded with the platform default charset, unlike the chapter path, which uses
                // parser.getEncoding().
                reader = new BufferedReader(new InputStreamReader(in));
                    result = parser.getMangaComplete(manga, null,reader);
            }finally {
                GlobalFilesUtils.closeQuietly(in);
            }
        }
        return result;
    }

    public static boolean getChapterComplete(ParserClass parser,BaseChapterItem chapter) {
        boolean result = false;
        // The shared timestamp is set before the request, so it is updated even when the fetch
        // fails.
        ParserClass.LastGetChapterComplete=System.currentTimeMillis();
        // Old pages are removed first, so a failed fetch leaves the chapter with no pages.
        chapter.clearPages();
        String request;
        try {
            request = "http://query.yahooapis.com/v1/public/yql?q=" +
                    URLEncoder.encode(String.format("select * from html where url=\"%s\" and xpath=\"*\";",chapter.linkDir),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }

        InputStream in = GlobalLinksUtils.getStreamFromUri(request,null);
        if (in!=null){
            String str;
            StringBuilder result_str=new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in,parser.getEncoding()));
                while ((str = reader.readLine()) != null) {
                    // Lines are joined without separators, so the parser sees the whole body as
                    // one line.
                    result_str.append(str);
                }
                result=parser.getChapterCompleteFromString(chapter,result_str);
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                GlobalFilesUtils.closeQuietly(in);
            }
        }
        return result;
    }

}
