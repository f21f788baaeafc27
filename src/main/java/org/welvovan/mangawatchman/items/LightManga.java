/*
 * Lightweight manga entry built by a parser. It resolves relative cover and page links against a
 * host, and derives a storage folder name from the page name. Status and rating arrive as text and
 * are parsed once into cached ints.
 */
package org.welvovan.mangawatchman.items;

import java.util.ArrayList;

import org.welvovan.mangawatchman.parser.ParserClass;

public class LightManga {

    public String cover;
    public String link;
    public String title;
    public ArrayList<BaseMangaItem.MangaGenre> genres = new ArrayList<>();
    public String author;
    public String rating;
    Integer ratingInt;
    public String status;
    Integer statusInt;
    public ParserClass parser;


    public BaseMangaItem manga = null;

    public LightManga(ParserClass parser) {
        this.parser = parser;
    }

    public String getUniq() {
        // Strips ':' and '?' from the page name so it can serve as a folder name.
        return ParserClass.getPageName(this.link).replace(":", "").replace("?", "");
    }

    public String getCoverLink(String hostDump) {
        return ParserClass.getAbsolutLink(this.cover, hostDump);
    }

    @SuppressWarnings("WeakerAccess")
    public void setGenres(String str) {
        BaseMangaItem.setGenresListFromStr(this.genres, str);
    }

    public String getLink() {
        return ParserClass.getAbsolutLink(this.link, this.parser.hostDump);
    }

    public String getDirectory(String dir) {
        // Adds a trailing slash if needed, so "/data/m" and "/data/m/" both give "/data/m/"
        // followed by the uniq name and "/".
        String dirName = dir.endsWith("/") ? dir : (dir + '/');
        dirName += this.getUniq() + "/";
        return dirName;
    }

    public int getStatus() {
        int result = 0;
        // The first call parses status and caches the result. Text that does not parse, including
        // null, caches 0, and later changes to status are not seen.
        if (this.statusInt != null)
            result = this.statusInt;
        else {
            try {
                this.statusInt = Integer.parseInt(this.status);
            } catch (Exception e) {
                this.statusInt = 0;
            }
            result = this.statusInt;
        }
        return result;
    }

    public int getRating() {
        int result = 0;
        // Same caching as getStatus: "7" gives 7, and any unparsable rating gives 0 for good.
        if (this.ratingInt != null)
            result = this.ratingInt;
        else {
            try {
                this.ratingInt = Integer.parseInt(this.rating);
            } catch (Exception e) {
                this.ratingInt = 0;
            }
            result = this.ratingInt;
        }
        return result;
    }

}
