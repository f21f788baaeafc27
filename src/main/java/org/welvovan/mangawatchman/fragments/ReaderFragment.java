/*
 * Shows one chapter page at a time in a zoomable image view, loading chapters and pages in the
 * background. openChapter starts a ChapterLoaderTask, except for a chapter whose id is
 * Long.MAX_VALUE, which goes straight to openPage. openPage frees the current bitmap and then does
 * one of three things: it decodes an existing page file at once, waits for the file the chapter
 * loader is fetching, or starts a PageLoaderTask. The shared loader listener ignores results for
 * pages that are no longer current. When a page arrives, announcePageLoaded calls openPage again
 * so the new file is decoded. Indexes past either end of the chapter move to the adjacent chapter.
 */
package org.welvovan.mangawatchman.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.sonyericsson.zoom.DynamicZoomControl;
import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.LongPressZoomListener;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.helpers.ChapterLoaderTask;
import org.welvovan.mangawatchman.helpers.PageLoaderTask;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.PageItem;

public class ReaderFragment extends BaseReaderFragment {
	
	public static final String TAG = "ReaderFragment";
	/**
	 * Kept so that initCtrls can attach it when setOnTouchListener was called before the view
	 * existed.
	 */
	View.OnTouchListener onTouchListener;
	/**
	 * File path of the page that openPage chose to wait for because the chapter loader was already
	 * fetching it.
	 */
	String waitLoadingPage;

