/*
 * Builds and drives a paged manga reader on top of BaseReaderFragment, with subclasses supplying
 * the actual pager view and adapter hooks. Opening a chapter starts a ChapterLoaderTask, and its
 * listener callback rebuilds the pages1 list: one MangaPage per chapter page plus optional
 * sentinel pages that jump to the previous or next chapter. Pages are ordered by reading
 * direction, so getPageIndexToViewIndex converts between chapter page indices and pager positions.
 * Selecting a pager position either opens that page, which may start a PageLoaderTask for a
 * missing image, or switches chapter. Page images are decoded asynchronously into ImageZoomView
 * holders reused across adapter views.
 */
package org.welvovan.mangawatchman.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.LongPressZoomListener;

import java.io.File;
import java.util.ArrayList;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.android.bitmap.ImageWorker;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.helpers.ChapterLoaderTask;
import org.welvovan.mangawatchman.helpers.PageLoaderTask;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;

abstract public class BaseReaderPagesFragment extends BaseReaderFragment {

	/**
	 * Container whose children are the page views; loadPages walks it to reset every holder.
	 */
	public ViewGroup baseViewPager;

	LayoutInflater inflater;


	/**
	 * Bridges pager selection to reading state: a real page is opened, a sentinel page (page ==
	 * null) switches chapter.
	 */
	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			// Selection events fired while loadPages notifies the adapter are ignored, so
			// rebuilding the list cannot trigger a chapter switch.
			if(selfAdapterChanged) return;
			unselectPage(currentPage);

			MangaPage mangaPage = pages1.get(position);
			if (mangaPage.page==null){
				// Moving forward into the next chapter starts at its first page; moving back into
				// the previous chapter starts at its last page.
				nextChapter(mangaPage.toNextChapter, mangaPage.toNextChapter ? ChangeChapterRule.toFirstPage : ChangeChapterRule.toLastPage);
			}
			else{
				openPage(mangaPage);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {}
	};

	/**
	 * Routes image updates for ImageZoomView; before replacing an image it frees the old bitmap if
	 * bitmapFactory recognises it as one of its hacked bitmaps.
	 */
	ImageWorker.OnViewWrapperListener onZoomViewWrapperListener = new ImageWorker.OnViewWrapperListener() {
		@Override
		public void setDrawable(View view, Drawable drawable) {
			ImageZoomView zv = (ImageZoomView)view;
			if (bitmapFactory.isHackedBitmap(zv.getBitmap()))
				bitmapFactory.free(zv.getBitmap());
			zv.setImageDrawable(drawable);
		}

		@Override
		public void setBitmap(View view, Bitmap bitmap) {
			ImageZoomView zv = (ImageZoomView)view;
			if (bitmapFactory.isHackedBitmap(zv.getBitmap()))
				bitmapFactory.free(zv.getBitmap());
			zv.setImage(bitmap);
		}

		@Override
		public Drawable getDrawable(View view) {
			ImageZoomView zv = (ImageZoomView)view;
			return zv.getDrawable();
		}
	};

