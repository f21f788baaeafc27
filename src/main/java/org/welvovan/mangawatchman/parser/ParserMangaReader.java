/*
 * Parses one manga site's HTML as a ParserClass subclass, and a protected constructor lets
 * subclasses reuse the same parsing with their own settings. getMangaCompleteFromString walks the
 * manga page with marker lines: the description, the reading direction and each chapter link are
 * read from the lines that follow their markers. Each new chapter is dated while it is added, not
 * afterwards. getChapterCompleteFromString collects page links, makes them absolute against host,
 * and pairs the first one with the image found in the same buffered page. setCookieContent adds
 * browser-like request headers for this site's connections.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMangaReader extends ParserClass {
    private static final String TAG = "ParserMangaReader";

    public static final long ID = 2 * 256;

    public static final String TITLE = "MangaReader.net";
    public static final String DIRECTORY_NAME = "mangareader";

    public static final String HOST = "http://www.mangareader.net/";
    public static final String CATALOG = "assets://"+DIRECTORY_NAME+".dump";
    public static final String DIRECTORY = ParserClass.AppDirectory+DIRECTORY_NAME+"/";

    private static final String MangaDescriptionLineBefore = "readmangasum";
    private static final String MangaDescriptionToken1 = "<p>";
    private static final String MangaDescriptionToken2 = "</p>";
    private static final String MangaReadingDirLineBefore = "Reading Direction:";
    private static final String MangaReadingDirToken1 = "<td>";
    private static final String MangaReadingDirToken2 = "</td>";

    private static final String ChapterLinkLineBefore = "chico_manga";
    private static final String ChapterLinkToken1 = "<a href=\"";
    private static final String ChapterLinkToken2 = "\"";
    private static final String ChapterTitleToken1 = "\">";
    private static final String ChapterTitleToken2 = "</td>";
    /**
     * Passed to getLineValue as the line marker, so a chapter line is used only if it contains
     * "</td>".
     */
    private static final String ChapterLinkUniq = "</td>";

    private static final String ChapterImageUniq = "imgholder";
    private static final String ChapterImageToken1 = "src=\"";
    private static final String ChapterImageToken2 = "\"";

    private static final String ChapterImagesUniq = "selectpage";
    private static final String ChapterImagesLinkToken1 = "<option value=\"";
    private static final String ChapterImagesLinkToken2 = "\"";

    public ParserMangaReader(int iconId) {
        // An empty default source directory is passed to the base class.
        super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, iconId);
    }
    /**
     * Lets a subclass reuse this parsing with its own title, catalog, directory, host, source
     * directory and id.
     */
    protected ParserMangaReader(String title, String catalog, String directory, String host, String defSrcDir, long id, int iconId) {
        super(title, catalog, directory, host, defSrcDir, id, iconId);
    }

    @Override
    public String getPublicCatalog() {
        return "http://www.mangareader.net/popular/";
    }

    @Override
    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }
    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
        long date = System.currentTimeMillis();
        String line;
        int pos;
        try {
            while ((line = reader.readLine()) != null) {
                mangaComleteReadLine(mItem, line, reader);
                // The description sits two lines below the marker: the next line is skipped and
                // the one after it is parsed, and either read hitting end of stream returns false.
                if ((pos=line.indexOf(MangaDescriptionLineBefore))>=0) {
                    line = reader.readLine();
                    if (line==null) return false;
                    line = reader.readLine();
                    if (line==null) return false;
                    String value;
                    // No "</p>" on this line means a multi-line description: the text after "<p>"
                    // is kept, and trimmed following lines are appended up to the text before
                    // "</p>".
                    if ((pos=line.indexOf("</p>"))<0) {
                        // For example "<p>One", "two" and "three</p>" give "Onetwothree", since
                        // lines are joined with no separator.
                        value = line.substring(line.indexOf("<p>")+"<p>".length());
                        boolean multiString=true;
                        while ((line = reader.readLine()) != null && multiString) {
                            pos = line.indexOf("</p>");
                            multiString = pos < 0;
                            if (!multiString)
                                value += line.substring(0, pos).trim();
                            else
                                value += line.trim();
                        }
                    } else {
                        // A one-line description is the text between "<p>" and "</p>"; a null
                        // result leaves the description unchanged.
                        value = getLineValue(line, MangaDescriptionToken1, MangaDescriptionToken1, MangaDescriptionToken2);
                    }
                    if (value!=null) {
                        mItem.setDescription(value);
                    }
                } else if (line.indexOf(MangaReadingDirLineBefore)>=0) {
                    // The direction value is in a td cell on the next line; exactly "Right to
                    // Left" sets true, and any other text sets false.
                    line = reader.readLine();
                    if (line==null) return false;
                    String value = getLineValue(line, MangaReadingDirToken1, MangaReadingDirToken1, MangaReadingDirToken2);
                    if (value!=null) {
                        mItem.setReadingIsRightToLeft(value.equals("Right to Left"));
                    }
                } else if (line.indexOf(ChapterLinkLineBefore)>=0) {
                    // The chapter link is on the line after the chico_manga marker.
                    line = reader.readLine();
                    String value = getLineValue(line, ChapterLinkUniq, ChapterLinkToken1, ChapterLinkToken2);
                    if (value!=null) {
                        String link = getAbsolutLink(value, host);
                        // Each chapter is stored in its own subdirectory: the manga directory plus
                        // getPageName of the link plus "/".
                        String dir = mItem.Directory+getPageName(link)+"/";
                        // The title is the text between "\">" and "</td>", with "</a>" then
                        // removed.
                        value = getLineValue(line, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2);
                        if (value!=null) {
                            String title = value.replace("</a>", "");
                            BaseChapterItem ch = mItem.getChapterBy(title, link, dir);
                            if (ch==null) {
                                BaseChapterItem ch_item = BaseChapterItem.CreateChapterItem();
                                ch_item.setTitle(title);
                                ch_item.setLinkDir(link);
                                ch_item.setStoreDir(dir);
                                // The date offset is the chapter count before adding, so with 10
                                // chapters already listed the next new one gets date+10 and the
                                // one after it date+11, rising in page order.
                                ch_item.setDate(mItem.Chapters.size()+date);
                                mItem.Chapters.add(ch_item);
                            }
                        }
                    }
                }

            }
        } catch (IOException e) {
            // Chapters added before the read failure are kept in mItem.Chapters.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
        ArrayList<String> pages = new ArrayList<>();
        // The page options follow the selectpage marker and end at "</select>"; they are taken as
        // given and made absolute below.
        getPagesList(str, pages, ChapterImagesUniq,
                ChapterImagesLinkToken1, ChapterImagesLinkToken2, "</select>", "", "");

        String main_img = getPageImageFromString(str);
        platformWrap.log(2, TAG, "main_img: "+main_img);
        if (main_img!=null) {
            for (String page : pages) {
                // Only the first page gets the image from this HTML; main_img is cleared, so later
                // pages are added with an empty string.
                chItem.addPage(main_img, getAbsolutLink(page, host));
                main_img = "";
            }
            return true;
        }
        // Also returns true when no image is found, and in that case no pages are added.
        return true;
    }

    @Override
    protected String getPageImageFromString(StringBuilder str) {
        // The first src attribute after the imgholder marker, searching from offset 0.
        String s = getLineValueSB(str, ChapterImageUniq, ChapterImageToken1, ChapterImageToken2, 0);
        return s;
    }

    @Override
    public void setCookieContent(HttpURLConnection httpConnection) {
        // Request properties must be set before HttpURLConnection connects, so this has to run
        // before the request is sent.
        httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.97 Safari/537.11");
        httpConnection.setRequestProperty("Referer", "http://www.mangareader.net/");
    }

    @Override
    public String getLanguage() {
        return "EN";
    }

    @Override
    public MangaTestTemplate getTestTemplate() {
        // An anonymous subclass whose initializer sets the values test code expects for one known
        // title on this site, with minChapters as a lower bound on the chapter count.
        return new MangaTestTemplate() {
            {
                title = "Naruto";
                author = "Kishimoto, Masashi (Story &amp, Art)";
                mangaLink = "http://www.mangareader.net/93/naruto.html";
                genres = true;
                summary = true;
                cover = "http://s5.mangareader.net/cover/naruto/naruto-l0.jpg";
                rating = 1;
                status = 1;
                readRightToLeft = true;

                minChapters = 630;
            }
        };
    }
}
