/*
 * Loads one page of a chapter in the background and reports the result to a chapter-loading
 * listener. doInBackground downloads the page through ChapterLoaderTask.downloadPage, passing
 * itself so that setHttpProperty can add cookies and a Referer to each request. When the download
 * succeeds, the page bounds are read into imageOptions. Results come back through publishProgress
 * as an Integer code followed by values, which onProgressUpdate dispatches on.
 */
package org.welvovan.mangawatchman.helpers;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.net.HttpURLConnection;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class PageLoaderTask extends AsyncTaskEx<PageItem, Object, Void>
    implements ImageDownloader.OnHttpHeaderSet
{
    public static String TAG = "PageLoaderTask";

    /**
     * Taken from the chapter's page list at construction, so the page must already exist at
     * pageIndex; code 3 updates this object's link.
     */
    private final PageItem readPage;
    private final ChapterItem readChapter;
    private final int pageIndex;

    private final ParserClass parser;
    final ChapterLoaderTask.OnChapterLoadingListener onChapterLoadingListener;

    public PageLoaderTask(ApplicationEx application, ParserClass parser, ChapterItem readChapter, int pageIndex,
            ChapterLoaderTask.OnChapterLoadingListener onChapterLoadingListener) {                
        this.parser = parser;
        this.readChapter = readChapter;
        this.readPage = readChapter.pages.get(pageIndex);
        this.pageIndex = pageIndex;
        this.onChapterLoadingListener = onChapterLoadingListener;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * values[0] is the code: 1 reports the finished page with flag, path, width and height, and 3
     * carries the resolved page link; any other code is ignored.
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        final Integer id = (Integer) values[0];
        switch (id.intValue()) {
        case 1:{
            // page loaded: success flag, file name, width, height
            onChapterLoadingListener.announcePageLoaded((Boolean)values[1], pageIndex,
                    (String) values[2], (Integer) values[3], (Integer) values[4],
                    readChapter.id);
                break;
            }
        case 3:{
            // page link was resolved during download
            readPage.setLink((String)values[1]);
            break;
        }
        default:
        }
    };

    /**
     * Filled by loadPageBounds only when the download succeeds; on failure, code 1 reports
     * whatever width and height it already holds.
     */
    final BitmapFactory.Options imageOptions = new BitmapFactory.Options();
    @Override
    protected Void doInBackground(PageItem... params) {
        Log.i(TAG, "doInBackground.begin");
        final PageItem page = params[0];

        // Must be read before downloading, since the download can fill the link and this flag
        // decides whether the new link is sent back.
        final boolean pageLinkEmpty = page.IsEmpty();
        final String[] fns = ChapterLoaderTask.downloadPage(parser, readChapter, page, false, onChapterLoadingListener, this);
        if (fns != null
                && pageLinkEmpty) {
            publishProgress(3, page.getLink());
        }

        boolean loaded = fns != null;
        if (loaded) {
            ChapterLoaderTask.loadPageBounds(parser, readChapter, page, imageOptions);
        }

        // The file path is the chapter's storeDir joined directly to the page name, so storeDir
        // must end with its separator.
        publishProgress(1, loaded,
                readChapter.storeDir + page.PageName, imageOptions.outWidth, imageOptions.outHeight);

        System.gc();
        return null;
    }


    @Override
    public void setHttpProperty(HttpURLConnection httpConnection) {
        parser.setCookieContent(httpConnection);
        httpConnection.setRequestProperty("Referer", GlobalLinksUtils.getEncodeUrl(readChapter.linkDir));
    }
}
