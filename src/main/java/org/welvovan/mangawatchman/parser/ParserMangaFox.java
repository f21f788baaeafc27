/*
 * Parses one manga site's HTML as a ParserClass subclass: it reads a manga page line by line to
 * fill in the description, a status flag and the chapter list, and reads a chapter page to list
 * its page links and the first page's image. getMangaCompleteFromString hands every outer-loop
 * line to the shared mangaComleteReadLine before its own checks. It carries the latest volume
 * label across lines as state, and it stamps newly found chapters with times only after the whole
 * page is read. getChapterCompleteFromString combines getPagesList with this class's
 * getPageImageFromString, and both read the same buffered page.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMangaFox extends ParserClass
{
    private static final String TAG = "ParserMangaFox";

    public static final long ID = 2048;

    public static final String TITLE = "MangaFox.me";
    public static final String DIRECTORY_NAME = "mangafox";

    public static final String CATALOG = "assets://"+DIRECTORY_NAME+".dump";
    public static final String DIRECTORY = ParserClass.AppDirectory+DIRECTORY_NAME+"/";

    /**
     * Marks the start of the description; its text runs up to the next "</p>", which may be
     * several lines later.
     */
    private static final String MangaDescriptionUniq = "<p class=\"summary\">";

    /**
     * Any line containing this attribute is treated as a chapter link line.
     */
    private static final String ChapterLinkUniq = "class=\"tips\"";
    private static final String ChapterLinkToken1 = "<a href=\"";
    private static final String ChapterLinkToken2 = "\"";

    /**
     * Start of the page selector; the option values between it and "</select>" are the chapter's
     * page links.
     */
    private static final String ChapterImagesLineBefore = "select onchange=\"change_page(this)\"";
    private static final String ChapterImagesLinkToken1 = "<option value=\"";
    private static final String ChapterImagesLinkToken2 = "\"";

    private static final String ChapterImageToken1 = "<img src=\"";
    private static final String ChapterImageToken2 = "\"";

    public static final String HOST = "http://mangafox.me/";

    public ParserMangaFox(int iconId) {
        super(TITLE, CATALOG, DIRECTORY, HOST, "http://l.mfcdn.net/store/manga/", ID, iconId);
        hostDump = "http://"+DIRECTORY_NAME+".me/manga";
    }

    @Override
    public String getPublicCatalog() {
        return "http://www.mangafox.me/directory/";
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
        // One timestamp for the whole parse; new chapters get this value plus a small offset so
        // their order is kept.
        long date = System.currentTimeMillis();
        String line;
        int pos;
        // Carried across lines: every chapter line after a volume header picks up that label until
        // the next header replaces it.
        String volume="";
        // Holds only chapters created in this call, so only they get new dates at the end.
        ArrayList<BaseChapterItem> ch_adds = new ArrayList<>();
        try {
            while ((line = reader.readLine()) != null) {
                mangaComleteReadLine(mItem, line, reader);
                if (line.contains("has been licensed, it is not available in Manga Fox")) {
                    mItem.Status = 4;
                }
                pos = line.indexOf(MangaDescriptionUniq);
                if (pos>=0) {
                    String value = line.substring(pos+MangaDescriptionUniq.length());
                    // Keeps reading until a line holding "</p>"; if the first line already has it,
                    // nothing more is read, and at end of stream the text gathered so far is kept.
                    while (line != null && !line.contains("</p>")) {
                        line = reader.readLine();
                        if (line!=null)
                            value += line.trim();
                    }
                    // For example "Text<br />more</p>" becomes "Text\nmore".
                    value = value.replace("<p>", "").replace("</p>", "").replace("<br />", "\n");
                    mItem.setDescription(value);
                    // Skips the volume and chapter checks for this line, which is now the last
                    // description line.
                    continue;
                } else if (line.contains("class=\"volume\"")) {
                    // The label is the text between ">" and "<" after the volume class; null
                    // becomes "" so the title suffix below is skipped.
                    volume = getLineValueAfterUniq(line, "class=\"volume\"", ">", "<");
                    if (volume==null)
                        volume = "";
                }
                if (line.indexOf(ChapterLinkUniq)>=0) {
                    String sLink = getLineValue(line, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2);
                    if (sLink == null) continue;
                    sLink = getAbsolutLink(sLink, host);
                    String sTitle = getLineValue(line, "\">", "\">", "</a>");
                    if (sTitle == null) continue;
                    String sDir = GlobalLinksUtils.delPathSlash(mItem.Directory);
                    // For example, title "Ch 5" with volume "Vol 02" becomes "Ch 5 Vol 02".
                    if (!volume.equals("")) {
                        sTitle += " "+volume;
                    }
                    // The store directory is the manga directory without its trailing slash, plus
                    // the part of the link's directory that getPathDeepBy returns for depth 2.
                    sDir+= GlobalLinksUtils.getPathDeepBy(GlobalLinksUtils.getDirName(sLink), 2);

                    // A chapter already known through getChapterBy gets its title and link
                    // refreshed but keeps its store directory and date.
                    BaseChapterItem ch = mItem.getChapterBy(sTitle, sLink, sDir);
                    if (ch==null) {
                        BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
                        chItem.setTitle(sTitle);
                        chItem.setLinkDir(sLink);
                        chItem.setStoreDir(sDir);
                        mItem.Chapters.add(chItem);
                        ch_adds.add(chItem);
                    } else {
                        ch.setTitle(sTitle);
                        ch.setLinkDir(sLink);
                    }
                }
            }
            int j = 0;
            // Walks the new chapters backwards, so with A, B, C added in page order, C gets
            // date+0, B gets date+1 and A gets date+2.
            for (int i = ch_adds.size()-1;i>=0;i--) {
                BaseChapterItem ch_item = ch_adds.get(i);
                ch_item.setDate(j+date);
                j++;
            }
        } catch (IOException e) {
            // Chapters added before the read failure stay in mItem.Chapters but receive no date
            // from the loop above.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
        ArrayList<String> pages = new ArrayList<>();
        // The chapter link's directory is the base for relative page links, and ".html" is the
        // suffix passed to getPagesList.
        String main_dir = GlobalLinksUtils.getDirName(chItem.linkDir);

        getPagesList(str, pages, ChapterImagesLineBefore,
                ChapterImagesLinkToken1, ChapterImagesLinkToken2, "</select>", main_dir, ".html");

        // Image of the page whose HTML is in str.
        String main_img = getPageImageFromString(str);
        platformWrap.log(2, TAG, "main_img: "+main_img);
        if (main_img!=null) {
            for (String page : pages) {
                // Links ending in "/0.html" are not added as pages.
                if (page.endsWith("/0.html"))
                    continue;
                // Only the first added page carries the image found here; main_img is then
                // cleared, so every later page is added with an empty string.
                chItem.addPage(main_img, page);
                main_img = "";
            }
            return true;
        }
        // Also returns true when no image is found, in which case no pages are added.
        return true;
    }

    @Override
    protected String getPageImageFromString(StringBuilder str) {
        // Takes the first img src after the viewer div, searching from offset 0.
        String s = getLineValueSB(str, "<div id=\"viewer\">", ChapterImageToken1, ChapterImageToken2, 0);
        return s;
    }

    @Override
    public MangaTestTemplate getTestTemplate() {
        // An anonymous subclass whose initializer block sets the values test code expects for one
        // known title, with minChapters as a lower bound on the chapter count.
        MangaTestTemplate temp = new MangaTestTemplate() {
            {
                title = "Fairy Tail";
                author = "Mashima Hiro";
                mangaLink = "http://mangafox.me/manga/fairy_tail/";
                genres = true;
                summary = true;
                cover = "http://l.mfcdn.net/store/manga/246/cover.jpg?1369718201";
                rating = 1;
                status = 1;
                readRightToLeft = true;

                minChapters = 330;
            }
        };
        return temp;
    }
}