	/**
	 * Receives results from the chapter and page loader tasks; each callback checks that the
	 * chapter id or page index still matches what is shown, so late results from an older chapter
	 * are dropped.
	 */
	ChapterLoaderTask.OnChapterLoadingListener onChapterLoadingListener = new ChapterLoaderTask.SimpleChapterLoadingListener(){

		@Override
		public void loadPages(long chapterId, ChangeChapterRule chapterRule) {
			// Results for a chapter that is no longer current are discarded.
			if (chapterId != currentChapter.id) return;
			showLoadingView(false);
			showReadingDirPopUpIfNeeded(false);

			//clean prev pages
			for(MangaPage p:pages1){
				// Clears bitmaps held by page views and resets bigPage so the old chapter's images
				// are released before the list is rebuilt.
				if (p.view!=null){
					ViewHolder holder=(ViewHolder) p.view.getTag();
					onZoomViewWrapperListener.setBitmap(holder.zoomView, null);
				}
				p.bigPage=false;
			}
			// Clearing holder.uri as well makes loadBigPage treat the reused view as unloaded and
			// decode the new page.
			for (int i=0; i<baseViewPager.getChildCount(); i++){
				View childView = baseViewPager.getChildAt(i);
				ViewHolder holder=(ViewHolder) childView.getTag();
				onZoomViewWrapperListener.setBitmap(holder.zoomView, null);
				holder.uri=null;
			}
			pages1.clear();
			adapterNotifyDataSetChanged();

			//view pages
			int page=0;

			// set move to next/prev chapter
			hasNextChapter=false;
			hasPrevChapter=false;
			// Finds the current chapter's position in the manga's chapter list; if it is not
			// found, both flags stay false and no sentinel pages are added.
			for (int i=0; i<currentManga.Chapters.size(); i++) {
				BaseChapterItem chapterItem = currentManga.Chapters.get(i);
				if (chapterItem.id.equals(currentChapter.id)) {
					hasPrevChapter = i > 0;
					hasNextChapter = i < currentManga.Chapters.size() - 1;
					break;
				}
			}

			boolean isRightToLeft = isRightToLeft();
			// In right-to-left mode addPage inserts each page at the front, so the list ends up
			// reversed, for example pages 0,1,2 become 2,1,0.
			for (PageItem pageItem: currentChapter.pages) {
				addPage(new MangaPage(page++, pageItem), isRightToLeft, false);
			}

			// это последняя страница для чтения...
			if (hasPrevChapter)
				addPage(new MangaPage(false), isRightToLeft, true);
			// Sentinels go at the reading-direction ends: previous before page 0 and next after
			// the last page, which in right-to-left mode means next at index 0 and previous at the
			// end.
			if (hasNextChapter)
				addPage(new MangaPage(true), isRightToLeft, false);

			int vpPageIndex = 0;
			// toFirstPage deliberately falls through into byIndex after resetting pageIndex to 0.
			switch (chapterRule){
				case toFirstPage:
					currentChapter.pageIndex =0;
				case byIndex:

					// если это последняя страница в главе
					int countPageChapter = currentChapter.pages.size();
					// Reopening a chapter saved at its last page restarts it at 0; with 10 pages,
					// a saved index of 9 becomes 0, while a one-page chapter keeps index 0.
					if(countPageChapter>1 && currentChapter.pageIndex==countPageChapter-1){
						currentChapter.pageIndex =0;
					}
					vpPageIndex = getPageIndexToViewIndex(currentChapter.pageIndex);

					break;
				case toLastPage:
					vpPageIndex = getPageIndexToViewIndex(currentChapter.pages.size() - 1);
					break;
			}
			// The flag is reset in finally so that an exception from the adapter cannot leave page
			// selection permanently suppressed.
			selfAdapterChanged = true;
			try{
				adapterNotifyDataSetChanged();
			}finally {
				selfAdapterChanged = false;
			}

			// The position is set without animation after the adapter knows the new pages.
			setCurrentItemIndex(vpPageIndex, false);
		}

		@Override
		public void endReadChapterAfterCancel(long chapterId) {
			if (chapterId == currentChapter.id ) {
				endReadChapter();

				// Reports the download as finished once reading of the current chapter is ended
				// after a cancel.
				DownloadService.announceDownloadFinish(activity, 0, 0);
			}
		}

		@Override
		public void somePageWasDownloaded(long chapterId) {
			if (chapterId == currentChapter.id) {
				// The flag is only recorded here; this callback does not refresh any view.
				mSomePageWasDownloaded=true;
			}
		}

		@Override
		public void announcePageLoaded(boolean result, int pageIndex, String uri, int width, int height, long chapterLoadingKey) {
			// Only pages at the current index or one step either side are refreshed, because pages
			// further away have no live view worth updating.
			if (currentChapter.pageIndex != pageIndex && currentChapter.pageIndex-1 != pageIndex
					&& currentChapter.pageIndex+1 != pageIndex) return;

			// The chapter page index is converted to a pager position before looking up the view.
			pageIndex = getPageIndexToViewIndex(pageIndex);

			View child = getCurrentView(pageIndex);
			if (child!=null){
				getPageAdapterView(pageIndex, child, null);
			}

		}
	};


