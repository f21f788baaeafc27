/*
 * Reads manga details, chapter lists and page images from the Spanish submanga.com site.
 * getMangaCompleteFromString works in two passes over the same method. The series page supplies
 * the description and then triggers a second fetch of the series link with "/completa" appended.
 * That second page yields the chapter list, and new chapters are stamped with dates.
 * getChapterCompleteFromString builds page image links by combining the folder of the first
 * absolute image with the values of the page select list.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserSubmanga extends ParserClass
{
    private final static String TAG = "ParserSubmanga"; 

    public static final String HOST = "http://submanga.com";
    /**
     * Marker for the line just before the one holding the series description.
     */
    private static final String MangaCoverUniq = "Suscribirse</a>";
    private static final String MangaDescriptionToken1 = "<p>";
    private static final String MangaDescriptionToken2 = "</p>";


    private static final String ChapterPageToken1 = "<img src=\"";
    private static final String ChapterPageToken2 = "\"";
    private static final String ChapterPageUniq = "<img src=\"http";

    private static final String ChapterPagesToken1 = "value=\"";
    private static final String ChapterPagesToken2 = "\"";      
    
    
    /**
     * Marker for the line just before the single line that carries every chapter anchor on the
     * "/completa" page.
     */
    private static final String ChapterLinkLineBefore = "Todos los capítulos.";

    private static final String ChapterLinkToken1 = "<a href=\"";
    private static final String ChapterLinkToken2 = "\"";
    private static final String ChapterTitleToken1 = "\">";
    private static final String ChapterTitleToken2 = "</a>";
    
    public static final long ID = 6144L;
    public static final String DIRECTORY_NAME = "submanga";
    public static final String TITLE = "submanga";
    public static final String DIRECTORY = AppDirectory + TITLE + '/';
    public static final String CATALOG = "assets://submanga.dump";
    
    /**
     * When false, the series page is read for details only and the "/completa" chapter pass never
     * runs.
     */
    public boolean allowRedirect = true;

    public ParserSubmanga(int image_id) {
        super(TITLE, CATALOG, DIRECTORY, HOST, HOST + "/static/media", ID, image_id);
    }    
    
    @Override
    public String getPublicCatalog() {
        return HOST+"/series/n";
    }
    
    @Override
    public String getDirectoryName() {
        return DIRECTORY_NAME;
    }
    
    @Override
    protected MangaItems GetMangaListFromString(BufferedReader br) {
        return null;
    }
    
    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem,
            BufferedReader br, ArrayList<String> chapters) {
        final long now = System.currentTimeMillis();

        String line, eov;
        
        final ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
        
        try {
            // A link without "/completa" means the series page. A link with it means the full
            // chapter page, handled in the else branch.
            if (!mItem.MangaLink.endsWith("/completa")) {
                while ((line = br.readLine()) != null) {
                    mangaComleteReadLine(mItem, line, br);
                    
                    // The test is indexOf <= 0, so a marker sitting at column 0 is also passed
                    // over.
                    if (!allowRedirect || line.indexOf(MangaCoverUniq) <= 0) continue;
                    
                    // The description is read from the line after the marker. The loop then ends
                    // without reading the rest of the page.
                    line = br.readLine();
                    if ((eov = getLineValue(line,
                            MangaDescriptionToken1, MangaDescriptionToken1, MangaDescriptionToken2)) != null) {
                        mItem.setDescription(eov.replace("<br/>", "\n"));                        
                    }
                    break;
                }//while
                
                // the full chapter list is on the "/completa" page
                if (allowRedirect && !mItem.MangaLink.endsWith("/completa")) {
                    final String link = mItem.MangaLink;
                    mItem.MangaLink = mItem.MangaLink + "/completa";
                    platformWrap.log(2, TAG, "REDIRECT->" + mItem.MangaLink);
                    // The finally block puts the original link back even if the nested fetch
                    // throws, so the stored link never keeps the "/completa" suffix.
                    try {
                        // The nested call fetches the page again. Because the link now ends with
                        // "/completa", it takes the chapter branch, and its result is returned
                        // directly.
                        return getMangaComplete(mItem, null);
                    } finally {
                        mItem.MangaLink = link;
                    }
                }
            } else {
                while ((line = br.readLine()) != null) {
                    if (line.indexOf(ChapterLinkLineBefore) < 0) continue;
                        
                    //Todos los capítulos.
                    line = br.readLine();
                    if (line != null) {
                        int start = 0, end = 0;                        
 
                        // Pulls href and title pairs in turn. Each search starts after the
                        // previous match, so the pass moves forward through the line and stops at
                        // the first missing token.
                        while (true) {
                            start = line.indexOf(ChapterLinkToken1, end);
                            if (start < 0) break;
                            start += ChapterLinkToken1.length();
                            
                            end = line.indexOf(ChapterLinkToken2, start);                            
                            if (end < 0) break;
                            
                            final String link = line.substring(start, end);
                            
                            start = line.indexOf(ChapterTitleToken1, end);                                    
                            if (start < 0) break;
                            start += ChapterTitleToken1.length();
                            
                            end = line.indexOf(ChapterTitleToken2, start);                            
                            if (end < 0) break;
                            
                            final String title = line.substring(start, end);                                    
                            
                            // Anchors whose href is "#" are skipped.
                            if (!link.equals("#")) {
                                final String sUniq = getPageName(link);
                                final String real_link = HOST + "/c/" + sUniq;
                                final String catalog_dir = GlobalLinksUtils.addPathSlash(mItem.Directory) + sUniq  + '/';
                                // Chapters already known by title, link or folder are not added
                                // twice.
                                if (mItem.getChapterBy(title, real_link, catalog_dir) == null) {                                
                                    final BaseChapterItem ch_item = BaseChapterItem.CreateChapterItem();
                                    ch_item.setTitle(title.replace("<strong>", "").replace("</strong>", ""));
                                    ch_item.setLinkDir(real_link);                                        
                                
                                    ch_item.setStoreDir(catalog_dir);
                                    mItem.Chapters.add(ch_item);
                                    ch_adds.add(ch_item);
                                }                                            
                            }
                            if (start < 0 || end < 0) break;
                        }
                    }
                    // Only the line right after the marker is parsed, whether or not it held
                    // anchors.
                    break;
                }// while
                // set dates for added chapters
                long offset = 0;
                // Dates run backward through the added chapters. With A, B and C added in page
                // order, C gets now, B now+1 and A now+2, so each date is distinct and the first
                // listed is the latest.
                for (int i = ch_adds.size() - 1; i >= 0; i--) {
                    final BaseChapterItem ch_item = ch_adds.get(i);
                    ch_item.setDate(now + offset);                    
                    offset++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected boolean getChapterCompleteFromString(BaseChapterItem chItem,
            StringBuilder str) {
        final ArrayList<String> pages = new ArrayList<String>();
 
        // Collects every value attribute inside the first select block, one per page.
        getPagesList(str, pages, "<select", ChapterPagesToken1, ChapterPagesToken2, "</select>", "", "");

        // The first image whose src starts with "http" gives the folder that all pages share.
        final String first_img = getLineValueSB(str, ChapterPageUniq, ChapterPageToken1, ChapterPageToken2, 0);
        if (first_img != null) {
            final String img_dir = GlobalLinksUtils.getDirName(first_img);            
            platformWrap.log(2, TAG, "image=" + first_img);
            for (final String page : pages) {
                // Page values become file names in that folder. If getDirName yields D, page value
                // "2" becomes D + "2.jpg".
                final String img = img_dir + page + ".jpg";
                chItem.addPage(img, page);
            }
            return true;            
        } 
        // Fails when no absolute image is found, even if page values were collected.
        return false;
    }

    @Override
    public void setCookieContent(HttpURLConnection connection) {
        // Only a desktop browser User-Agent header is set. No cookie is sent.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
    }
    
    @Override
    public String getLanguage() {
        return "SPA";
    } 
    
    @Override
    public MangaTestTemplate getTestTemplate() {
        // The anonymous subclass fills in the expected values for a known series, which the
        // parser's test checks against.
        return new MangaTestTemplate() {{
            title               = "Naruto";
            author              = "Masashi Kishimoto";
            mangaLink           = "http://submanga.com/Naruto";

            genres              = true;
            summary             = true;
            cover               = "http://submanga.com/static/media/Naruto.jpg";
            rating              = 1;
            minChapters         = 630;
        }};
    }
}
