/*
 * Loads one manga with its chapters from the local database on a background thread. It also loads
 * either a specific chapter or the manga's first unread chapter. The loader keeps the last
 * delivered result and hands it back on restart instead of querying again.
 */
package org.welvovan.mangawatchman.helpers;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;

public class MangaAsyncLoader extends AsyncTaskLoader<MangaAsyncLoader.WrapResult> {

    public static class WrapResult {
        public MangaItem manga;
        public ChapterItem chapter;
    }

    final ApplicationEx app;
    final long mangaId;
    final long chapterId;
    WrapResult data;

    public MangaAsyncLoader(Context c,ApplicationEx app, long mangaId, long chapterId) {
        super(c);
        this.app = app;
        this.mangaId = mangaId;
        this.chapterId = chapterId;
    }

    /**
     * A kept result is delivered immediately. The query runs only when no non-null result has been
     * delivered yet.
     */
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        else {
            forceLoad();
    }
    }

    @Override
    public WrapResult loadInBackground() {

        Log.d("MangaHostActivity", "LoaderCursor->loadInBackground " + mangaId);

        WrapResult result;
        Cursor cursor = app.DBAdapter.getMangaCursor(mangaId);
        try {
            if (cursor.moveToFirst()) {
                result = new WrapResult();
                result.manga = MangaItemHelper.CreateMangaItemFromDb(cursor, false);
                // Chapters are loaded before the search below. The search scans them in list
                // order, so the first unread chapter is whichever one loadChaptersDB places first.
                MangaItemHelper.loadChaptersDB(result.manga, app.DBAdapter, false);
                // Long.MAX_VALUE asks for the first unread chapter
                if (chapterId == Long.MAX_VALUE) {
                    // If every chapter is read, chapter stays null while manga is still set.
                    for (int j=0;j<result.manga.Chapters.size();j++) {
                        ChapterItem ci = (ChapterItem) result.manga.Chapters.get(j);
                        if (!ci.isRead) {
                            result.chapter = ci;
                            break;
                        }
                    }
                }
                else {
                    result.chapter = app.DBAdapter.getChapterById(chapterId);
                }
                return result;
            }
            // A missing manga row yields null rather than an empty WrapResult. The finally block
            // closes the cursor in both cases.
            return null;
        } finally {
            DBAdapter.closeCursor(cursor);
        }
    }

    @Override
    public void deliverResult(WrapResult data) {
        super.deliverResult(data);
        // Stored after delivery so that onStartLoading can hand it out again without a new query.
        this.data = data;
    }
}
