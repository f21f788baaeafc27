/*
 * Chapter loader task for appending a following chapter's pages to the reader instead of opening
 * it. It changes only how progress reports are handled: once the chapter's page list is ready, it
 * hands the chapter and its change rule to an append listener, and all other progress kinds go
 * through the base task.
 */
package org.welvovan.mangawatchman.fragments;

import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.ChapterLoaderTask;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class AppendChapterLoader extends ChapterLoaderTask {

    /**
     * Kept with its narrower type so appendPages can be called; the same object is also passed to
     * the base task as its ordinary loading listener.
     */
    final OnAppendChapterListener listener;

    public AppendChapterLoader(ApplicationEx app, ParserClass parser, MangaItem manga,
                               ChapterItem chapter, BitmapHackFactory bitmapFactory, BaseReaderFragment.ChangeChapterRule rule,
                               OnAppendChapterListener listener) {
        super(app, parser, manga, chapter, bitmapFactory, rule, listener);
        this.listener = listener;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Updates that arrive after cancellation are dropped, so a cancelled task never appends
        // pages.
        if (!isCancelled()) {
            // progress kind 2: page list of the chapter is available
            if ((Integer) values[0] == 2) {
                // The page list in values[1] is applied only when the chapter has no pages yet, so
                // a chapter that already holds its page list keeps it.
                if (readChapter.pages.size() == 0)
                    readChapter.setPages((String) values[1]);
                listener.appendPages(readChapter, rule);
            } else {
                // Any kind other than 2 gets the base task's normal handling.
                super.onProgressUpdate(values);
            }
        }
    }

    public abstract static class OnAppendChapterListener extends ChapterLoaderTask.SimpleChapterLoadingListener {

        public abstract void appendPages(ChapterItem chapter, BaseReaderFragment.ChangeChapterRule rule);
    }

}