	public BaseReaderPagesFragment() {
		super();
	}



	@Override
	public void setOnTouchListener(View.OnTouchListener onTouchListener){
		this.onTouchListener = onTouchListener;
	}

	/**
	 * Switching chapters cancels any running chapter loader so that only one chapter load runs at
	 * a time.
	 */
	@Override
	public void openChapter(ChapterItem chapterItem, ChangeChapterRule rule){

		Log.d("BaseReaderFragment", "openChapter - " + chapterItem.title);

		currentChapter = chapterItem;
		// readKind is 2 when the chapter is already downloaded for this parser and 1 otherwise.
		readKind = chapterItem.checkDownload(currentManga.parserId) ? 2 : 1;

		actionBar.setTitle(chapterItem.title);

		showLoadingView(true);
		// A chapter whose id is Long.MAX_VALUE skips the loader and builds its pages from the
		// pages it already holds, keeping its stored page index.
		if (chapterItem.id == Long.MAX_VALUE){
			onChapterLoadingListener.loadPages(chapterItem.id, ChangeChapterRule.byIndex);
		}else{

			if (loaderChapter!=null && loaderChapter.getStatus()==AsyncTaskEx.Status.RUNNING){
				Log.i("BaseReaderFragment", "*** Was running thread for prev Chapter ***");
				loaderChapter.cancel(true);
			}

			loaderChapter = new ChapterLoaderTask(app, parser, currentManga, chapterItem, bitmapFactory, rule, onChapterLoadingListener);
			// The task receives a clone, so it works on its own copy of the chapter item rather
			// than on currentChapter.
			loaderChapter.execute((ChapterItem) chapterItem.getClone());
		}

	}

	/**
	 * Records the opened page and may start downloading its image; it is only called for real
	 * pages, not sentinels.
	 */
	void openPage(MangaPage mangaPage){
		int pageIndex = mangaPage.index;
		currentPage = mangaPage;


		currentChapter.setPageIndex(pageIndex);

		// Reaching the last page marks the chapter as read and syncs that state.
		if (pageIndex==currentChapter.pages.size()-1){
			app.globalData.setReadChapterAndSync(currentManga, currentChapter, true);
		}

		// No page download is started while loaderChapter is null, or while the chapter loader is
		// already fetching this page's link.
		if (loaderChapter!=null && loaderChapter.isNotLoadingLink(pageIndex)){
			PageItem pageItem = currentChapter.pages.get(pageIndex);

			// если нет страницы
			//так же проверять нужно, и если у нее на диске отсутствует
			if(pageItem.IsEmpty() || GlobalStringUtils.isEmpty(pageItem.PageName)
					|| !GlobalFilesUtils.existBitmap(currentChapter.storeDir + pageItem.PageName)){
				// The page is fetched when its item is empty, has no file name, or its file is
				// missing from storeDir.
				startLoadPageInThread(pageItem, pageIndex);
			}
		}
	}

	/**
	 * Hook called with the page being left; it does nothing here.
	 */
	void unselectPage(MangaPage currentPage){

	}


