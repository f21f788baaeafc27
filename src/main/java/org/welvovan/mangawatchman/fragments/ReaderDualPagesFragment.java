/*
 * Shows a manga chapter in a ViewPager, either as one image per pager position in portrait or as
 * two-page spreads in any other orientation. DualPageChapterLoader reports pages through listener
 * callbacks, and each callback posts a Runnable that wraps the page in a MangaPage. addPage then
 * stores that entry in both singlePages (spreads split in two) and dualPages, and the orientation
 * decides which of them also go into `pages`, the list the adapter reads. A shared loading
 * placeholder sits at whichever end pages are still arriving, and chapter-jump markers at the ends
 * call nextChapter when the pager lands on them. Selecting a page updates the chapter's stored
 * page index and marks the chapter read at its last page. It also starts a PageLoaderTask when the
 * image file is missing, while loadBigPage decodes files on disk into the bound views.
 */
package org.welvovan.mangawatchman.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.android.bitmap.ImageWorker;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.helpers.ChapterLoaderTask;
import org.welvovan.mangawatchman.helpers.DualPageChapterLoader;
import org.welvovan.mangawatchman.helpers.PageLoaderTask;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;

/**
 * Fields such as currentChapter, currentManga, loaderChapter, loaderPage, parser, bitmapFactory
 * and contentView are not declared in this class and come from its superclass chain.
 */
public class ReaderDualPagesFragment extends BaseReaderFragment {
    /**
     * Same object as viewPager, typed as a ViewGroup; loadPages walks its children to clear their
     * images.
     */
    public ViewGroup baseViewPager;
    LayoutInflater inflater;
    private ViewPager viewPager;
    private PageAdapter adapter;
    /**
     * Last entry passed to openPage; it is handed to unselectPage before the next selection is
     * handled.
     */
    protected MangaPage currentPage;
    /**
     * The very ArrayList the adapter wraps, so every edit must be followed by a
     * notifyDataSetChanged before the pager reads it again.
     */
    protected ArrayList<MangaPage> pages = new ArrayList<MangaPage>();
    /**
     * One entry per loader callback (single page, spread or chapter marker); the landscape source
     * for `pages`.
     */
    protected ArrayList<MangaPage> dualPages = new ArrayList<MangaPage>();
    /**
     * Same content with every spread split into two single entries; the portrait source for
     * `pages`.
     */
    protected ArrayList<MangaPage> singlePages = new ArrayList<MangaPage>();
    /**
     * One shared placeholder, removed by identity before each insertion and put back at an end; it
     * is held in neither singlePages nor dualPages.
     */
    MangaPage loadingPage = new MangaPage();
    /**
     * True only while the fragment rebuilds `pages` itself, so the selections the pager fires
     * during that notify open no page and jump to no chapter; always reset in a finally block.
     */
    protected boolean selfAdapterChanged = false;
    /**
     * Set by loadPages from the chapter's place in the manga's chapter list; addGoToPage adds no
     * marker in a direction whose flag is false.
     */
    boolean hasNextChapter = false;
    boolean hasPrevChapter = false;
    boolean allowDualPages = false;

    /**
     * Cached orientation flag read by addPage to decide whether singles or spreads enter `pages`;
     * refreshed in onConfigChanged.
     */
    private boolean isVertical;

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // Selections caused by the fragment's own list rebuilds are ignored here.
            if (selfAdapterChanged) return;
            unselectPage(currentPage);

