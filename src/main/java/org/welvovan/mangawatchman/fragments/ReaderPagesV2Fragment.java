/*
 * Shows manga pages as one vertical scrolling list, appending the pages of each loaded chapter to
 * the shared pages1 list that backs the adapter. AppendChapterLoader and PageLoaderTask report
 * back through onChapterLoadingListener, which adds pages or rebinds rows as images arrive. The
 * list's item-change callback drives openPage, which records reading progress and starts loading
 * the following chapter when the reader moves forward. Each row is bound by loadBigPage, which
 * decodes the stored file off the main thread. Each row's zoom and pan are saved into its
 * MangaPage when it scrolls away and restored when its bitmap is decoded again.
 */
package org.welvovan.mangawatchman.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.LongPressZoomListener;

import java.io.File;
import java.util.ArrayList;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.common.view.CustomListView;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.helpers.ChapterLoaderTask;
import org.welvovan.mangawatchman.helpers.PageLoaderTask;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class ReaderPagesV2Fragment extends BaseReaderFragment {
    protected static final String TAG = "ReaderPagesV2Fragment";
    public static final int DEFAULT_PAGE_DIV = 2;

    /**
     * One list entry: the page's position within its own chapter plus the saved view state. A null
     * aspectQuotient means no state was captured since creation or the last clearProps, so
     * applyProps then restores only zoom and pan.
     */
    public static class MangaPage {
        final int index;
        final PageItem page;
        final ChapterItem chapter;
        int width, height;
        float zoom = 1f, panX = 0.5f, panY = 0.5f;
        Float aspectQuotient;

        public MangaPage(int index, PageItem page, ChapterItem chapter) {
            this.index = index;
            this.page = page;
            this.chapter = chapter;
        }

        public void clearProps() {
            this.aspectQuotient = null;
            this.zoom = 1f;
            this.panX = 0.5f;
            this.panY = 0.5f;
        }

        /**
         * Records the decoded bitmap size; loadBigPage uses a positive height to size the row
         * before the image is decoded again.
         */
        public void pageLoaded(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Restores state captured by loadProps into a freshly bound zoom view. Zoom is set and
         * update is called before the pans are written.
         */
        public void applyProps(ImageZoomView image) {
            if (aspectQuotient != null) {
                image.zoomControl.getAspectQuotient().set(aspectQuotient);
                image.zoomControl.postFitPage = -1;
            }
            image.zoomControl.getZoomState().setZoom(zoom);
            image.zoomControl.update(null, null);
            image.zoomControl.getZoomState().setPanX(panX);
            image.zoomControl.getZoomState().setPanY(panY);
        }

        /**
         * Snapshot taken in onItemNonVisible just before the row's bitmap is released.
         */
        public void loadProps(ImageZoomView image) {
            aspectQuotient = image.zoomControl.getAspectQuotient().get();
            zoom = image.zoomControl.getZoomState().getZoom();
            panX = image.zoomControl.getZoomState().getPanX();
            panY = image.zoomControl.getZoomState().getPanY();
        }

    }

    LayoutInflater inflater;
    /**
     * Id of a chapter for which getNextPrevChapter found no successor, so openPage does not look
     * again while that chapter stays current.
     */
    Long lastChapterId;
    /**
     * Chapter before the current one whose pages are still in pages1; it is ended and its pages
     * removed once the reader moves into nextChapter.
     */
    ChapterItem prevChapter;
    /**
     * Chapter being appended after the current one; null while none is known, which lets openPage
     * look for it.
     */
    ChapterItem nextChapter;
    View.OnTouchListener onTouchListener;

    protected MangaPage currentPage;
    protected ArrayList<MangaPage> pages1 = new ArrayList<>();
    /**
     * True while appendPages moves or refreshes the list itself, so onItemChangeListener ignores
     * the position changes this causes.
     */
    protected boolean selfAdapterChanged = false;
    private ArrayAdapter<MangaPage> adapter;
    private CustomListView viewList;
    public ViewGroup baseViewPager;

    /**
     * Per-row view cache stored as the row's tag. pageUri and pagePlaced tell which file the row
     * shows or is loading, so a rebind of the same page does not start a second decode.
     */
    public static class ViewHolder {
        final View view;
        final ImageZoomView zoomView;
        final ImageButton prevPage, nextPage;
        final TextView pageNum;
        ViewGroup.LayoutParams lp;
        final BitmapHackFactory bitmapFactory;
        String pageUri;
        PagePlaced pagePlaced = PagePlaced.empty;

        /**
         * Hides the stock zoom controls and attaches a long-press zoom listener. The big-page
         * offset callback returns the row's current top inside the list.
         */
        public ViewHolder(View v, BitmapHackFactory bitmapFactory) {
            this.view = v;
            this.bitmapFactory = bitmapFactory;
            this.zoomView = (ImageZoomView) view.findViewById(R.id.zoomview);
            ZoomControls zoomCtrls = (ZoomControls) view.findViewById(R.id.zoom_ctrls);
            prevPage = (ImageButton) view.findViewById(R.id.bt_page_prev);
            nextPage = (ImageButton) view.findViewById(R.id.bt_page_next);
            pageNum = (TextView) view.findViewById(R.id.tv_page_number);
            zoomView.mZoomListener = new LongPressZoomListener(view.getContext());
            zoomView.mZoomListener.setZoomControl(zoomView.zoomControl);
            zoomCtrls.setVisibility(View.INVISIBLE);
            zoomView.setAllowBigPageCompatibility(true, new ImageZoomView.OnGetBigPageOffset() {
                @Override
                public int getBigPageOffset() {
                    return view.getTop();
                }
            });
        }

        /**
         * True while this row is loading or showing the given file; with pagePlaced empty it is
         * false even for the same uri, so a failed or released load is retried.
         */
        public boolean getThisPagePlaced(String uri) {
            return pagePlaced != PagePlaced.empty && uri.equals(pageUri);
        }

        /**
         * Frees the previous bitmap through the factory before replacing it; passing null clears
         * the image and resets the state to empty.
         */
        public void setBitmap(Bitmap value) {
            bitmapFactory.free(zoomView.getBitmap());
            zoomView.setImage(value);
            pagePlaced = (value != null ? PagePlaced.placed : PagePlaced.empty);
        }

        /**
         * Color.parseColor throws IllegalArgumentException if the stored colour string cannot be
         * parsed.
         */
        public void settingsVisuals() {
            pageNum.setVisibility(WatchActivity.PrefShowPageNum ? View.VISIBLE : View.INVISIBLE);
            zoomView.zoomControl.setFitPage(1);
            view.setBackgroundColor(Color.parseColor(WatchActivity.PrefBackgroundColor));
        }
    }

    enum PagePlaced {empty, loading, placed}

    CustomListView.OnItemChangeListener onItemChangeListener = new CustomListView.OnItemChangeListener() {
        @Override
        public void onItemChanged(int position) {
            // Position changes caused by appendPages are skipped here.
            if (!selfAdapterChanged) {
                Log.i(TAG, "onItemChanged " + position);
                // unselectPage only asserts that a page was current.
                unselectPage(currentPage);
                MangaPage page = pages1.get(position);
                // Crossing into another chapter switches currentChapter without opening the page;
                // openPage runs only for positions inside the current chapter.
                if (!page.chapter.id.equals(currentChapter.id)) {
                    app.statListening.incChapters();
                    // Moving into the appended chapter shifts the window forward: the old previous
                    // chapter is ended and its rows removed, and nextChapter is cleared so
                    // openPage can look for the one after.
                    if (nextChapter != null && nextChapter.id.equals(page.chapter.id)) {
                        if (prevChapter != null) {
                            endReadChapter(prevChapter);
                            removePagesChapter(prevChapter);
                        }
                        prevChapter = currentChapter;
                        nextChapter = null;
                    }
                    currentChapter = page.chapter;
                } else {
                    openPage(page);
                }
                Log.i(TAG, "openPage: " + (prevChapter != null ? prevChapter.title : " - "));
                Log.i(TAG, "openPage: " + (currentChapter != null ? currentChapter.title : " - "));
                Log.i(TAG, "openPage: " + (nextChapter != null ? nextChapter.title : " - "));
            }
        }

        @Override
        public void onItemNonVisible(int position, View view) {
            // The row leaves the screen: its zoom and pan go into the MangaPage, the bitmap is
            // released and pageUri cleared so the next bind decodes again.
            ViewHolder holder = (ViewHolder) view.getTag();
            pages1.get(position).loadProps(holder.zoomView);
            holder.setBitmap(null);
            holder.pageUri = null;
            Log.i(TAG, "onItemNonVisible " + position);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        contentView = inflater.inflate(R.layout.reader_vert_list, null);
        assert contentView != null;
        baseViewPager = viewList = (CustomListView) contentView.findViewById(R.id.vertical_list);
        // onTouchListener may have been set by setOnTouchListener before the view existed.
        viewList.setOnTouchListener(onTouchListener);
        viewList.setOnItemChangeListener(onItemChangeListener);
        viewList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Every visible zoom view is redrawn on each scroll step, since the big-page
                // offset each one reads is its row's top, which changes while scrolling.
                for (int i0 = 0; i0 < viewList.getChildCount(); i0++) {
                    View view = viewList.getChildAt(i0);
                    assert view != null;
                    ViewHolder holder = (ViewHolder) view.getTag();
                    if (holder != null)
                        holder.zoomView.invalidate();
                }
            }
        });
        viewList.setItemOffset(50);
        // createAdapter needs viewList assigned first because it registers the child event
        // listener on it.
        viewList.setAdapter(adapter = createAdapter(inflater));
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (prevChapter != null) endReadChapter(prevChapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the visible rows, which reloads any row whose bitmap state is empty.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        // Kept in a field so onCreateView can attach it if the list does not exist yet.
        onTouchListener = listener;
        if (viewList != null) {
            viewList.setOnTouchListener(listener);
        }
    }

    AppendChapterLoader.OnAppendChapterListener onChapterLoadingListener = new AppendChapterLoader.OnAppendChapterListener() {
        @Override
        public void endReadChapterAfterCancel(long chapterId) {
            // Only a cancel for the current chapter ends reading and announces the download
            // finish.
            if (chapterId == currentChapter.id) {
                endReadChapter();
                DownloadService.announceDownloadFinish(activity, 0, 0);
            }
        }

        @Override
        public void somePageWasDownloaded(long chapterId) {
            if (chapterId == currentChapter.id) mSomePageWasDownloaded = true;
        }

        @Override
        public void announcePageLoaded(boolean success, int index, String pageUrl, int width, int height, long chapterId) {
            // Linear search for the entry with the same chapter id and in-chapter index; the first
            // match is updated and the loop stops.
            for (int i = 0; i < pages1.size(); i++) {
                MangaPage mp = pages1.get(i);
                if (mp.chapter.id == chapterId && mp.index == index) {
                    // A non-positive height leaves any previously recorded size untouched.
                    if (height > 0) mp.pageLoaded(width, height);
                    View view = getCurrentView(i);
                    if (view != null)
                        adapter.getView(i, view, null);
                    break;
                }
            }
        }

        @Override
        public void appendPages(ChapterItem chapter, ChangeChapterRule rule) {
            showLoadingView(false);
            showReadingDirPopUpIfNeeded(true);
            int i = 0;
            // New pages go after all existing entries, so the chapter's first page gets list
            // position start.
            int start = pages1.size();
            for (PageItem page : chapter.pages) {
                addPage(new MangaPage(i++, page, chapter), false);
            }
            int index = 0;
            switch (rule) {
                // Falls through to byIndex after resetting the page index to 0.
                case toFirstPage:
                    chapter.pageIndex = 0;
                case byIndex:
                    int pageCount = chapter.pages.size();
                    // A chapter saved at its last page is reopened from the first. Example: 20
                    // pages with pageIndex 19 becomes 0, and with start 15 the list index is 15.
                    if (pageCount > 1 && chapter.pageIndex == (pageCount - 1)) {
                        chapter.pageIndex = 0;
                    }
                    index = start + getPageIndexToViewIndex(chapter.pageIndex);
                    break;
                case toLastPage:
                    // For 20 pages appended at start 15 this gives 15 + 19 = 34.
                    index = start + getPageIndexToViewIndex(chapter.pages.size() - 1);
                    break;
            }
            selfAdapterChanged = true;
            try {
                // Only the chapter being opened moves the list; a chapter appended ahead just
                // refreshes the adapter.
                if (currentChapter.id.equals(chapter.id))
                    setCurrentItemIndex(index);
                else
                    adapterNotifyDataSetChanged();
            } finally {
                // Reset in finally so an exception cannot leave onItemChanged disabled.
                selfAdapterChanged = false;
            }
        }
    };

    @Override
    public void onConfigChanged() {
        super.onConfigChanged();

        // The position is read before the delay so the same item is restored after the rows are
        // rebuilt.
        final int currentPosition = viewList.getCurrentItem();
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // rebuild the rows with reset zoom and return to the same item
                viewList.removeAllViewsInLayout();
                for (MangaPage mangaPage : pages1) {
                    mangaPage.clearProps();
                }
                viewList.setCurrentItem(currentPosition, 0);
            }
        }, 100);
    }

    ArrayAdapter<MangaPage> createAdapter(final LayoutInflater inflater) {
        viewList.setOnChildEventListener(new CustomListView.OnChildEventListener() {
            @Override
            public void onZoomEvent(View view, MotionEvent event, float scaleFactor, PointF mid) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // Zooms horizontally only, about the touch point as a fraction of row width, then
                // recentres vertically and resizes the row to the new internal height.
                holder.zoomView.zoomControl.zoomOnlyForX(scaleFactor, mid.x / view.getWidth());
                holder.zoomView.zoomControl.getZoomState().setPanY(0.5f);
                holder.lp.height = holder.zoomView.getInternalHeight();
                Log.i(TAG, "onZoomEvent: " + holder.zoomView.getWidth() + ", " + holder.zoomView.getHeight() + ", " + holder.zoomView.getZoomY() + ", " + scaleFactor);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onZoomingEnd(View view, MotionEvent event) {
            }

            @Override
            public void onDragEvent(View view, MotionEvent event, float panX, float panY) {
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.zoomView.zoomControl.pan(panX, panY);
                float panXf = holder.zoomView.zoomControl.getZoomState().getPanX();
                Log.d(TAG, "onDragEvent: " + panXf + ", " + panX);
            }
        });
        return new ArrayAdapter<MangaPage>(activity, 0, pages1) {
            @Override
            public View getView(int position, View contentView, ViewGroup parent) {
                MangaPage page = pages1.get(position);
                ViewHolder holder;
                if (contentView == null) {
                    contentView = inflater.inflate(R.layout.reader, null);
                    assert contentView != null;
                    holder = new ViewHolder(contentView, bitmapFactory);
                    // New rows start at half the list height until the page size is known.
                    holder.lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewList.getHeight() / 2);
                    contentView.setLayoutParams(holder.lp);
                    contentView.setTag(holder);
                    holder.settingsVisuals();
                } else {
                    holder = (ViewHolder) contentView.getTag();
                }

                // Shows the 1-based page within its chapter, e.g. index 4 of a 20-page chapter
                // gives "5/20".
                holder.pageNum.setText(String.format("%d/%d", page.index + 1, page.chapter.pages.size()));

                loadBigPage(page, holder);
                return contentView;
            }
        };
    }

    void adapterNotifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    View getCurrentView(int index) {
        return viewList.getViewByIndex(index);
    }

    int getCurrentItemIndex() {
        return viewList.getCurrentItem();
    }

    void setCurrentItemIndex(int value) {
        viewList.setCurrentItem(value);
    }

    @Override
    public boolean isRightToLeft() {
        return false;
    }

    @Override
    public void openChapter(final ChapterItem chapter, final ChangeChapterRule rule) {
        Log.d(TAG, "openChapter - " + chapter.title);
        currentChapter = chapter;
        // readKind is 2 when the chapter is already downloaded for this manga's parser, otherwise
        // 1.
        readKind = chapter.checkDownload(currentManga.parserId) ? 2 : 1;
        actionBar.setTitle(chapter.title);
        // A chapter with id Long.MAX_VALUE has its pages appended at once without a loader.
        if (chapter.id == Long.MAX_VALUE) {
            showLoadingView(true);
            onChapterLoadingListener.appendPages(chapter, ChangeChapterRule.byIndex);
            return;
        }
        // A chapter already held as previous or next has its pages in the list, so nothing is
        // loaded for it.
        if ((prevChapter == null || !prevChapter.id.equals(currentChapter.id)) && (nextChapter == null || !nextChapter.id.equals(currentChapter.id))) {
            showLoadingView(true);
            // A still running chapter load is cancelled before a new one replaces it.
            if (loaderChapter != null && loaderChapter.getStatus() == AsyncTaskEx.Status.RUNNING) {
                Log.i(TAG, "*** Was running thread for prev Chapter ***");
                loaderChapter.cancel(true);
            }
            loaderChapter = new AppendChapterLoader(app, parser, currentManga, chapter, bitmapFactory, rule, onChapterLoadingListener);
            // The loader receives a clone of the chapter.
            loaderChapter.execute((ChapterItem) chapter.getClone());
        }
    }

    boolean isChapterLoading() {
        return loaderChapter != null && loaderChapter.getStatus() == AsyncTaskEx.Status.RUNNING;
    }

    void openPage(MangaPage mangaPage) {
        ChapterItem chapter = mangaPage.chapter;
        int prevIndex = chapter.pageIndex;
        int currIndex = mangaPage.index;
        currentPage = mangaPage;
        chapter.setPageIndex(currIndex);
        // Reaching the last page marks the chapter read and syncs it; e.g. with 20 pages this
        // happens at index 19.
        if (currIndex >= chapter.pages.size() - 1) {
            app.globalData.setReadChapterAndSync(currentManga, chapter, true);
        }
        // Looks for the following chapter only when moving forward, with no chapter load running,
        // none appended yet and the current chapter not already found to be last.
        if (currIndex > prevIndex && !isChapterLoading() && nextChapter == null && (lastChapterId == null || !lastChapterId.equals(currentChapter.id))) {
            nextChapter = getNextPrevChapter(currentChapter.id, true);
            // No next chapter exists, so only the end is recorded before the page download check below.
            if (nextChapter == null) {
                lastChapterId = currentChapter.id;
            } else {
                // The following chapter is loaded with toLastPage, but since it is not current,
                // appendPages only refreshes the adapter for it.
                loaderChapter = new AppendChapterLoader(app, parser, currentManga, nextChapter, bitmapFactory, ChangeChapterRule.toLastPage, onChapterLoadingListener);
                loaderChapter.execute((ChapterItem) nextChapter.getClone());
            }
        }
        // Starts a single page download when the chapter loader is not itself handling this index
        // and the page has no name, is empty or has no stored file.
        if (loaderChapter != null && loaderChapter.isNotLoadingLink(currIndex)) {
            PageItem page = chapter.pages.get(currIndex);
            if (page.IsEmpty() || GlobalStringUtils.isEmpty(page.PageName) || !GlobalFilesUtils.existBitmap(chapter.storeDir + page.PageName))
                startLoadPageInThread(mangaPage, currIndex);
        }
    }

    /**
     * Only asserts its precondition that a page is current.
     */
    void unselectPage(MangaPage currentPage) {
        assert (currentPage != null);
    }

    public void loadBigPage(MangaPage mangaPage, final ViewHolder holder) {
        PageItem page = mangaPage.page;
        Log.i(TAG, "loadBigPage: " + mangaPage.index + ", " + page.PageName);
        String file = mangaPage.chapter.storeDir + page.PageName;
        // Skipped when the page is empty or the row already shows or loads this same file.
        if (!page.IsEmpty() && !holder.getThisPagePlaced(file)) {
            holder.pageUri = file;
            if (mangaPage.height > 0) {
                // With a known size the row height is computed from the saved zoom, list width and
                // image size, so the list keeps its layout before decoding.
                holder.lp.height = ImageZoomView.getInternalHeight(mangaPage.zoom, viewList.getWidth(), mangaPage.width, mangaPage.height);
            } else
                holder.lp.height = viewList.getHeight() / 2;
            // When the file is not on disk yet, nothing is decoded; announcePageLoaded rebinds the
            // row once the download ends.
            if ((new File(file)).exists()) {
                Log.i(TAG, "loadImage big:" + page.PageName);
                holder.pagePlaced = PagePlaced.loading;
                bitmapFactory.loadImageAsync(page.getLink(), file, new BitmapHackFactory.OnBitmapDecodeListener() {
                    @Override
                    public Bitmap getDecodeBitmap(String loadUri, String saveUri) {
                        String fn2 = null;
                        // For parsers that split pages in two halves, the second half's stored
                        // file is passed to the decoder too.
                        if (parser.useTwoHalfePage) {
                            String link2 = parser.getPageItemSecondHalf(saveUri);
                            fn2 = mangaPage.chapter.storeDir + ParserClass.getPageName(link2);
                        }
                        return ChapterLoaderTask.loadBitmapForPage(saveUri, fn2, bitmapFactory);
                    }
                }, new ImageDownloader.OnImageLoadedListener() {
                    @Override
                    public void imageLoaded(String imageUrl, String fn, Bitmap imageBitmap) {
                        // The row may have been rebound to another page while decoding, so a
                        // result for a different file is dropped.
                        if (fn.equals(holder.pageUri)) {
                            long a = System.currentTimeMillis();
                            holder.setBitmap(imageBitmap);
                            Log.d(TAG, "TimeLen.setBitmap:" + (System.currentTimeMillis() - a) + "ms");
                            if (imageBitmap != null) {
                                mangaPage.pageLoaded(imageBitmap.getWidth(), imageBitmap.getHeight());
                                // The size is recorded and saved zoom and pan restored before the
                                // row height is taken from the zoom view, so the height reflects
                                // the restored zoom.
                                mangaPage.applyProps(holder.zoomView);
                                holder.lp.height = holder.zoomView.getInternalHeight();
                                Log.d(TAG, "TimeLen.imageLoaded:" + (System.currentTimeMillis() - a) + "ms");
                                a = System.currentTimeMillis();
                                viewList.redrawLayout(true, false);
                                Log.d(TAG, "TimeLen.setBitmap.notifyDataSetChanged:" + (System.currentTimeMillis() - a) + "ms");
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void refreshPage() {
        // Rebinds the current row, reloading its image if the bitmap state is empty.
        if (currentChapter != null) {
            int itemIndex = getCurrentItemIndex();
            View view = getCurrentView(itemIndex);
            if (view != null)
                adapter.getView(itemIndex, view, null);
        }
    }

    @Override
    public Bitmap getBitmapPage() {
        // Returns the bitmap shown in the current row, or null when that row has no view.
        int currIndex = viewList.getCurrentItem();
        View view = getCurrentView(currIndex);
        Bitmap bitmap;
        if (view == null)
            bitmap = null;
        else {
            ViewHolder holder = (ViewHolder) view.getTag();
            bitmap = holder.zoomView.getBitmap();
        }
        return bitmap;
    }

    @Override
    public void nextPage(boolean next) {
        int index = getCurrentItemIndex();
        if (next)
            index++;
        else
            index--;
        // Moves one item and ignores steps past either end, e.g. going back from index 0 gives -1,
        // which is dropped.
        if (index >= 0 && index < pages1.size())
            setCurrentItemIndex(index);
    }

    private void addPage(MangaPage page, boolean reverseDirection) {
        // Only called with false here, so pages are always appended at the end.
        if (reverseDirection)
            pages1.add(0, page);
        else
            pages1.add(page);
    }

    int getPageIndexToViewIndex(int index) {
        // Vertical reading keeps page order, so the view index equals the page index.
        return index;
    }

    public boolean startLoadPageInThread(final MangaPage m, final int pageIndex) {
        // A running load of the same page index is left alone and false returned; a load of
        // another index is cancelled first.
        if (loaderPage != null && loaderPage.getStatus() == AsyncTaskEx.Status.RUNNING) {
            if (loaderPage.getPageIndex() == pageIndex) {
                return false;
            }
            loaderPage.cancel(true);
        }
        loaderPage = new PageLoaderTask(app, parser, m.chapter, pageIndex, onChapterLoadingListener);
        // The task receives a clone of the page item.
        loaderPage.execute(m.page.getClone());
        return true;
    }

    void removePagesChapter(ChapterItem chapter) {
        Log.i(TAG, "removePagesChapter: " + chapter.title);
        viewList.safeRemoveStart();
        // Walks backwards so removals do not shift the indices still to be visited; each row is
        // removed from the list before its entry leaves pages1.
        for (int i = pages1.size() - 1; i >= 0; i--) {
            MangaPage p = pages1.get(i);
            if (p.chapter.id.equals(chapter.id)) {
                viewList.safeRemoveItem(i);
                pages1.remove(p);
            }
        }
        viewList.safeRemoveEnd();
    }
}