	/**
	 * Decodes the page file from the chapter's storeDir into the holder's zoom view, and shows the
	 * loading view while no image is present.
	 */
	public void loadBigPage(final MangaPage mangaPage, final View view, final ViewHolder holder) {
		final PageItem pageItem = mangaPage.page;
		Log.i("BaseReaderFragment", "loadBigPage: " + mangaPage.index + ", " + pageItem.PageName);
		final String file = currentChapter.storeDir + pageItem.PageName;

		// holder.uri is set when a decode starts and cleared when it finishes, so a match means a
		// decode of this same file is pending and no second one is started.
		holder.pageLoaded = file.equals(holder.uri);
		if (!pageItem.IsEmpty() && pageItem.PageName!=null && pageItem.PageName.length()>0
				&& !holder.pageLoaded && new File(file).exists()){

			Log.i("BaseReaderFragment", "loadImage big:"+pageItem.PageName);
			holder.uri = file;

			bitmapFactory.loadImageAsync(pageItem.getLink(), file,
					new BitmapHackFactory.OnBitmapDecodeListener() {
						@Override
						public Bitmap getDecodeBitmap(String uri, String filename) {
							String filename2=null;
							// Parsers that split a page into two halves also supply the second
							// half's file, which loadBitmapForPage receives as filename2.
							if (parser.useTwoHalfePage) {
								String link2 = parser.getPageItemSecondHalf(filename);
								filename2 = currentChapter.storeDir + ParserClass.getPageName(link2);
							}
							return ChapterLoaderTask.loadBitmapForPage(filename, filename2, bitmapFactory);
						}
					},
					new ImageDownloader.OnImageLoadedListener() {
						@Override
						public void imageLoaded(String loadUri, String saveUri, Bitmap image) {
							onZoomViewWrapperListener.setBitmap(holder.zoomView, image);
							int index = getPageIndexToViewIndex(mangaPage.index);
							// When scrolling vertically, a page that lies before the current
							// position is shown from its bottom, so that scrolling back up
							// continues from the bottom of the previous page.
							if(isVerticalScroll && index < getCurrentItemIndex()) {
								holder.zoomView.zoomControl.setPageToBottom();
							}
							// A null image leaves the page marked as not loaded, so a later
							// refresh retries the decode.
							holder.pageLoaded = image!=null;
							mangaPage.bigPage = image!=null;
							if(holder.pageLoaded)
								ViewHelper.endSetEmptyView(view, R.id.view_loading);
							holder.uri = null;
						}
					});

		}

		// This also covers a page file that does not exist yet; the loading view remains until a
		// later refresh decodes it.
		if(!holder.pageLoaded)
			ViewHelper.beginSetEmptyView(view, R.id.view_loading);

	}


	/**
	 * Binds the MangaPage at a pager position to a view, reusing the view and its ViewHolder when
	 * one is passed; container is not used.
	 */
	public View getPageAdapterView(int position, View view, ViewGroup container) {
		MangaPage mangaPage = pages1.get(position);
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.reader, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}


		//settingsVisuals
		settingsVisuals(holder);

		// setting a listener on a ImageView so that we can detect a tap
		holder.zoomView.setOnTouchListenerEx(onTouchListener);

		// Sentinel pages show only a label for the chapter switch and load no image.
		if (mangaPage.page==null){

			if(mangaPage.toNextChapter){
				holder.pageNum.setText(app.getString(R.string.to_next_chapter));
			}else{
				holder.pageNum.setText(app.getString(R.string.to_prev_chapter));

			}


		}else{

			// The page number is shown 1-based, for example index 4 of 12 pages displays as
			// "5/12".
			holder.pageNum.setText(String.format("%d/%d", mangaPage.index+1, currentChapter.pages.size()));
			loadBigPage(mangaPage, view, holder);

		}

