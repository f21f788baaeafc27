/*
 * Replaces the page-by-page preload of ChapterLoaderTask with a pass that groups pages for a
 * two-page view. It uses the same parsing and start-index rules. Pages are taken one or two at a
 * time: a page counts as a spread, and stands alone, when it is not a moderate portrait. Every
 * grouping and navigation marker goes to onChapterDualPagesLoadingListener, while the base
 * listener still receives the usual progress messages.
 */
package org.welvovan.mangawatchman.helpers;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.mangawatchman.fragments.BaseReaderFragment.ChangeChapterRule;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class DualPageChapterLoader extends ChapterLoaderTask {

	public static final String TAG = "DualPageChapterLoader";
	/**
	 * These receive the size last measured by thisDualPage for the first and second page of a
	 * group.
	 */
	final Bounds boundsPage1 = new Bounds();
	final Bounds boundsPage2 = new Bounds();
	/**
	 * This must be assigned before the task runs, because it is called without a null check.
	 */
	public OnChapterDualPagesLoadingListener onChapterDualPagesLoadingListener;

	public DualPageChapterLoader(ApplicationEx app, ParserClass parser,
			MangaItem readManga, ChapterItem readChapter,
			BitmapHackFactory factory, ChangeChapterRule rule,
			OnChapterLoadingListener listener) {
		super(app, parser, readManga, readChapter, factory, rule, listener);
	}

	@Override
	protected Void doInBackground(ChapterItem... params) {
		Log.d("WatchActivity",
				"ChapterLoaderAsyncTask.doInBackground.BeginSize="
						+ params[0].pages.size());
		dualPageLoading(params[0]);
		return null;
	}

	/**
	 * Uses the same parse and index handling as simpleLoading, but returns true at once when the
	 * chapter has no pages.
	 */
	private boolean dualPageLoading(ChapterItem chItem) {
		boolean cancel = true;
		if (((chItem.pages.size() == 0)
				|| (parser.parserId == ParserSDCard.ID && chItem.isZip()))
				&& (!(parser.getChapterComplete(chItem, readManga.MangaLink)) && (!parser
						.getChapterComplete(chItem, readManga.MangaLink)))) {
			publishProgress(PUBLISH_CHAPTER_LOAD, "");
			Log.d(TAG, "Parser error " + parser);
		} else {
			int chSize = chItem.pages.size();
			if (chSize == 0) {
				return true;
			}
			if (chSize <= chItem.pageIndex) {
				chItem.pageIndex = 0;
			}
			switch (rule) {
			case byIndex:
				if ((chItem.pages.size() != 0)
						&& (chItem.pageIndex >= (chItem.pages.size() - 1))) {
					chItem.setPageIndex(0);
				}
				break;
			case toFirstPage:
				chItem.setPageIndex(0);
				break;
			case toLastPage:
				chItem.setPageIndex(chItem.pages.size() - 1);
				break;
			}
			publishProgress(PUBLISH_CHAPTER_LOAD, chItem.getPages());

			// Example trace: 10 portrait pages, pageIndex 4. The first group is 4+5, so i = 6. The
			// backward walk gives 3+2, then a single 1 (its partner index would be 0), then a
			// single 0. The forward walk then gives 6+7 and 8+9.
			if (rule != ChangeChapterRule.toLastPage) {
				int i = chItem.pageIndex, n;
				n = preloadTwoPage(chItem, i, i + 1, true, false);
				i += n;
				// The backward walk does not download, so only pages already on disk are measured
				// and the rest are announced as unloaded. Every page it visits is recorded in the
				// not-loading list, and no cancellation check is made.
				for (int j = chItem.pageIndex - 1;  j >= 0; j -= n) {
					n = preloadTwoPage(chItem, j, j - 1, false,  true);
					if (n == 0) break;
					addToNotLoadingLink(j);
					if (n > 1) addToNotLoadingLink(j - 1);
				}
				onChapterDualPagesLoadingListener.addGoToPage(false, true);
				// n is the number of pages the previous group consumed (1 or 2), so i always lands
				// on the next ungrouped page.
				for (; i < chItem.pages.size(); i += n) {
					if (isCancelled()) {
						return cancel;
					}
					n = preloadTwoPage(chItem, i, i+1, true, false);
					if (n == 0) break;
				}
				onChapterDualPagesLoadingListener.addGoToPage(true, true);
			} else {
				// Here pageIndex is the last page, so the forward walk starting at j = pageIndex +
				// 1 does not run. Grouping proceeds downward from the end.
				int i = chItem.pageIndex, n;
				n = preloadTwoPage(chItem, i, i - 1, true, true);
				i -= n;
				for (int j = chItem.pageIndex + 1;  j < chItem.pages.size(); j += n) {
					n = preloadTwoPage(chItem, j, j + 1, false,  true);
					if (n == 0) break;
					addToNotLoadingLink(j);
					if (n > 1) addToNotLoadingLink(j + 1);
				}
				onChapterDualPagesLoadingListener.addGoToPage(true, false);
				for (; i >= 0; i -= n) {
					if (isCancelled()) {
						return cancel;
					}
					n = preloadTwoPage(chItem, i, i - 1, true, true);
					if (n == 0) break;
				}
				onChapterDualPagesLoadingListener.addGoToPage(false, false);
			}
			System.gc();
			cancel = false;
		}
		return cancel;
	}

	/**
	 * Returns how many pages the group consumed: 1 for a single, 2 when pageIndex2 was also
	 * loaded, even if it ended up shown alone.
	 */
	private int preloadTwoPage(ChapterItem chItem, int pageIndex1, int pageIndex2, boolean withDownloading, boolean toVisualEnd) {
		Log.i("WatchActivity", "Load Pages #" + pageIndex1 + "," + pageIndex2);
		boolean loaded = false;
		int count = 0;
		PageItem page1 = chItem.pages.get(pageIndex1);
		loaded = preloadPage(chItem, pageIndex1, withDownloading);
		count++;
		// Page 0 is always shown alone and is never measured.
		if ( pageIndex1 == 0 ) {
			onChapterDualPagesLoadingListener.addSinglePage(pageIndex1, page1, toVisualEnd);
		} else {
			boolean isSecondDualPage = false;
			if (loaded) {
				String additionalPagePath = chItem.storeDir + page1.PageName;
				// A page that is itself a spread stands alone, and returning 1 lets pageIndex2
				// start the next group.
				if ( thisDualPage(additionalPagePath, boundsPage1) ) {
					onChapterDualPagesLoadingListener.addSinglePage(pageIndex1, page1, toVisualEnd);
					return count;
				}
			}
			// A partner index past the end, or at or below 0, leaves page1 alone. For example, the
			// backward pair (1, 0) yields a single 1, and page 0 then gets its own single.
			if (pageIndex2 >= chItem.pages.size() || pageIndex2 <= 0) {
				onChapterDualPagesLoadingListener.addSinglePage(pageIndex1, page1, toVisualEnd);
			} else {
				PageItem page2 = chItem.pages.get(pageIndex2);
				loaded = preloadPage(chItem, pageIndex2, withDownloading);
				count++;
				if (loaded) {
					String additionalPagePath = chItem.storeDir + page2.PageName;
					if ( thisDualPage(additionalPagePath, boundsPage2)) {
						isSecondDualPage = true;
					}
				}
				// If the partner is a spread, both pages are added separately but still count as
				// 2. An unloaded partner is paired without measuring.
				if ( isSecondDualPage ) {
					onChapterDualPagesLoadingListener.addSinglePage(pageIndex1, page1, toVisualEnd);
					onChapterDualPagesLoadingListener.addSinglePage(pageIndex2, page2, toVisualEnd);
				} else {
					onChapterDualPagesLoadingListener.addDualPage(pageIndex1, pageIndex2, page1, page2, toVisualEnd);
				}
			}
		}
		return count;
	}


	/**
	 * Measures the image without decoding pixels and stores the size in bounds. A file that cannot
	 * be opened returns false. Examples: 800x1200 is portrait, so false; 1600x1200 is wider than
	 * tall, so true; 500x2000 is four times taller than wide, so true.
	 */
	static boolean thisDualPage(String additionalPagePath, Bounds bounds) {
		// Get the dimensions of the bitmap
		boolean dualPage = false;
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		FileInputStream is = null;
		try {
			is = new FileInputStream(additionalPagePath);
			BitmapFactory.decodeStream(is, null, bmpFactoryOptions);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			GlobalFilesUtils.closeQuietly(is);
		}
		bounds.height = bmpFactoryOptions.outHeight;
		bounds.width = bmpFactoryOptions.outWidth;
		// a plain portrait page is at most three times taller than wide; anything else counts as a spread
		if ( bmpFactoryOptions.outWidth < bmpFactoryOptions.outHeight
				&& bmpFactoryOptions.outHeight <= bmpFactoryOptions.outWidth*3) {
		} else {
			dualPage = true;
		}
		return dualPage;
	}

}