            // position is an index into `pages`, the same list the adapter counts.
            MangaPage mangaPage = pages.get(position);
            // A chapter-jump marker opens the next chapter at its first page, or the previous one
            // at its last page; the loading placeholder opens nothing.
            if (mangaPage.kind == PageKind.toNextChapter || mangaPage.kind == PageKind.toPrevChapter) {
                boolean toNext = mangaPage.kind == PageKind.toNextChapter;
                nextChapter(toNext, toNext ? ChangeChapterRule.toFirstPage : ChangeChapterRule.toLastPage);
            } else if (mangaPage.kind != PageKind.loading) {
                openPage(mangaPage);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        allowDualPages = AppUtils.isTablet(getActivity());
        // Read once here; a later rotation is picked up in onConfigChanged.
        isVertical = isVertical();
        this.inflater = inflater;
        contentView = inflater.inflate(R.layout.reader_pages,
                null);
        viewPager = (ViewPager) contentView.findViewById(R.id.viewpager);
        baseViewPager = viewPager;
        // The pager keeps one page on each side of the current one instantiated, so only a few
        // views are bound at once.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(onPageChangeListener);
        // The adapter wraps `pages` directly; getPageAdapterView does the binding.
        adapter = createAdapter(inflater);
        viewPager.setAdapter(adapter);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    boolean isVertical() {
        // Any orientation other than portrait counts as not vertical and gets spreads.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onConfigChanged() {
        super.onConfigChanged();
        isVertical = isVertical();
        // Nothing to rebuild before a chapter has produced entries.
        if (pages.size() != 0) {
            MangaPage mangaPage = pages.get(viewPager.getCurrentItem());
            // The lowest chapter page index shown is kept so the same page stays in view after the
            // switch: a spread of indexes 4 and 5 yields 4, and in portrait the single entry for 4
            // is chosen. A marker or the placeholder yields -1, and getPageIndexToViewIndex(-1)
            // also returns -1.
            int index = mangaPage.getPageIndex();
            // The placeholder is in neither source list, so it is not carried into the rebuilt
            // list.
            pages.clear();
            if (isVertical) {
                pages.addAll(singlePages);
            } else {
                pages.addAll(dualPages);
            }
            // The rebuild makes the pager re-select, which would otherwise call openPage or jump
            // chapters.
            selfAdapterChanged = true;
            try {
                adapterNotifyDataSetChanged();
            } finally {
                selfAdapterChanged = false;
            }
            setCurrentItemIndex(getPageIndexToViewIndex(index), false);
        }
    }


    PageAdapter createAdapter(LayoutInflater inflater) {
        // getView is routed to getPageAdapterView; ImageWorker.onImageViewWrapper is what
        // destroyItem uses to clear bitmaps from views it recycles.
        return new PageAdapter(activity, pages, ImageWorker.onImageViewWrapper) {
            @Override
            public View getView(int position, View contentView,
                                ViewGroup parent) {
                return getPageAdapterView(position, contentView, parent);
            }
        };
    }

    void adapterNotifyDataSetChanged() {
        // Callers edit `pages` before calling this, so the item read here is whatever now sits at
        // the pager's old position in the updated list.
        int index = viewPager.getCurrentItem();
        MangaPage page = index < adapter.getCount() ? adapter.getItem(index) : null;
        boolean toStart = index == 0;
        boolean loading = page != null && page.kind == PageKind.loading;
        adapter.notifyDataSetChanged();
        // When that item is the placeholder, the pager is stepped once toward content: forward
        // from position 0, where a front placeholder sits, otherwise one position back.
        if (loading) {
            if (toStart)
                viewPager.setCurrentItem(index + 1);
            else
                viewPager.setCurrentItem(index - 1);
        }
    }

    /**
     * Null when the pager has not instantiated that entry, because destroyItem clears
     * MangaPage.view; an out-of-range position throws from ArrayList.get.
     */
    View getCurrentView(int value) {
        return adapter.getCurrentView(value);
    }

    int getCurrentItemIndex() {
        return viewPager.getCurrentItem();
    }

    void setCurrentItemIndex(int value, boolean smooth) {
        viewPager.setCurrentItem(value, smooth);
    }

    /**
     * Applied to each page view when it is bound, so views bound before a change keep the previous
     * listener until they are rebound.
     */
    View.OnTouchListener onTouchListener;

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    @Override
    public void openChapter(ChapterItem chapter, ChangeChapterRule startPosition) {
        Log.d("BaseReaderFragment", "openChapter - " + chapter.title);
        this.currentChapter = chapter;
        // 2 when the chapter reports itself downloaded for the manga's parser, otherwise 1.
        this.readKind = chapter.checkDownload(currentManga.parserId) ? 2 : 1;
        actionBar.setTitle(currentChapter.title);
        showLoadingView(true);

        // A loader still running for an earlier chapter is cancelled; loadPages also drops
        // callbacks whose chapter id is not the current one.
        if (loaderChapter != null
                && loaderChapter.getStatus() == AsyncTaskEx.Status.RUNNING) {
            Log.i("BaseReaderFragment",
                    "*** Was running thread for prev Chapter ***");
            loaderChapter.cancel(true);
        }

        loaderChapter = new DualPageChapterLoader(app, parser, currentManga, chapter,
                bitmapFactory, startPosition, onChapterLoadingListener);
        ((DualPageChapterLoader) loaderChapter).onChapterDualPagesLoadingListener = this.onChapterDualPagesLoadingListener;
        // The loader is run on chapter.getClone() rather than on the chapter object this fragment
        // keeps.
        loaderChapter.execute((ChapterItem) chapter.getClone());

    }

    /**
     * Called from onPageSelected for real page entries only, never for markers or the placeholder.
     */
    void openPage(MangaPage mangaPage) {
        int index = mangaPage.getPageIndex();
        int indexMax = mangaPage.getMaxPageIndex();

        currentPage = mangaPage;

        // A spread stores its higher index only when that is the chapter's last page, otherwise
        // its lower index: with 10 pages, a spread of 8 and 9 stores 9, while 6 and 7 stores 6.
        if (currentChapter.pages.size() - 1 == indexMax)
            currentChapter.setPageIndex(indexMax);
        else
            currentChapter.setPageIndex(index);

        // Reaching the last page, alone or as part of a spread, marks the chapter read and syncs
        // it.
        if (indexMax == currentChapter.pages.size() - 1)
            app.globalData.setReadChapterAndSync(currentManga, currentChapter, true);

        // Only the lower page of a spread is checked here, and only when the loader's
        // isNotLoadingLink accepts that index.
        if (loaderChapter != null && loaderChapter.isNotLoadingLink(index)) {
            PageItem page = currentChapter.pages.get(index);
            // A reload is started when the item is empty, has no file name, or its file is not in
            // the chapter's store directory.
            if (page.IsEmpty() ||
                    GlobalStringUtils.isEmpty(page.PageName) ||
                    !GlobalFilesUtils.existBitmap(currentChapter.storeDir
                            + page.PageName)) {
                startLoadPageInThread(page, index);
            }
        }
    }

    void unselectPage(MangaPage mangaPage) {
    }

    /**
     * Each callback defers its work to a Runnable posted on ApplicationEx.handler, which is why
     * the captured arguments are final; all edits to the lists and adapter happen inside run().
     */
    ChapterLoaderTask.OnChapterDualPagesLoadingListener onChapterDualPagesLoadingListener = new ChapterLoaderTask.OnChapterDualPagesLoadingListener() {
        @Override
        public void addGoToPage(final boolean toNext, final boolean skipTitleCheckBeforeJump) {
            ApplicationEx.handler.post(new Runnable() {
                @Override
                public void run() {
                    // True only when not even the placeholder is in the list yet.
                    boolean isNewChapter = pages.size() == 0;
                    // Removing is a no-op when the placeholder is absent; it is re-added at the
                    // correct end below.
                    pages.remove(loadingPage);
                    // && binds tighter than ||, so this reads: no marker when there is no chapter
                    // in the requested direction.
                    if (toNext && !hasNextChapter || !toNext && !hasPrevChapter) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    // skipTitleCheckBeforeJump is passed as !toNext, so addPage prepends when
                    // rightToLeft differs from it. Left to right, the next marker is appended and
                    // the previous marker prepended; right to left, the next marker is prepended
                    // and the previous marker appended.
                    addPage(new MangaPage(toNext), isRightToLeft(), toNext ? false :
                            true);
                    int selectIndex = 0;
                    // In a list that started empty, a backward load puts the placeholder in front;
                    // otherwise it goes at the end and the pager is moved to position 1, off the
                    // first entry.
                    if (isNewChapter) {
                        if (skipTitleCheckBeforeJump)
                            pages.add(0, loadingPage);
                        else {
                            selectIndex = 1;
                            pages.add(loadingPage);
                        }
                    }
                    adapterNotifyDataSetChanged();
                    if (selectIndex > 0)
                        viewPager.setCurrentItem(selectIndex);
                }
            });
        }

        @Override
        public void addSinglePage(final int index, final PageItem page, final boolean skipTitleCheckBeforeJump) {
            ApplicationEx.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The placeholder is taken out so the new page lands next to the last real
                    // entry, then put back only if pages remain in the loading direction.
                    pages.remove(loadingPage);
                    addPage(new MangaPage(index, page), isRightToLeft(), skipTitleCheckBeforeJump);
                    // Backward loads keep a front placeholder while index is above 0; forward
                    // loads keep an end placeholder until the last page: with 10 pages, index 9
                    // adds none.
                    if (skipTitleCheckBeforeJump && index > 0)
                        pages.add(0, loadingPage);
                    else if (!skipTitleCheckBeforeJump && index < currentChapter.pages.size() - 1)
                        pages.add(loadingPage);
                    adapterNotifyDataSetChanged();
                    // Once the chapter's stored page arrives, the pager jumps to it without
                    // animation.
                    if (index == currentChapter.pageIndex)
                        setCurrentItemIndex(getPageIndexToViewIndex(index), false);
                }
            });
        }

        @Override
        public void addDualPage(final int index, final int index2, final PageItem page, final PageItem page2, final boolean skipTitleCheckBeforeJump) {
            ApplicationEx.handler.post(new Runnable() {
                @Override
                public void run() {
                    pages.remove(loadingPage);
                    boolean isRightToLeft = isRightToLeft();
                    // Right to left, the higher index becomes the left image; left to right, the
                    // lower one does. For indexes 4 and 5, right to left gives MangaPage(5, 4,
                    // page2, page), labelled "6" on the left and "5" on the right.
                    if (isRightToLeft) {
                        if (index < index2)
                            addPage(new MangaPage(index2, index, page2, page), isRightToLeft, skipTitleCheckBeforeJump);
                        else
                            addPage(new MangaPage(index, index2, page, page2), isRightToLeft, skipTitleCheckBeforeJump);
                    } else {
                        if (index < index2)
                            addPage(new MangaPage(index, index2, page, page2), isRightToLeft, skipTitleCheckBeforeJump);
                        else
                            addPage(new MangaPage(index2, index, page2, page), isRightToLeft, skipTitleCheckBeforeJump);
                    }

                    // Both halves must leave pages in the loading direction for the placeholder to
                    // return.
                    if (skipTitleCheckBeforeJump && index > 0 && index2 > 0)
                        pages.add(0, loadingPage);
                    else if (!skipTitleCheckBeforeJump && index < currentChapter.pages.size() - 1 && index2 < currentChapter.pages.size() - 1)
                        pages.add(loadingPage);
                    adapterNotifyDataSetChanged();

                    // Either half matching selects the spread; the lower index finds the spread in
                    // landscape and its first single in portrait.
                    if (index == currentChapter.pageIndex || index2 == currentChapter.pageIndex)
                        setCurrentItemIndex(getPageIndexToViewIndex(Math.min(index, index2)), false);
                }
            });
        }
    };

    ChapterLoaderTask.OnChapterLoadingListener onChapterLoadingListener = new ChapterLoaderTask.SimpleChapterLoadingListener() {

        @Override
        public void loadPages(long loadChapterId, ChangeChapterRule startPosition) {
            // Results for a chapter other than the current one are ignored.
            if (loadChapterId != currentChapter.id) {
                return;
            }

            showLoadingView(false);

            showReadingDirPopUpIfNeeded(false);

            // Bitmaps are cleared from bound entries and then from every pager child, and
            // holder.uri is reset so loadBigPage does not treat the previous chapter's file as
            // already loaded.
            for (MangaPage mangaPage : pages) {
                if (mangaPage.view != null) {
                    ViewHolder holder = (ViewHolder) mangaPage.view.getTag();
                    ImageWorker.onImageViewWrapper.setBitmap(holder.leftImage, null);
                    ImageWorker.onImageViewWrapper.setBitmap(holder.rightImage, null);
                }
            }

            for (int i = 0; i < baseViewPager.getChildCount(); i++) {
                View v = baseViewPager.getChildAt(i);
                ViewHolder holder = (ViewHolder) v.getTag();

                ImageWorker.onImageViewWrapper.setBitmap(holder.leftImage, null);
                ImageWorker.onImageViewWrapper.setBitmap(holder.rightImage, null);
                holder.uri = null;
            }

            // All three lists restart with only the placeholder.
            pages.clear();
            singlePages.clear();
            dualPages.clear();
            pages.add(loadingPage);
            adapter.notifyDataSetChanged();
            hasNextChapter = false;
            hasPrevChapter = false;

            // The current chapter is found by id: the first chapter in the list has no previous
            // one, and the last has no next one.
            for (int i = 0; i < currentManga.Chapters.size(); i++) {
                BaseChapterItem chapter = currentManga.Chapters.get(i);

                if (chapter.id.equals(currentChapter.id)) {

                    hasPrevChapter = i > 0;
                    hasNextChapter = i < currentManga.Chapters.size() - 1;
                    break;
                }
            }

            // Guarded so that the re-selection during this rebuild opens nothing.
            selfAdapterChanged = true;
            try {
                adapterNotifyDataSetChanged();
            } finally {
                selfAdapterChanged = false;
            }

            // toFirstPage sets 0, byIndex keeps the stored index, toLastPage sets the last index
            // and returns before the wrap below, and any other rule returns with no change.
            switch (startPosition) {
                case toFirstPage:
                    currentChapter.pageIndex = 0;
                    break;
                case byIndex:
                    break;
                case toLastPage:
                    currentChapter.pageIndex = currentChapter.pages.size() - 1;
                    return;
                default:
                    return;
            }

            // A stored index on the last page of a multi-page chapter restarts at 0: with 12
            // pages, 11 becomes 0; a one-page chapter keeps 0.
            int count = currentChapter.pages.size();
            if (count > 1) {
                if (currentChapter.pageIndex == count - 1) {
                    currentChapter.pageIndex = 0;
                }
            }
        }

        @Override
        public void endReadChapterAfterCancel(long loadChapterId) {
            // Acts only for the current chapter.
            if (loadChapterId == currentChapter.id) {
                endReadChapter();
                DownloadService.announceDownloadFinish(activity, 0L, 0L);
            }
        }

        @Override
        public void somePageWasDownloaded(long loadChapterId) {
            if (loadChapterId == currentChapter.id) {
                mSomePageWasDownloaded = true;
            }
        }

        @Override
        public void announcePageLoaded(boolean isSuccessfult, int pageIndex,
                                       String filename, int bitmapWidth, int bitmapHeight,
                                       long loadChapterId) {
            // The entry holding the page is found by chapter index; its view is rebound only if
            // the pager has it instantiated, so loadBigPage can pick up the new file.
            int viewIndex = getPageIndexToViewIndex(pageIndex);
            if (viewIndex >= 0 && viewIndex < pages.size()) {
                MangaPage currPage = pages.get(viewIndex);
                MangaPage nextPage = null;
                MangaPage prevPage = null;
                if (viewIndex + 1 < pages.size())
                    nextPage = pages.get(viewIndex + 1);
                if (viewIndex - 1 >= 0)
                    prevPage = pages.get(viewIndex - 1);

                if (currPage.isMyPageIndex(pageIndex) ||
                        (nextPage != null && nextPage.isMyPageIndex(pageIndex)) ||
                        (prevPage != null && prevPage.isMyPageIndex(pageIndex))) {
                    View v = getCurrentView(viewIndex);
                    if (v != null) {
                        getPageAdapterView(viewIndex, v, null);
                    }
                }
            }
        }
    };

    /**
     * Decodes one page file into one side of a bound view. holder.uri records the file last
     * requested for this view, and a match means that side counts as already loaded, so decoding
     * is skipped. One uri field serves both sides, so in a spread the right-hand call replaces the
     * value set by the left one.
     */
    public void loadBigPage(PageItem page, final boolean isLeftPage, final View view, final ViewHolder holder, final ImageView imageView) {
        final String file = currentChapter.storeDir + page.PageName;
        boolean pageLoaded = file.equals(holder.uri);
        if (isLeftPage)
            holder.pageLeftLoaded = pageLoaded;
        else
            holder.pageRightLoaded = pageLoaded;

        if (!page.IsEmpty() && page.PageName != null
                && page.PageName.length() > 0 && !pageLoaded) {
            // Decoding starts only when the file is on disk; otherwise the side stays unloaded
            // under the loading overlay.
            if (new File(file).exists()) {
                Log.i("BaseReaderFragment", "loadImage big:" + page.PageName);
                holder.uri = file;
                bitmapFactory.loadImageAsync(page.getLink(), file,
                        new BitmapHackFactory.OnBitmapDecodeListener() {
                            @Override
                            public Bitmap getDecodeBitmap(String uri, String filename) {

                                String filename2 = null;
                                // With a two-half parser, the second half's file is derived from
                                // the first file name and passed along to
                                // ChapterLoaderTask.loadBitmapForPage.
                                if (parser.useTwoHalfePage) {
                                    String link2 = parser.getPageItemSecondHalf(filename);
                                    filename2 = currentChapter.storeDir
                                            + ParserClass.getPageName(link2);
                                }
                                Bitmap bitmap = ChapterLoaderTask.loadBitmapForPage(filename, filename2, bitmapFactory);
                                return bitmap;
                            }
                        }, new ImageDownloader.OnImageLoadedListener() {
                    @Override
                    public void imageLoaded(String uri, String filename,
                                            Bitmap bitmap) {
                        // A null bitmap leaves that side marked unloaded and the overlay up; a
                        // successful load of either side ends the overlay.
                        ImageWorker.onImageViewWrapper.setBitmap(imageView, bitmap);
                        if (isLeftPage) {
                            holder.pageLeftLoaded = bitmap != null;
                            if (holder.pageLeftLoaded) {
                                ViewHelper.endSetEmptyView(view,
                                        R.id.view_loading);
                            }
                        } else {
                            holder.pageRightLoaded = bitmap != null;
                            if (holder.pageRightLoaded) {
                                ViewHelper.endSetEmptyView(view,
                                        R.id.view_loading);
                            }
                        }
                        // Cleared after delivery, so a later bind of this view decodes the file
                        // again.
                        holder.uri = null;
                    }
                });
            }
        }
        if (!pageLoaded) {
            ViewHelper.beginSetEmptyView(view, R.id.view_loading);
        }
    }

    /**
     * Binds entry `position` into a recycled view, or inflates one when none is given, keeping a
     * ViewHolder in the view's tag. The adapter calls it, and so do announcePageLoaded and
     * refreshPage with a null parent to rebind a view in place. Labels are 1-based: indexes {4, 5}
     * show "5" and "6".
     */
    public View getPageAdapterView(int position, View contentView,
                                   ViewGroup parent) {
        MangaPage page = pages.get(position);

        ViewHolder holder;

        if (contentView == null) {
            contentView = inflater.inflate(R.layout.reader_dual, null);
            holder = new ViewHolder(contentView);
            contentView.setTag(holder);
        } else
            holder = (ViewHolder) contentView.getTag();

        settingsVisuals(holder);

        contentView.setOnTouchListener(onTouchListener);

        // Markers and the placeholder have no PageItems and show only text in the left half.
        if (page.pages == null) {
            holder.rightLayout.setVisibility(View.INVISIBLE);

            switch (page.kind)
            {
                // Only the placeholder raises the loading overlay; markers show their label alone.
                case loading:
                    ViewHelper.beginSetEmptyView(contentView, R.id.view_loading);
                    holder.leftText.setText(R.string.process_loading);
                    break;
                case toNextChapter:
                    holder.leftText.setText(R.string.to_next_chapter);
                    break;
                case toPrevChapter:
                    holder.leftText.setText(R.string.to_prev_chapter);
                    break;
            }

        } else if (page.pages.length == 1) {
            holder.rightLayout.setVisibility(View.INVISIBLE);
            holder.leftText.setText("" + (page.indexes[0] + 1));
            loadBigPage(page.pages[0], true, contentView, holder, holder.leftImage);
        } else if (page.pages.length == 2) {
            holder.rightLayout.setVisibility(View.VISIBLE);
            holder.leftText.setText("" + (page.indexes[0] + 1));
            holder.rightText.setText("" + (page.indexes[1] + 1));
            loadBigPage(page.pages[0], true, contentView, holder, holder.leftImage);
            loadBigPage(page.pages[1], false, contentView, holder, holder.rightImage);
        }


        return contentView;

    }

    @Override
    public void refreshPage() {
        if (currentChapter != null) {
            // Rebinds the view holding the chapter's stored page, if one is instantiated.
            int viewIndex = getPageIndexToViewIndex(currentChapter.pageIndex);
            View v = getCurrentView(viewIndex);
            if (v != null) {
                getPageAdapterView(viewIndex, v, null);
            }
        }
    }

    @Override
    public Bitmap getBitmapPage() {
        // The image of the shown spread that holds the current page, once it is decoded.
        int viewIndex = getPageIndexToViewIndex(currentChapter.pageIndex);
        View view = viewIndex >= 0 ? getCurrentView(viewIndex) : null;
        if (view == null)
            return null;
        ViewHolder holder = (ViewHolder) view.getTag();
        int[] indexes = pages.get(viewIndex).indexes;
        // The right image is chosen only for a spread whose second index is the current page: a
        // right-to-left spread {5, 4} with page index 4 returns the right image.
        boolean right = indexes.length > 1 && indexes[1] == currentChapter.pageIndex;
        if (!(right ? holder.pageRightLoaded : holder.pageLeftLoaded))
            return null;
        return ((BitmapDrawable) (right ? holder.rightImage : holder.leftImage).getDrawable()).getBitmap();
    }

    @Override
    public void nextPage(boolean toNext) {
        // Steps by pager positions, so in landscape one step moves a whole spread; stepping onto a
        // marker changes chapter through onPageSelected. Out-of-range targets are ignored.
        int index = getCurrentItemIndex();
        if (toNext) index++;
        else index--;
        if (index >= 0 && index < pages.size())
            setCurrentItemIndex(index, true);
    }

    /**
     * Prepends when rightToLeft differs from skipTitleCheckBeforeJump, otherwise appends. The
     * local `pages` shadows the field, and `this.pages` is the adapter's list.
     */
    private void addPage(MangaPage item, boolean rightToLeft, boolean skipTitleCheckBeforeJump) {
        MangaPage[] pages = item.splitPages();


        if (rightToLeft ^ skipTitleCheckBeforeJump) {
            // Prepending walks the halves backward so they keep their order at the front: halves
            // {5, 4} insert 4 and then 5 at position 0, leaving 5, 4.
            for (int i = pages.length - 1; i >= 0; i--) {
                MangaPage p = pages[i];
                singlePages.add(0, p);
                if (isVertical) this.pages.add(0, p);
            }
            dualPages.add(0, item);
            if (!isVertical) this.pages.add(0, item);
        } else {
            for (int i = 0; i < pages.length; i++) {
                MangaPage p = pages[i];
                singlePages.add(p);
                if (isVertical) this.pages.add(p);
            }
            dualPages.add(item);
            if (!isVertical) this.pages.add(item);
        }
    }


    /**
     * One pager entry: indexes and pages are parallel arrays of one or two items, or both null for
     * a marker or the placeholder. view holds the bound view while the pager has the entry
     * instantiated.
     */
    public static class MangaPage {
        final private int[] indexes;
        final PageKind kind;
        final PageItem[] pages;
        View view;

        public MangaPage(int index, PageItem pageItem) {
            this.indexes = new int[]{index};
            this.kind = PageKind.singleImage;
            this.pages = new PageItem[]{pageItem};
        }

        public MangaPage(int leftIndex, int rightIndex, PageItem leftPageItem, PageItem rightPageItem) {
            this.indexes = new int[]{leftIndex, rightIndex};
            this.kind = PageKind.dualImage;
            this.pages = new PageItem[]{leftPageItem, rightPageItem};
        }

        public MangaPage(boolean isNextChapter) {
            this.indexes = null;
            this.kind = isNextChapter ? PageKind.toNextChapter : PageKind.toPrevChapter;
            this.pages = null;
        }

        public MangaPage() {
            this.indexes = null;
            this.pages = null;
            this.kind = PageKind.loading;
        }

        public int getPageIndex() {
            // The lower chapter index, or -1 for a marker or the placeholder: {5, 4} gives 4.
            return pages != null && indexes != null ? (indexes.length > 1 ? Math.min(indexes[0], indexes[1]) : indexes[0]) : -1;
        }

        public int getMaxPageIndex() {
            return pages != null && indexes != null ? (indexes.length > 1 ? Math.max(indexes[0], indexes[1]) : indexes[0]) : -1;
        }

        /**
         * Always false for markers and the placeholder, whose indexes are null.
         */
        public boolean isMyPageIndex(int index) {
            if (indexes != null) {
                for (int ind : indexes)
                    if (ind == index)
                        return true;
            }
            return false;
        }

        /**
         * A spread splits into two singles in stored order; anything else returns itself, so a
         * marker object is put into both singlePages and dualPages.
         */
        public MangaPage[] splitPages() {
            if (pages != null && pages.length > 1)
                return new MangaPage[]{
                        new MangaPage(indexes[0], pages[0]),
                        new MangaPage(indexes[1], pages[1]),
                };
            else
                return new MangaPage[]{this};
        }
    }

    enum PageKind {
        singleImage,
        dualImage,
        toNextChapter,
        toPrevChapter,
        loading
    }

    /**
     * uri is the file last requested for decoding into this view; the flags record whether each
     * side currently shows a decoded bitmap.
     */
    public static class ViewHolder {
        ImageView leftImage;
        ImageView rightImage;
        TextView leftText;
        TextView rightText;
        ViewGroup rightLayout;
        String uri;

        boolean pageLeftLoaded = false;
        boolean pageRightLoaded = false;


        public ViewHolder(View rootView) {
            leftImage = (ImageView) rootView.findViewById(R.id.image_left);
            rightImage = (ImageView) rootView.findViewById(R.id.image_right);
            leftText = (TextView) rootView.findViewById(R.id.page_number_left);
            rightText = (TextView) rootView.findViewById(R.id.page_number_right);
            rightLayout = (ViewGroup) rootView.findViewById(R.id.layout_right);

        }
    }

    /**
     * Reads the static preferences on every bind. Color.parseColor throws IllegalArgumentException
     * for an unparsable string; the color goes on the fragment's contentView, not on the page
     * view.
     */
    void settingsVisuals(ViewHolder holder) {
        holder.leftText.setVisibility(WatchActivity.PrefShowPageNum ? View.VISIBLE
                : View.INVISIBLE);
        holder.rightText.setVisibility(WatchActivity.PrefShowPageNum ? View.VISIBLE
                : View.INVISIBLE);

        contentView.setBackgroundColor(Color.parseColor(WatchActivity.PrefBackgroundColor));
    }

    /**
     * Returns false without starting anything when a running task already loads this page index. A
     * running task for any other index is cancelled, and the new task reports to
     * onChapterLoadingListener.
     */
    public boolean startLoadPageInThread(PageItem page, int pageIndex) {
        if (loaderPage != null && loaderPage.getStatus() == AsyncTaskEx.Status.RUNNING) {
            if (loaderPage.getPageIndex() == pageIndex)
                return false;
            else
                loaderPage.cancel(true);
        }
        loaderPage = new PageLoaderTask(app, parser, currentChapter, pageIndex, onChapterLoadingListener);
        loaderPage.execute(page.getClone());
        return true;
    }

    /**
     * Linear search for the first entry holding the chapter index, or -1 when none does: in
     * landscape [previous marker, {0,1}, {2,3}], index 3 gives 2.
     */
    int getPageIndexToViewIndex(int pageIndex) {
        int index = 0;
        for (MangaPage p : pages) {
            if (p.isMyPageIndex(pageIndex))
                return index;
            index++;
        }
        return -1;
    }

    /**
     * The MangaPage entries themselves serve as the pager's keys, and views given up by
     * destroyItem are kept in `cached` for reuse.
     */
    abstract static class PageAdapter extends PagerAdapter {

        private ArrayList<MangaPage> items;
        Context context;
        private ArrayList<View> cached = new ArrayList<View>();
        ImageWorker.OnViewWrapperListener listener;

        public PageAdapter(Context context, ArrayList<MangaPage> items, ImageWorker.OnViewWrapperListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return items.size();
        }


        @Override
        public void destroyItem(ViewGroup collection, int position, Object item) {
            long time = System.currentTimeMillis();
            MangaPage page = (MangaPage) item;
            View view = page.view;
            collection.removeView(view);
            if (view instanceof ViewGroup) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (listener != null) {
                    listener.setBitmap(holder.leftImage, null);
                    listener.setBitmap(holder.rightImage, null);
                }
                holder.uri = null;
                cached.add(view);
            }
            page.view = null;
            Log.i("ViewAdapter", "PaperView --> destroyItem2: " + collection.getChildCount() + ", " + (System.currentTimeMillis() - time));
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            MangaPage page = items.get(position);
            long time = System.currentTimeMillis();
            View v = page.view;
            // An entry keeps its own view if it still has one; otherwise a cached view is
            // recycled, or getView inflates a new one when the cache is empty.
            if (v == null) v = getFromCache();
            page.view = getView(position, v, null);
            collection.addView(page.view);
            Log.i("ViewAdapter", "PaperView --> instantiateItem2: " + collection.getChildCount() + ", " + (System.currentTimeMillis() - time));
            // Returning the entry as the key lets isViewFromObject match it by view identity.
            return page;
        }

        private View getFromCache() {
            return cached.size() > 0 ? cached.remove(0) : null;
        }

        public MangaPage getItem(int index) {
            return items.get(index);
        }

        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < items.size(); i++) {
                MangaPage item = items.get(i);
                if (item == object) return i;
            }
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            if (object == null)
                return false;

            return view != null && view == ((MangaPage) object).view;
        }

        abstract public View getView(int position, View convertView,
                                     ViewGroup parent);

        public View getCurrentView(int position) {
            // Throws for an out-of-range position; callers check range first.
            MangaPage page = items.get(position);
            return page.view;
        }

        public void refreshPage(int id) {
            Log.i("", "PAGE Id=" + id);
            // Out-of-range ids are ignored; otherwise the entry's current view is rebound, or a
            // view is created when it has none.
            if (id >= 0 && id < items.size()) {
                MangaPage page = items.get(id);
                page.view = getView(id, page.view, null);
            }

        }
    }

}