		return view;
	}



	@Override
	public Bitmap getBitmapPage(){
		// Returns the bitmap shown for the current page, or null when that page has no live view.
		int pageIndex = getPageIndexToViewIndex(currentChapter.pageIndex);
		View child = getCurrentView(pageIndex);
		Bitmap bitmap = null;
		if (child!=null){
			ViewHolder holder=(ViewHolder)child.getTag();
			bitmap = holder.zoomView.getBitmap();
		}
		return bitmap;
	}

	@Override
	public void refreshPage(){
		if (currentChapter!=null) {
			int pageIndex = getPageIndexToViewIndex(currentChapter.pageIndex);
			View child = getCurrentView(pageIndex);
			if (child!=null){
				getPageAdapterView(pageIndex, child, null);
			}
		}
	}

	@Override
	public void nextPage(boolean forward) {

		int pageIndex = getPageIndexToViewIndex(currentChapter.pageIndex);
		View child = getCurrentView(pageIndex);
		if (child!=null){
			ViewHolder holder=(ViewHolder)child.getTag();
			if (holder!=null){
				// Paging is suppressed while the page is zoomed or panned, so that navigation taps
				// do not throw away the user's zoomed view.
				if(holder.zoomView.mZoomListener.wasZoom ||
						holder.zoomView.zoomControl.ChangedPanX ||
						holder.zoomView.zoomControl.ChangedPanY)
					return;
			}
		}

		int index = getCurrentItemIndex();
		if (forward) index++;
		else index--;
		// Positions outside pages1 are ignored, so paging past either end does nothing.
		if(index>=0 && index<pages1.size())
			setCurrentItemIndex(index, true);
	}

	/**
	 * Subclasses map a pager position to its live child view, or null when none exists.
	 */
	abstract View getCurrentView(int index);

	abstract int getCurrentItemIndex();
	abstract void setCurrentItemIndex(int index, boolean animate);

	/**
	 * Adds to the front or the end of pages1; the XOR flips the side for right-to-left reading,
	 * for example a previous-chapter sentinel (toBegin true) goes to the front for left-to-right
	 * and to the end for right-to-left.
	 */
	private void addPage(MangaPage page, boolean isRightToLeft, boolean toBegin) {
		if (isRightToLeft ^ toBegin)
			pages1.add(0, page);
		else
			pages1.add(page);
	}

	/**
	 * Mirrors the index for right-to-left reading and then shifts it by one when a sentinel sits
	 * at index 0. With 10 pages in right-to-left mode and a next chapter, page 0 becomes 9 and
	 * then 10; left-to-right with a previous chapter maps page 0 to 1.
	 */
	int getPageIndexToViewIndex(int pageIndex) {
		boolean isRightToLeft = isRightToLeft();
		if (isRightToLeft)
			pageIndex = currentChapter.pages.size() - 1 - pageIndex;

		// учитываем наличие доп. страниц хванутых назад
		return isRightToLeft && hasNextChapter || !isRightToLeft && hasPrevChapter ?
				pageIndex + 1 : pageIndex;
	}

	/**
	 * Pager contents in display order, including any chapter-switch sentinel pages.
	 */
	protected ArrayList<MangaPage> pages1 = new ArrayList<MangaPage>();
	protected MangaPage currentPage;
	/**
	 * True only while loadPages notifies the adapter; onPageSelected checks it.
	 */
	protected boolean selfAdapterChanged = false;
	boolean hasNextChapter = false;
	boolean hasPrevChapter = false;
	View.OnTouchListener onTouchListener;
	boolean isVerticalScroll = false;

	/**
	 * Applies the current display preferences to a holder each time it is bound. Scale modes 1 to
	 * 3 set fitPage to the same number; any other mode leaves fitPage as it was.
	 */
	void settingsVisuals(ViewHolder holder) {
		holder.pageNum.setVisibility(WatchActivity.PrefShowPageNum ? View.VISIBLE : View.INVISIBLE);
		holder.zoomCtrls.setVisibility(WatchActivity.PrefZoomCtrls ? View.VISIBLE : View.INVISIBLE);
		holder.zoomView.isRightToLeft = currentManga.ReadIsRightToLeft;

		if (WatchActivity.PrefScaleMode.equals(PrefsStoreHelper.SCALE_MODE_VAL[1]))
			holder.zoomView.zoomControl.fitPage = 1;
		else if (WatchActivity.PrefScaleMode.equals(PrefsStoreHelper.SCALE_MODE_VAL[2]))
			holder.zoomView.zoomControl.fitPage = 2;
		else if (WatchActivity.PrefScaleMode.equals(PrefsStoreHelper.SCALE_MODE_VAL[3]))
			holder.zoomView.zoomControl.fitPage = 3;
		// Parses the preferred background colour string and applies it to contentView.
		contentView.setBackgroundColor(Color.parseColor(WatchActivity.PrefBackgroundColor));




	}

	/**
	 * Starts loading one page. It returns false when a running task is already loading that page;
	 * otherwise any running task for another page is cancelled first, so at most one page loader
	 * runs.
	 */
	public boolean startLoadPageInThread(PageItem pageItem, int pageIndex){

		if(loaderPage!=null && loaderPage.getStatus()==AsyncTaskEx.Status.RUNNING){
			if(loaderPage.getPageIndex()==pageIndex)
				return false;
			else
				loaderPage.cancel(true);
		}

		loaderPage = new PageLoaderTask(app, parser, currentChapter, pageIndex, onChapterLoadingListener);
		loaderPage.execute(pageItem.getClone());
		return true;
	}

	abstract void adapterNotifyDataSetChanged();

	/**
	 * Caches the child views of one inflated reader layout and wires its zoom buttons to the zoom
	 * view's control.
	 */
	public static class ViewHolder {
		final ImageZoomView zoomView;
		final ZoomControls zoomCtrls;
		final ImageButton prevPage;
		final ImageButton nextPage;
		final TextView pageNum;
		String uri;
		/**
		 * Set from the uri comparison in loadBigPage and set again when a decode finishes.
		 */
		boolean pageLoaded=false;

		public ViewHolder(View view){
			zoomView=(ImageZoomView) view.findViewById(R.id.zoomview);
			zoomCtrls=(ZoomControls) view.findViewById(R.id.zoom_ctrls);
			prevPage=(ImageButton) view.findViewById(R.id.bt_page_prev);
			nextPage=(ImageButton) view.findViewById(R.id.bt_page_next);
			pageNum=(TextView) view.findViewById(R.id.tv_page_number);

			// Each holder gets its own long-press zoom listener bound to its zoom view's control.
			zoomView.mZoomListener=new LongPressZoomListener(view.getContext());
			zoomView.mZoomListener.setZoomControl(zoomView.zoomControl);
			zoomCtrls.setOnZoomInClickListener(onZoomInClick);
			zoomCtrls.setOnZoomOutClickListener(onZoomOutClick);
		}

		/**
		 * The zoom buttons call zoom with 1.5f for zoom in and 0.5f for zoom out, then
		 * startFling(0, 0, true).
		 */
		private View.OnClickListener onZoomInClick = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if (zoomView!=null){
					zoomView.zoomControl.zoom(1.5f, 0.5f, 0.5f);
					zoomView.zoomControl.startFling(0, 0, true);
				}
			}
		};

		private View.OnClickListener onZoomOutClick = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if (zoomView!=null){
					zoomView.zoomControl.zoom(0.5f, 0.5f, 0.5f);
					zoomView.zoomControl.startFling(0, 0, true);
				}
			}
		};

	}

	/**
	 * One pager entry: either a real chapter page with its index, or a sentinel with a null page
	 * that switches to the previous or next chapter.
	 */
	public static class MangaPage {
		private final int index;
		final boolean toNextChapter;
		final PageItem page;

		boolean bigPage=false;
		boolean pageLoaded=false;
		String uri;
		View view;

		public MangaPage(int index, PageItem page) {
			this.index = index;
			this.toNextChapter = false;
			this.page = page;
		}

		public MangaPage(boolean toNextChapter) {
			// Sentinels use index -1, so they can be told apart from real pages.
			this.index = -1;
			this.toNextChapter = toNextChapter;
			this.page = null;
		}

		/**
		 * Returns -1 for sentinel pages, so callers get the chapter index only for real pages.
		 */
		public int getPageIndex(){
			return index >= 0 && page != null ? index : -1;
		}
	}
}
