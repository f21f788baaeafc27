/*
 * Parses one manga site's HTML as a ParserClass subclass: it reads a manga page line by line to
 * fill in the description and the chapter list, and reads a chapter page to list its page links
 * and the first page's image. getMangaCompleteFromString sends each outer-loop line to the shared
 * mangaComleteReadLine. It accepts chapter links only once a flag shows the chapter list block has
 * begun. After reading, it dates only the chapters it created. getChapterCompleteFromString pairs
 * getPagesList with this class's getPageImageFromString over the same buffered page.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMangaHere extends ParserClass
{
    public static final long ID = 3 * 4096;

    public static final String TITLE = "MangaHere.com";
    public static final String DIRECTORY_NAME = "mangahere";

    public static final String CATALOG = "assets://"+DIRECTORY_NAME+".dump";
    public static final String HOST = "http://www.mangahere.com";
    public static final String DIRECTORY = ParserClass.AppDirectory+DIRECTORY_NAME+"/";


    /**
     * A chapter line is found by this end of an attribute followed by the site's manga URL prefix.
     */
    private static final String ChapterLineUniq = "\" href=\"http://www.mangahere.com/manga/";
    private static final String ChapterLinkToken1 = "href=\"";
    private static final String ChapterLinkToken2 = "\"";

    private static final String MangaDescriptionUniq = "<p id=\"show\"";

    private static final String PagesUniq = "change_page(this)";
    private static final String PagesToken1 = "<option value=\"";
    private static final String PagesToken2 = "\"";
    private static final String PagesEndToken = "</select>";

    private static final String ImageUniq = "id=\"viewer\"";
    private static final String ImageToken1 = "<img src=\"";
    private static final String ImageToken2 = "\"";

    public ParserMangaHere(int iconId) {
        // The last argument to super is this site's default source directory for stored files.
        super(TITLE, CATALOG, DIRECTORY, HOST, "http://s.mangahere.com/store/manga", ID, iconId);
    }

    @Override
    public String getPublicCatalog() {
        return "http://www.mangahere.com/directory/";
    }

    @Override
    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }

    @Override
    public String getLanguage() {
        return "EN";
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
        long date = System.currentTimeMillis();
        String line;
        int pos;
        ArrayList<BaseChapterItem> ch_adds = new ArrayList<>();

        // Once the detail_list div is seen the flag stays true, so links matching ChapterLineUniq
        // before it are ignored.
        boolean blockChapters = false;

        try {
            while ((line = reader.readLine()) != null) {
                mangaComleteReadLine(mItem, line, reader);
                pos = line.indexOf(MangaDescriptionUniq);
                if (pos>=0) {
                    // Each line is turned from HTML to text before it is appended; the loop also
                    // checks the first line, so a description that ends on one line reads nothing
                    // more.
                    StringBuilder str = new StringBuilder(GlobalStringUtils.fromHtmlToString(line));
                    // Reading stops at the first line holding "<a" or "</p>", and that line's text
                    // is included.
                    while ((pos=line.indexOf("<a"))<0 && line.indexOf("</p>")<0) {
                        line = reader.readLine();
                        str.append(GlobalStringUtils.fromHtmlToString(line));
                    }
                    // Unlike the other parsers shown, there is no continue here, so the last line
                    // read is still tested for the chapter block below.
                    mItem.setDescription(str.toString().trim());
                }
                if (!blockChapters && line.contains("<div class=\"detail_list\">")) {
                    blockChapters = true;
                }
                if (blockChapters && line.contains(ChapterLineUniq)) {
                    //<a rel="nofollow" class="color_0077" href="http://www.mangahere.com/manga/optic_class/v02/c008/" title="Read Optic Class 8">8</a>
                    String sLink = getLineValue(line, ChapterLineUniq, ChapterLinkToken1, ChapterLinkToken2);
                    sLink = getAbsolutLink(sLink, host);

                    // The title is on the following line, and reading it here means that line
                    // never reaches mangaComleteReadLine; for example "8</a>" becomes "8".
                    line = reader.readLine();
                    String sTitle = line.replace("</a>", "").trim();

                    // The store directory is the manga directory plus getPageName of the chapter
                    // link.
                    String sDir = mItem.Directory + getPageName(sLink);

                    // Chapters already known are left unchanged; only new ones are added and
                    // dated.
                    BaseChapterItem ch = mItem.getChapterBy(sTitle, sLink, sDir);
                    if (ch==null) {
                        BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
                        chItem.setTitle(sTitle);
                        chItem.setLinkDir(sLink);
                        chItem.setStoreDir(sDir);
                        mItem.Chapters.add(chItem);
                        ch_adds.add(chItem);
                    }
                }
            }
            int j = 0;
            // Reverse walk: the last new chapter gets date+0 and earlier ones get larger offsets,
            // so page order maps to descending times.
            for (int i = ch_adds.size()-1;i>=0;i--) {
                BaseChapterItem chItem = ch_adds.get(i);
                chItem.setDate(j+date);
                j++;
            }

        } catch (IOException e) {
            // A read failure is only printed; the method still returns true with whatever chapters
            // were parsed.
            e.printStackTrace();
        }

        return true;
    }

    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
        ArrayList<String> pages = new ArrayList<>();
        // An empty base directory and suffix mean the option values are taken as they appear.
        getPagesList(str, pages, PagesUniq,
                PagesToken1, PagesToken2, PagesEndToken, "", "");

        String main_img = getPageImageFromString(str);
        if (main_img!=null) {
            for (String page : pages) {
                // The first page gets the image from this HTML and later pages get an empty
                // string.
                chItem.addPage(main_img, page);
                main_img = "";
            }
            return true;
        }
        return true;
    }

    @Override
    protected String getPageImageFromString(StringBuilder str) {
        return getLineValueSB(str, ImageUniq, ImageToken1, ImageToken2, 0);
    }

    @Override
    public MangaTestTemplate getTestTemplate() {
        // An anonymous subclass whose initializer sets the values test code expects for one known
        // title on this site.
        return new MangaTestTemplate() {
            {
                title = "NARUTO";
                author = "Kishimoto Masashi";
                mangaLink = "http://www.mangahere.com/manga/naruto/";
                genres = true;
                summary = true;
                cover = "http://m.mhcdn.net/store/manga/8/cover.jpg?v=1369878946";
                rating = 1;
                status = 1;
                readRightToLeft = true;

                minChapters = 630;
            }
        };
    }


}
