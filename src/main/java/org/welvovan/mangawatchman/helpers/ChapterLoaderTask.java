/*
 * Loads one chapter in the background and reports progress to a listener. If the chapter has no
 * page list, or is a zip on the SD-card parser, it asks the parser for the pages first. It then
 * normalises the start index and walks the pages forward or backward from it. For each page it
 * downloads the image if it is not on disk, reads the image size, and publishes typed progress
 * messages. onProgressUpdate applies those messages to readChapter and forwards them to the
 * listener. The static helpers download, measure and merge pages outside a task.
 */
package org.welvovan.mangawatchman.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.fragments.BaseReaderFragment.ChangeChapterRule;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ContentBrowser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class ChapterLoaderTask extends AsyncTaskEx<ChapterItem, Object, Void>
		implements ImageDownloader.OnHttpHeaderSet {
	/**
	 * Most calls arrive on the UI thread through onProgressUpdate and onPostExecute.
	 * somePageWasDownloaded is the exception: downloadPage calls it directly, on whichever thread
	 * is downloading.
	 */
	public static interface OnChapterLoadingListener {
		public void announcePageLoaded(boolean success, int pageIndex,
				String bitmapPagePath, int width, int heigth, long chapterId);

		public void showPage(long chapterId, Bitmap bitmap, int pageIndex);

		public void somePageWasDownloaded(long chapterId);

		public void loadPages(long chapterId, ChangeChapterRule rule);

		public void endLoadChapter();

		public void endReadChapterAfterCancel(long chapterId);
	}

	/**
	 * No-op implementation of every callback, so a caller overrides only the ones it needs.
	 */
	public static class SimpleChapterLoadingListener implements
			OnChapterLoadingListener {
		@Override
		public void showPage(long chapterId, Bitmap bitmap, int pageIndex) {
		}

		@Override
		public void loadPages(long chapterId, ChangeChapterRule rule) {
		}


		@Override
		public void endLoadChapter() {
		}

		@Override
		public void endReadChapterAfterCancel(long chapterId) {
		}

		@Override
		public void somePageWasDownloaded(long chapterId) {
		}

		@Override
		public void announcePageLoaded(boolean success, int pageIndex,
				String bitmapPagePath, int width, int heigth, long chapterId) {
		}

	}

	public static final String PAGE_LOADED_COMPLETE = "page_load";
	/**
	 * Holds the final file path of the page preloadPage is currently working on, and null between
	 * pages. It is static, so all running tasks share it.
	 */
	public static String loadingPage = null;
	private static final String TAG = "ChapterLoaderAsyncTask";
	/**
	 * A single lock shared by every instance, guarding notLoadingList.
	 */
	private static final Object semaphore = new Object();
	/**
	 * These codes go in values[0] of publishProgress and tell onProgressUpdate how to cast the
	 * remaining values.
	 */
	public static final int PUBLISH_ANNOUNCE = 1;
	public static final int PUBLISH_CHAPTER_LOAD = 2;
	public static final int PUBLISH_PAGE_LOAD = 3;
	public static final int PUBLISH_PAGE_SHOW = 4;
	public static boolean needLoad = false;
	/**
	 * Set from outside the task. When true, finishing or cancelling also calls
	 * endReadChapterAfterCancel and frees every bitmap held by the factory.
	 */
	public boolean endReadAfterFinish = false;
	protected final ParserClass parser;
	protected final MangaItem readManga;
	protected final ChapterItem readChapter;
	/**
	 * Indices of pages the loading pass recorded as skipped or not downloaded; isNotLoadingLink
	 * reads it.
	 */
	protected final ArrayList<Integer> notLoadingList = new ArrayList<Integer>();
	/**
	 * One options object is reused for every page's size decode. preloadPage reads outWidth and
	 * outHeight right after loadPageBounds fills them.
	 */
	BitmapFactory.Options imageOptions = new BitmapFactory.Options();
	protected final BitmapHackFactory factory;
	protected final ChangeChapterRule rule;
	final OnChapterLoadingListener listener;

	public ChapterLoaderTask(ApplicationEx app, ParserClass parser,
			MangaItem readManga, ChapterItem readChapter,
			BitmapHackFactory factory, ChangeChapterRule rule,
			final OnChapterLoadingListener listener) {
		super();
		this.parser = parser;
		this.readManga = readManga;
		this.readChapter = readChapter;
		this.factory = factory;
		this.rule = rule;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// Once the task is cancelled, queued updates are dropped, so the listener receives nothing
		// further from them.
		if (!this.isCancelled()) {
			switch ((Integer) values[0]) {
			case PUBLISH_ANNOUNCE:
				announcePageLoaded((Integer) values[1], (Integer) values[2],
						(Integer) values[3], (String) values[4],
						(Boolean) values[5]);
				break;
			case PUBLISH_CHAPTER_LOAD:
				// The published page list is applied only when readChapter has none, so an
				// existing list is kept. The empty string sent after a parse failure still reaches
				// loadPages.
				if (readChapter.pages.size() == 0) {
					readChapter.setPages((String) values[1]);
				}
				listener.loadPages(readChapter.id, rule);
				break;
			case PUBLISH_PAGE_LOAD:
				int i = (Integer) values[1];
				// The index comes from the background thread, so it is checked against the current
				// page list before use.
				if (i >= 0 && i < readChapter.pages.size()) {
					PageItem page = readChapter.pages.get(i);
					page.setLink((String) values[2]);
				}
				break;
			case PUBLISH_PAGE_SHOW:
				listener.showPage(readChapter.id, (Bitmap) values[1],
						(Integer) values[2]);
				break;
			}
		}
	}

	@Override
	protected Void doInBackground(ChapterItem... params) {
		Log.d("WatchActivity",
				"ChapterLoaderAsyncTask.doInBackground.BeginSize=" + params[0].pages.size());
		simpleLoading(params[0]);
		return null;
	}

	/**
	 * Returns true when cancelled mid-way or when there are no pages, and false once the whole
	 * pass has finished.
	 */
	private boolean simpleLoading(ChapterItem chItem) {
		boolean cancel = true;
		// The parser runs only for an empty list or an SD-card zip. The second getChapterComplete
		// call happens only when the first returns false, which gives one retry. If both attempts
		// fail, an empty page list is published.
		if (((chItem.pages.size() == 0)
				|| (parser.parserId == ParserSDCard.ID && chItem.isZip()))
				&& (!(parser.getChapterComplete(chItem, readManga.MangaLink)) && (!parser
						.getChapterComplete(chItem, readManga.MangaLink)))) {
			publishProgress(PUBLISH_CHAPTER_LOAD, "");
			Log.d(TAG, "Parser error " + parser);
		} else {
			int chSize = chItem.pages.size();
			if (chSize != 0) {
				// An out-of-range saved index is clamped to 0. For example, 5 pages with pageIndex
				// 7 becomes pageIndex 0.
				if (chSize <= chItem.pageIndex) {
					chItem.pageIndex = 0;
				}
				switch (rule) {
				case byIndex:
					// byIndex restarts a chapter that was left on its last page. For example, 10
					// pages with pageIndex 9 becomes 0.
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

				// Forward reading records the pages before the start as skipped, then preloads
				// from the start to the end. toLastPage starts at the last index, so nothing
				// follows it, and it preloads downward to page 0.
				if (rule != ChangeChapterRule.toLastPage) {
					for (int i = 0; i < chItem.pageIndex; i++) {
						addToNotLoadingLink(i);
					}
					for (int i = chItem.pageIndex; i < chItem.pages.size(); i++) {
						// Cancellation is checked only between pages; a page already being
						// downloaded finishes first.
						if (isCancelled()) {
							return cancel;
						}
						preloadPage(chItem, i, true);
					}
				} else {
					for (int i = chItem.pageIndex + 1; i < chItem.pages.size(); i++) {
						addToNotLoadingLink(i);
					}
					for (int i = chItem.pageIndex; i >= 0
							&& i < chItem.pages.size(); i--) {
						if (isCancelled()) {
							return cancel;
						}
						preloadPage(chItem, i, true);
					}
				}
				System.gc();
				cancel = false;
			}
		}
		return cancel;
	}

	/**
	 * Returns whether the page file is on disk afterwards. The download is tried twice before
	 * giving up. Every call ends with a PUBLISH_ANNOUNCE, whether or not the page loaded.
	 */
	protected boolean preloadPage(ChapterItem chItem, int pageIndex,
			boolean withDownloading) {
		Log.i("WatchActivity", "Load Page #" + pageIndex);
		boolean loaded = false;
		PageItem page = chItem.pages.get(pageIndex);
		String fn = chItem.storeDir + page.PageName;
		loadingPage = fn;
		loaded = GlobalFilesUtils.existBitmap(fn);
		if (!loaded && withDownloading) {
			// This must be read before downloading, because downloadPage fills in the link. Only
			// links resolved by this call are then published to the UI thread.
			boolean loadingLink = page.IsEmpty();
			String[] res = downloadPage(parser, chItem, page, true, listener,
					this);
			if (res == null) {
				res = downloadPage(parser, chItem, page, true, listener, this);
			}
			if (res != null) {
				if (loadingLink) {
					publishProgress(ChapterLoaderTask.PUBLISH_PAGE_LOAD,
							pageIndex, page.getLink());
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			loaded = res != null;
		}
		loadingPage = null;

		if (loaded) {
			loadPageBounds(parser, chItem, page, imageOptions);
		}
		// The payload order (index, width, height, path, loaded) must match the casts in the
		// PUBLISH_ANNOUNCE case.
		publishProgress(ChapterLoaderTask.PUBLISH_ANNOUNCE, pageIndex,
				imageOptions.outWidth, imageOptions.outHeight, chItem.storeDir
						+ page.PageName, loaded);
		return loaded;
	}

	static class Bounds {
		public int height;
		public int width;
	}

	/**
	 * Reads image dimensions into imageOptions without decoding pixels. For split pages, the heights
	 * of both halves are summed and the first half's width is kept. If the second half is missing, the sizes are zeroed
	 * and false is returned.
	 */
	public static boolean loadPageBounds(ParserClass parser,
			ChapterItem chItem, PageItem page, BitmapFactory.Options imageOptions) {
		boolean success = false;
		String bitmapPagePath = chItem.storeDir + page.PageName;
		// The sizes are cleared before anything else, so a missing file reports 0 x 0 and false.
		imageOptions.outHeight = 0;
		imageOptions.outWidth = 0;
		imageOptions.inJustDecodeBounds = true;
		File f = new File(bitmapPagePath);
		if (f.exists()) {
			BitmapFactory.decodeFile(bitmapPagePath, imageOptions);
			int w1 = imageOptions.outWidth;
			int h1 = imageOptions.outHeight;
			if (parser.useTwoHalfePage) {
				String link2 = parser.getPageItemSecondHalf(page.getLink());
				String b2 = chItem.storeDir
						+ ParserClass.getPageName(link2);
				f = new File(b2);
				if (f.exists()) {
					// Example: halves of 800x600 and 800x500 (width x height). This decode
					// overwrites the width, so it is restored to 800, and the heights add up to
					// 1100.
					BitmapFactory.decodeFile(b2, imageOptions);
					success = true;
					imageOptions.outWidth = w1;
					imageOptions.outHeight += h1;
				} else {
					imageOptions.outWidth = 0;
					imageOptions.outHeight = 0;
				}
			} else {
				success = true;
			}
		}
		return success;
	}

	/**
	 * Returns {first file path, second file path or ""}. It returns null when no image link can be
	 * resolved or when the first half fails to download twice. A true loaderAsyncTask makes the
	 * downloads go through temporary files.
	 */
	public static String[] downloadPage(ParserClass parser,
			ChapterItem chItem, PageItem page, boolean loaderAsyncTask,
			OnChapterLoadingListener listener,
			org.welvovan.common.android.ImageDownloader.OnHttpHeaderSet onHttpHeaderSet) {
		String res[] = null;
		String path1 = "";
		String path2 = "";
		// ContentBrowser pages are saved straight to the final path, and the path pair is returned
		// without checking the download.
		if (parser instanceof ContentBrowser) {
			((ContentBrowser) parser).downloadFile(page.getLink(),
					chItem.storeDir + page.PageName);
			res = new String[] { chItem.storeDir + page.PageName, "" };
		} else {
			if (page.IsEmpty()) {
				// The image URL is resolved from the page's LinkPage with one retry. A null result
				// leaves the page empty, and the method returns null.
				String link = parser.getChapterPageImage(page.LinkPage);
				if (link == null) {
					link = parser.getChapterPageImage(page.LinkPage);
				}
				if (link != null) {
					page.setLink(link);
				}
			}
			if (page.IsEmpty()) {
				return null;
			} else {
				path1 = page.getLink();
				String b1 = chItem.storeDir + page.PageName;
				String b2 = "";
				if (parser.useTwoHalfePage) {
					path2 = parser.getPageItemSecondHalf(page.getLink());
					b2 = chItem.storeDir
							+ ParserClass.getPageName(path2);
				} else {
					b2 = "";
				}
				// If the first half already exists, nothing is downloaded, not even the second
				// half. Both paths are still returned.
				if (!GlobalFilesUtils.existBitmap(b1)) {
					Log.v(TAG, "download and open Link=" + path1);
					boolean ok = false;
					String page1Tmp = b1;
					// Inside the task, each half is written to a ".p1" file and renamed
					// afterwards, so the final name appears only after the download completes.
					// Static callers write the final name directly.
					if (loaderAsyncTask) {
						page1Tmp = page1Tmp + ".p1";
					}
					// The first half counts as downloaded only when the call returns more than 1;
					// the second half only needs more than 0.
					if (ImageDownloader
							.downloadAndSaveFile(path1, page1Tmp,
									onHttpHeaderSet) > 1) {
						ok = true;
					}
					if (!ok) {
						if (ImageDownloader.downloadAndSaveFile(path1,
								page1Tmp, onHttpHeaderSet) > 1) {
							ok = true;
						}
					}
					if (!ok) {
						return null;
					}
					listener.somePageWasDownloaded(chItem.id);

					if (loaderAsyncTask) {
						restoreFileFromTemp(b1, page1Tmp);
					}
					if (parser.useTwoHalfePage) {
						String page2Tmp = b2;
						if (loaderAsyncTask) {
							page2Tmp = page2Tmp + ".p1";
						}
						// A failed second half does not fail the call. res still names b2 even if
						// both attempts fail.
						if ((ImageDownloader.downloadAndSaveFile(path2,
								page2Tmp, onHttpHeaderSet) > 0
								|| ImageDownloader.downloadAndSaveFile(path2,
										page2Tmp, onHttpHeaderSet) > 0)
								&& loaderAsyncTask) {
							restoreFileFromTemp(b2, page2Tmp);
						}
					}
				}
				res = new String[] { b1, b2 };
			}
		}
		return res;
	}

	@Override
	public void setHttpProperty(HttpURLConnection connection) {
		parser.setCookieContent(connection);
		connection.setRequestProperty("Referer",
				GlobalLinksUtils.getEncodeUrl(readChapter.linkDir));
	}

	/**
	 * If the final file already exists, it is kept and the temporary file is deleted. Otherwise
	 * the temporary file is renamed into place.
	 */
	static void restoreFileFromTemp(String finalF, String tmpF) {
		File f = new File(finalF);
		File tmp = new File(tmpF);
		if (!f.exists()) {
			tmp.renameTo(f);
		} else {
			tmp.delete();
		}
	}

	/**
	 * Downloads synchronously, writing straight to the final names, then decodes the page. Returns
	 * null when downloadPage fails.
	 */
	public static Bitmap getBitmapPage(ParserClass parser,
			ChapterItem chItem, PageItem pItem, BitmapHackFactory factory,
			OnChapterLoadingListener listener,
			org.welvovan.common.android.ImageDownloader.OnHttpHeaderSet onHttpHeaderSet) {
		Bitmap res = null;
		String paths[] = downloadPage(parser, chItem, pItem, false, listener,
				onHttpHeaderSet);
		if (paths == null) {
			return res;
		}
		Log.d("ChapterLoaderAsyncTask", "ChapterLoaderAsyncTask.doInBackground.EndSize="+chItem.pages.size());
		res = loadBitmapForPage(paths[0], paths[1], factory);
		return res;
	}

	/**
	 * Stacks the second half under the first in one RGB_565 bitmap and frees both sources.
	 * Example: 800x600 over 800x500 gives 800x1100, with the second half drawn at y = 600. If
	 * either decode returns null, page1 is returned unmerged, which may itself be null.
	 */
	public static Bitmap loadBitmapForPage(String path1, String path2,
			BitmapHackFactory factory) {
		Bitmap page1 = null;
		Bitmap page2 = null;
		page1 = factory.createBitmapFromUri(path1);
		if ((path2 != null) && (!path2.equals(""))) {
			page2 = factory.createBitmapFromUri(path2);
		}
		if ((page1 != null) && (page2 != null)) {
			Log.v(TAG, "Merge Bitmaps");
			int height = page1.getHeight();
			int width = page1.getWidth();
			Bitmap result = factory.createBitmap(width,
					height + page2.getHeight(), Bitmap.Config.RGB_565);
			Canvas resultCanvas = new Canvas(result);
			resultCanvas.drawBitmap(page1, 0, 0, null);
			factory.free(page1);
			resultCanvas.drawBitmap(page2, 0, height, null);
			factory.free(page2);
			page1 = result;
		}
		return page1;
	}

	@Override
	protected void onPostExecute(final Void result) {
		super.onPostExecute(result);
		finishLoading();
		listener.endLoadChapter();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		finishLoading();
	}

	void finishLoading() {
		if (endReadAfterFinish) {
			listener.endReadChapterAfterCancel(readChapter.id);
			factory.freeAll();
		}
	}

	/**
	 * Reorders the published values into the listener's parameter order and adds the chapter id.
	 */
	protected void announcePageLoaded(int pageIndex, int imageWidth,
			int imageHeight, String bitmapPagePath, boolean loaded) {
		listener.announcePageLoaded(loaded, pageIndex, bitmapPagePath,
				imageWidth, imageHeight, readChapter.id);
	}

	/**
	 * Writes go through the shared lock, so isNotLoadingLink, a public method, sees a consistent
	 * list.
	 */
	protected void addToNotLoadingLink(int pageIndex) {
		synchronized (semaphore) {
			notLoadingList.add(pageIndex);
		}
	}

	public boolean isNotLoadingLink(int pageIndex) {
		synchronized (semaphore) {
			return notLoadingList.contains(pageIndex);
		}
	}

	/**
	 * DualPageChapterLoader reports each layout decision here: a single page, a pair, or a
	 * navigation marker. toVisualEnd is passed through exactly as the loader supplies it.
	 */
	public static interface OnChapterDualPagesLoadingListener {
		public void addSinglePage(final int pageIndex1, final PageItem page, boolean toVisualEnd);

		public void addDualPage(final int pageIndex1, final int pageIndex2, final PageItem page1,
				final PageItem page2, boolean toVisualEnd);

		public void addGoToPage(boolean nextOrPrev, boolean toVisualEnd);
	}
}
