package org.welvovan.mangawatchman.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.zoom.ImageZoomView;

import java.net.HttpURLConnection;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.helpers.ChapterLoaderTask;
import org.welvovan.mangawatchman.helpers.PageLoaderTask;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.helpers.ReadDirHelper;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public abstract class BaseReaderFragment extends Fragment {

    public static final int READ_KIND_AUTO = 0;
    public static final int READ_KIND_ONLINE = 1;
    public static final int READ_KIND_OFFLINE = 2;
    public static final String TAG = "BaseReaderFragment";

    protected ApplicationEx app;
    public ActionBar actionBar;
    public ImageZoomView zoomView;
    public View contentView;

    public MangaItem currentManga;
    public ChapterItem currentChapter;
    public ViewHelper.LoadingViewer loadingViewer;
    protected BitmapHackFactory bitmapFactory = new BitmapHackFactory(false);
    protected int readKind = READ_KIND_AUTO;
    protected boolean mSomePageWasDownloaded = false;
    protected PageLoaderTask loaderPage;
    protected ChapterLoaderTask loaderChapter;
    protected ParserClass parser;
    protected Activity activity;
    boolean alreadyShowPopUp = false;
    protected ImageDownloader.OnHttpHeaderSet onHttpHeaderSet = new ImageDownloader.OnHttpHeaderSet() {
        @Override
        public void setHttpProperty(HttpURLConnection httpConnection) {
            parser.setCookieContent(httpConnection);
            httpConnection.setRequestProperty("Referer", GlobalLinksUtils.getEncodeUrl(currentChapter.linkDir));
        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.app = (ApplicationEx) activity.getApplication();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loaderPage != null && loaderPage.getStatus() == AsyncTaskEx.Status.RUNNING) {
            loaderPage.cancel(true);
            loaderPage = null;
        }
        if (loaderChapter != null && loaderChapter.getStatus() == AsyncTaskEx.Status.RUNNING) {
            loaderChapter.endReadAfterFinish = true;
            loaderChapter.cancel(true);
            loaderChapter = null;
        } else {
            endReadChapter();
            DownloadService.announceDownloadFinish(activity, 0L, 0L);
        }
        bitmapFactory.freeAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentManga != null) {
            app.statListening.startCount(currentManga);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        app.statListening.stopCount();

        if (currentManga != null) {
            app.DBAdapter.insertManga(currentManga);
            app.globalData.setManga(currentManga, '\u0002');
        }
        if (currentChapter != null && currentManga != null) {
            app.DBAdapter.insertChapter(currentChapter, currentManga.id);
        }
    }

    public void showReadingDirPopUpIfNeeded(boolean showVertical) {

        if (contentView != null && !alreadyShowPopUp) {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ReadDirHelper.makeReadDirLayout((ViewGroup) contentView, inflater, isRightToLeft(), showVertical);
            alreadyShowPopUp = true;
        }
    }


    public void onConfigChanged() {
    }

    public void loadManga(MangaItem manga, ChapterItem chapter) {
        app.statListening.startCount(manga);

        parser = app.Parsers.getParserByLocalId(manga.parserId);
        currentManga = manga;
        openChapter(chapter, ChangeChapterRule.byIndex);
    }


    ///////////////////////////////////////////////////////////

    public abstract Bitmap getBitmapPage();

    public boolean isRightToLeft() {
        return WatchActivity.PrefReadingDir.equals("right_to_left")
                || (WatchActivity.PrefReadingDir.equals("by_manga") && currentManga.ReadIsRightToLeft);
    }

    public abstract void nextPage(boolean forward);

    protected int getNextPageIndex(int pageIdx, boolean forward) {
        if (isRightToLeft()) {
            return forward ? pageIdx - 1 : pageIdx + 1;
        } else {
            return forward ? pageIdx + 1 : pageIdx - 1;
        }
    }

    public void nextChapter(boolean next, ChangeChapterRule rule) {
        ChapterItem nextChapter;

        if (next)
            nextChapter = getNextPrevChapter(currentChapter.id, true);
        else
            nextChapter = getNextPrevChapter(currentChapter.id, false);
        if (nextChapter != null) {
            endReadChapter();
            app.statListening.incChapters();
            openChapter(nextChapter, rule);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    protected void endReadChapter() {
        endReadChapter(currentChapter);
    }

    protected void endReadChapter(ChapterItem currentChapter) {
        if (currentChapter != null) {
            if (loaderPage != null && loaderPage.getStatus() == AsyncTaskEx.Status.RUNNING) {
                loaderPage.cancel(true);
                loaderPage = null;
            }
            if (loaderChapter != null && loaderChapter.getStatus() == AsyncTaskEx.Status.RUNNING) {
                loaderChapter.cancel(true);
                loaderChapter = null;
            }

            Log.d(TAG, "endReadChapter - "+currentChapter.title);
            if (readKind == READ_KIND_OFFLINE || (readKind == READ_KIND_AUTO && !mSomePageWasDownloaded)) {
                if (ApplicationEx.getPrefDeleteAfterReadChapter(currentManga) && currentChapter.isRead) {
                    // chapters of parser 5376 are removed only when PrefDeleteAddFromSD allows it
                    if (currentManga.parserId != ParserSDCard.ID || ApplicationEx.PrefDeleteAddFromSD) {
                        Log.i(TAG, "*** Remove all files ***");
                        currentChapter.remove(currentManga.parserId);
                    }
                }
            } else if (readKind == READ_KIND_ONLINE || (readKind == READ_KIND_AUTO && mSomePageWasDownloaded)) {
                Log.i(TAG, "*** Remove all files ***");
                currentChapter.remove(currentManga.parserId);
            }
            mSomePageWasDownloaded = false;
            app.DBAdapter.insertChapter(currentChapter, currentChapter.mangaId);
            Log.i(TAG, "InsertChapter " + currentChapter.title);
            keepDownloadedProc();
        }
    }


    protected void keepDownloadedProc() {
        if (currentManga == null || currentChapter == null || !currentChapter.isRead)
            return;
        if (ApplicationEx.getCanDownload(activity) && !ApplicationEx.prefKeepDownloaded.equals("none")) {
            int max;
            if (ApplicationEx.prefKeepDownloaded.equals(PrefsStoreHelper.KEEP_DOWNLOADED[1]))
                max = 1;
            else if (ApplicationEx.prefKeepDownloaded.equals(PrefsStoreHelper.KEEP_DOWNLOADED[2]))
                max = 3;
            else if (ApplicationEx.prefKeepDownloaded.equals(PrefsStoreHelper.KEEP_DOWNLOADED[3]))
                max = 5;
            else
                max = 10;
            ChapterItem itemChapter = currentChapter;
            for (int i = 0; i < max; i++) {
                itemChapter = getNextPrevChapter(itemChapter.id, true);
                if (itemChapter == null)
                    break;
                else {
                    if (!itemChapter.isRead && !itemChapter.checkDownload(currentManga.parserId) && !DownloadService.isChapterDownloading(itemChapter.id)) {
                        DownloadService.startDownloading(activity, new ServiceTask(currentManga, itemChapter));
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////


    protected ChapterItem getNextPrevChapter(long chapterId, boolean next) {
        int index = -1;
        for (int i = 0; i < currentManga.Chapters.size(); i++) {
            BaseChapterItem temp = currentManga.Chapters.get(i);
            if (temp.id == chapterId) {
                index = i;
                break;
            }
        }
        if (next && (index < 0 || index + 1 >= currentManga.Chapters.size()))
            return null;
        if (!next && (index - 1 < 0))
            return null;
        int step = next ? 1 : -1;
        return app.DBAdapter.getChapterById(currentManga.Chapters.get(index + step).id);
    }

    /////////////////////////////////////////////////////////////////////////

    public void showLoadingView(boolean show) {
        if (loadingViewer != null)
            if (show)
                loadingViewer.begin();
            else
                try {
                    loadingViewer.end();
                } catch (Exception e) {
                    e.printStackTrace();
                }

    }

    public abstract void refreshPage();

    public abstract void setOnTouchListener(View.OnTouchListener listener);

    public abstract void openChapter(ChapterItem chapter, ChangeChapterRule changeChapterRule);

    //////////////////////////////////////////////////////////////////////////

    public enum ChangeChapterRule {byIndex, toLastPage, toFirstPage}
}