	private ZoomControls zoomCtrls;
	private ImageButton nextPageButton;
	private ImageButton prevPageButton;
	private TextView pageNumText;
	/**
	 * Index most recently passed to endLoadPage; -1 until the first page is shown.
	 */
	int loadedPageIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.reader, null);

    	initCtrls(contentView);

		return contentView;
	}

	@Override
	public void onResume() {

		super.onResume();

		settingsVisuals();
	}

	/**
	 * The zoom control must exist before the long-press listener is given it and before the view
	 * takes its zoom state from it.
	 */
	private void initCtrls(View view) {
    	zoomView = (ImageZoomView) view.findViewById(R.id.zoomview);
    	zoomView.zoomControl = new DynamicZoomControl();
        zoomView.mZoomListener = new LongPressZoomListener(activity);
        zoomView.mZoomListener.setZoomControl(zoomView.zoomControl);
        zoomView.setZoomState(zoomView.zoomControl.getZoomState());

		// May still be null here; setOnTouchListener attaches a later listener directly.
		zoomView.setOnTouchListenerEx(onTouchListener);
        
        zoomView.zoomControl.setAspectQuotient(zoomView.getAspectQuotient());

    	zoomCtrls = (ZoomControls) view.findViewById(R.id.zoom_ctrls);
    	pageNumText = (TextView) view.findViewById(R.id.tv_page_number);
    	nextPageButton = (ImageButton) view.findViewById(R.id.bt_page_next);
    	prevPageButton = (ImageButton) view.findViewById(R.id.bt_page_prev);

    	prevPageButton.setOnClickListener(onNextPrevPageClick);
    	nextPageButton.setOnClickListener(onNextPrevPageClick);
    	zoomCtrls.setOnZoomInClickListener(onZoomInClick);
    	zoomCtrls.setOnZoomOutClickListener(onZoomOutClick);
    }
    /**
     * Called from onResume, so preference changes show up after returning to the reader.
     */
    public void settingsVisuals(){
    	// prefs visual
    	pageNumText.setVisibility(WatchActivity.PrefShowPageNum ? View.VISIBLE : View.INVISIBLE);
    	zoomCtrls.setVisibility(WatchActivity.PrefZoomCtrls ? View.VISIBLE : View.INVISIBLE);
    	nextPageButton.setVisibility(WatchActivity.PrefUseArrowsButtons ? View.VISIBLE : View.INVISIBLE);
    	prevPageButton.setVisibility(WatchActivity.PrefUseArrowsButtons ? View.VISIBLE : View.INVISIBLE);

    	// Scale-mode values at indexes 1 to 3 map to fitPage 1 to 3; any other value leaves
    	// fitPage as it was.
    	if(WatchActivity.PrefScaleMode.equals(PrefsStoreHelper.SCALE_MODE_VAL[1]))
    		zoomView.zoomControl.fitPage = 1;
    	else if(WatchActivity.PrefScaleMode.equals(PrefsStoreHelper.SCALE_MODE_VAL[2]))
    		zoomView.zoomControl.fitPage = 2;
    	else if(WatchActivity.PrefScaleMode.equals(PrefsStoreHelper.SCALE_MODE_VAL[3]))
    		zoomView.zoomControl.fitPage = 3;
    	// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
    	contentView.setBackgroundColor(Color.parseColor(WatchActivity.PrefBackgroundColor));
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ****** Chapter
    @Override
    public void openChapter(ChapterItem chapter, ChangeChapterRule rule) {
    	currentChapter = chapter;
    	// readKind is 2 when the chapter is already downloaded for this parser, otherwise 1.
    	readKind = currentChapter.checkDownload(currentManga.parserId) ? 2 : 1;
    	actionBar.setTitle(chapter.title);
    	
    	// A chapter with this id skips the chapter loader and shows its stored page index
    	// directly.
    	if(chapter.id == Long.MAX_VALUE) {
    		openPage(chapter.pageIndex);
    		return;
    	}
    	
		// Cancelling stops the earlier chapter's task so it does not keep delivering pages while
		// the new one loads.
		if(loaderChapter != null
				&& loaderChapter.getStatus() == AsyncTaskEx.Status.RUNNING){
        	Log.i(TAG,"*** Was running thread for prev Chapter ***");
        	loaderChapter.cancel(true);
		}

		showLoadingView(true);
		// The bitmap is read before setHoldDraw and only then returned to bitmapFactory; System.gc
		// is only a hint.
		Bitmap bmp = zoomView.getBitmap();
		zoomView.setHoldDraw();
    	bitmapFactory.free(bmp);
    	System.gc();

    	loaderChapter = new ChapterLoaderTask(app, parser, currentManga, chapter, bitmapFactory, rule, onChapterLoadingListener);
        loaderChapter.execute((ChapterItem) chapter.getClone());
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ****** Page

    @Override
    public void refreshPage() {
    	if(currentChapter!=null)
    		openPage(currentChapter.pageIndex);
    }

    @Override
    public Bitmap getBitmapPage() {
    	return zoomView.getBitmap();
    }

	@Override
	public void nextPage(boolean clickIsNext) { // false if Prev button
		// The returned index may fall outside the chapter; openPage turns that into a chapter
		// change.
		int n = getNextPageIndex(currentChapter.pageIndex, clickIsNext);
		openPage(n);		
	}

	public void openPage(int index) {
		// With 10 pages, index 10 calls nextChapter(true, toFirstPage) and index -1 calls
		// nextChapter(false, toLastPage).
		if( index >= 0 && index < currentChapter.pages.size()){
			currentChapter.setPageIndex(index);
			// Reaching the last page marks the chapter as read and syncs that state.
			if(index == currentChapter.pages.size()-1)
				app.globalData.setReadChapterAndSync(currentManga, currentChapter, true);

			
			PageItem page = currentChapter.pages.get(currentChapter.pageIndex);
			Bitmap bmp = zoomView.getBitmap();
			zoomView.setHoldDraw();
			bitmapFactory.free(bmp);
			System.gc();
			
			String fn = currentChapter.storeDir + page.PageName;
			
			// An empty page entry or a missing file needs a background load; otherwise the file
			// exists and can be decoded.
			if(page.IsEmpty() || !GlobalFilesUtils.existBitmap(fn)){
				startLoadPage(page, currentChapter.pageIndex);
			}else{
				// ChapterLoaderTask.loadingPage is the file the chapter loader is writing now.
				// Decoding it here could read a partial file, so the loading view stays up until
				// the loader reports back.
				if(ChapterLoaderTask.loadingPage != null && fn.equals(ChapterLoaderTask.loadingPage)) {
					waitLoadingPage = fn;
					showLoadingView(true);
				} else {
					// Decodes synchronously on the calling thread.
					endLoadPage(index, ChapterLoaderTask.getBitmapPage(parser, currentChapter, page, bitmapFactory, onChapterLoadingListener, onHttpHeaderSet));
				}
			}

			// The counter is updated even while the page is still loading in the background.
			updatePageNum(currentChapter.pageIndex);

		}else{
			nextChapter(index >= currentChapter.pages.size(), index < 0 ? ChangeChapterRule.toLastPage : ChangeChapterRule.toFirstPage);
		}
	}

	public void updatePageNum(int pageIndex) {
		// Shows a 1-based index, so pageIndex 0 of 12 pages displays "1 / 12".
		pageNumText.setText(String.format("%d / %s", pageIndex+1, currentChapter.pages.size()));
	}

	/**
	 * Cancels a page load that is still running, then starts loading the requested page.
	 */
	public boolean startLoadPage(PageItem page, int newPageIndex) {
		// The result is always true.
		boolean result = false;
		  if(loaderPage != null
			 && loaderPage.getStatus() == AsyncTaskEx.Status.RUNNING){
			  loaderPage.cancel(true);
		  }
	    	showLoadingView(true);
      		// The task carries newPageIndex so its callbacks can be matched against
      		// currentChapter.pageIndex.
      		loaderPage = new PageLoaderTask(app, parser, currentChapter, newPageIndex, onChapterLoadingListener);

      		loaderPage.execute(page.getClone());
      		result = true;			  
		return result;	
	}
	
	/**
	 * Does not hide the loading view; callers that need that call showLoadingView(false)
	 * themselves.
	 */
	void endLoadPage(int pageIndex, Bitmap b) {
		loadedPageIndex = pageIndex;
		zoomView.setImage(b);
	}
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ****** Loaders listeners
    private ChapterLoaderTask.OnChapterLoadingListener onChapterLoadingListener = new ChapterLoaderTask.SimpleChapterLoadingListener() {
		
		@Override
		public void showPage(long chapterId, Bitmap b, int pageIndex) {
			// Drops a bitmap for a chapter or page the reader has since moved away from.
			if(chapterId != currentChapter.id || currentChapter.pageIndex != pageIndex) return;
			
    		showLoadingView(false);
			endLoadPage(pageIndex, b);
			updatePageNum(pageIndex);
		}
		
		@Override
		public void endReadChapterAfterCancel(long chapterId) {
			if(chapterId == currentChapter.id){
				endReadChapter();
				DownloadService.announceDownloadFinish(activity, 0, 0);
			}
		}
		
		@Override
		public void announcePageLoaded(boolean success, int pageIndex, String file, int width, int height, long chapterId) {
			// Matches on page index only. On success openPage runs again, now finds the file and
			// decodes it.
			if(pageIndex == currentChapter.pageIndex){
				showLoadingView(false);
				showReadingDirPopUpIfNeeded(false);
				if(success){
					openPage(pageIndex);						
				}
				else{
					Toast.makeText(app.getApplicationContext(), "Can't load page "+pageIndex, Toast.LENGTH_LONG).show();
				}
			}				
		}

		@Override
		 public void loadPages(long chapterId, ChangeChapterRule rule) {
			 // toFirstPage falls through into byIndex. byIndex resets the last page of a
			 // multi-page chapter to 0, so with 8 pages index 7 becomes 0, while a 1-page chapter
			 // keeps 0. toLastPage on an empty page list gives -1.
			 switch(rule){
				 case toFirstPage:
					 currentChapter.pageIndex = 0;
				 case byIndex:
					 int size = currentChapter.pages.size();
					 if(size>1 && currentChapter.pageIndex == size-1)
						 currentChapter.pageIndex = 0;
					 break;
				 case toLastPage:
					 currentChapter.pageIndex = currentChapter.pages.size()-1;
					 break;
				 default:
					 break;
			 }
		}

		@Override
		public void somePageWasDownloaded(long chapterId) {
			if(chapterId == currentChapter.id){
				mSomePageWasDownloaded = true;
			}
		}
    };
    ///////////////////////////////////////////////////////////////////////////////////////////////
	// ****** Listeners
    private View.OnClickListener onZoomInClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Zooms by 1.5 around the view centre (0.5, 0.5 as fractions), then starts a fling
            // with zero velocity.
            zoomView.zoomControl.zoom(1.5f, 1f / 2f, 1f / 2f);
            zoomView.zoomControl.startFling(0, 0, true);
        }
    };

    private View.OnClickListener onZoomOutClick = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
            // Halves the zoom around the centre, the same way zoom-in does.
            zoomView.zoomControl.zoom(0.5f, 1f / 2f, 1f / 2f);
            zoomView.zoomControl.startFling(0, 0, true);
    	}
    };
    
    private View.OnClickListener onNextPrevPageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				// Both arrow buttons share this listener; comparing identity with nextPageButton
				// gives the direction.
				nextPage(v == nextPageButton);
		}
	};
	
	@Override
	public void setOnTouchListener(View.OnTouchListener listener) {
		onTouchListener = listener;
		if(zoomView != null)
			zoomView.setOnTouchListenerEx(listener);
	}
}
