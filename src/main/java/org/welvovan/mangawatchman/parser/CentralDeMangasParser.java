/*
 * Scrapes a Portuguese-language manga site by matching fixed HTML and script markers line by line.
 * getMangaCompleteFromString reads a manga page for its description, rating and chapter links. It
 * adds only chapters not already known and dates them so page order is kept.
 * getChapterCompleteFromString takes the page images from a script array. Requests carry
 * browser-like headers, and ISO-8859-1 is reported as the encoding.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class CentralDeMangasParser extends ParserClass {
    public final static String TITLE = "Central de Mang\u00e1s";
    public final static String CATALOG = "assets://centraldemangas.dump";
    public final static String HOST = "http://centraldemangas.com.br";
    public final static long ID = 28688L;
    /**
     * A chapter's link is the href value after this prefix, and its title is the text between the
     * next > and </.
     */
    final static String ChapterUniq = "<a href=\"/online/";
    final static String ChapterLinkToken1 = "<a href=\"";
    final static String ChapterLinkToken2 = "\"";
    final static String ChapterTitleToken1 = ">";
    final static String ChapterTitleToken2 = "</";

    final static String MangaRatingUniq = "class=\"counter\"";
    final static String MangaRatingToken1 = "\">";
    final static String MangaRatingToken2 = "<";

    final static String PagesUniq = "var pages";
    final static String PagesToken1 = "[\"";
    final static String PagesToken2 = "\"];";
    final static String DescriptionLineBefore = "<h2>Sinopse</h2>";

    public final static String DIRECTORY_NAME = "centraldemangas";
    public final static String DIRECTORY =  ParserClass.AppDirectory + DIRECTORY_NAME + "/";

    public CentralDeMangasParser(int aImageId) {
        super(TITLE, CATALOG, DIRECTORY, HOST, "http://mangas.centraldemangas.com.br/_capas/", ID, aImageId);
    }

    @Override
    public String getPublicCatalog() {
        return "http://centraldemangas.com.br/mangas";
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
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader br, ArrayList<String> links) {
        String line;
        final long time = System.currentTimeMillis();
        final ArrayList<BaseChapterItem> chAdds = new ArrayList<BaseChapterItem>();
        try {
            while ((line = br.readLine()) != null)
            {
                mangaComleteReadLine(mItem, line, br);



                // The description is the whole next line, with <br> turned into newlines before
                // HTML decoding. Because line now holds that next line, it also goes through the
                // rating and chapter checks below.
                if (line.indexOf(DescriptionLineBefore)>=0) {
                    line = br.readLine();
                    if (line != null) {
                        mItem.setDescription(GlobalStringUtils.fromHtmlToString(line.replace("<br>", "\n")).trim());
                    }
                }
                // A non-numeric rating becomes 0.
                if (line.indexOf(MangaRatingUniq) >= 0) {
                    final String sRating = getLineValue(line, MangaRatingUniq, MangaRatingToken1, MangaRatingToken2);
                    mItem.Rating = GlobalTypeUtils.getIntDef(sRating, 0);
                }

                // The link is made absolute against the manga link, and the store directory is the
                // manga directory plus getPageName of it. A chapter is created only when
                // getChapterBy finds no match.
                if (line.contains(ChapterUniq)) {
                    final String link = GlobalLinksUtils.getAbsolutTrueUrl(mItem.MangaLink, getLineValue(line, ChapterUniq, ChapterLinkToken1, ChapterLinkToken2));
                    final String title = getLineValueAfterUniq(line, ChapterUniq, ChapterTitleToken1, ChapterTitleToken2);
                    final String uniq = getPageName(link);
                    final String dir = mItem.Directory + uniq;

                    if (mItem.getChapterBy(title, link, dir) == null) {
                        final BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
                        chItem.setTitle(title);
                        chItem.setLinkDir(link);
                        chItem.setStoreDir(dir);
                        mItem.Chapters.add(chItem);
                        chAdds.add(chItem);

                    }
                }
            }

            {
                // New chapters are dated in reverse page order, one millisecond apart. With A, B,
                // C on the page, C gets time, B gets time+1 and A gets time+2.
                int j = 0;
                for (int i = chAdds.size() - 1; i >= 0; i--, j++) {
                    final BaseChapterItem chItem = chAdds.get(i);
                    chItem.setDate(j + time); //add milliseconds

                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Read errors are only logged, and whatever was parsed is kept as success.
        return true;
    }

    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder sb) {
        // Example: ["a\/1.jpg","a\/2.jpg"]; after var pages gives a/1.jpg and a/2.jpg, once
        // escaped slashes are undone and the text is split on the quote-comma-quote separator.
        // Each becomes a page with an empty name. When there is no match, no pages are added but
        // the method still returns true.
        final String build = getLineValueSB(sb, PagesUniq, PagesToken1, PagesToken2, 0);

        if (build != null) {
            String imgs[] = build.replace("\\/", "/").replace("\",\"", "###").split("###");
            for (String s : imgs) {
                chItem.addPage(s, "");
            }
        }

        return true;
    }

    @Override
    public String getEncoding() {
        return "iso-8859-1";
    }

    /**
     * Sets a browser-like User-Agent and the site itself as Referer on each connection passed in.
     */
    @Override
    public void setCookieContent(HttpURLConnection httpConnection) {
        httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
        httpConnection.setRequestProperty("Referer", "http://centraldemangas.com.br");
    }
}
