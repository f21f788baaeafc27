/*
 * Declares the platform services the shared code calls through: tagged leveled logging,
 * HTML-to-text, URL encoding and decoding, opening a stream for a page URL, and creating manga and
 * chapter items, or reading them from JSON.
 */
package org.welvovan.common;

import java.io.InputStream;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public interface IPlatformWrap {
    /**
     * Values passed as lvl to log.
     */
    public static final int LOG_ERR = 0;
    public static final int LOG_WARN = 1;
    public static final int LOG_INF = 2;
    public static final int LOG_DBG = 3;

    public void log(int lvl, String tag, String msg);

    public String getFromHtml(String str);

    public BaseMangaItem createMangaItem();

    public String getPagesFromJson(String json);

    public BaseMangaItem getMangaFromJson(String json);

    public String encodeUrl(String str);

    public String decodeUrl(String str);

    public InputStream getInputStream(String urlPage);

    public BaseChapterItem createChapterItem();
}
