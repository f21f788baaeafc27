package org.welvovan.android.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into views on AsyncTaskEx tasks, through a memory and disk ImageCache.
 * <p>
 * The views are reached only through an OnViewWrapperListener, so any view that can show a bitmap
 * works: onImageViewWrapper serves ImageViews, the reader passes its own for ImageZoomView.
 * While a load runs the view shows an AsyncDrawable (the loading image) that points at the task;
 * a new load into the same view cancels the old one. Subclasses say how data becomes a bitmap in
 * processBitmap.
 */
public abstract class ImageWorker {
	private static final String TAG = "ImageWorker";

	/**
	 * Shows bitmaps in a kind of view.
	 */
	public interface OnViewWrapperListener {
		void setDrawable(View view, Drawable drawable);

		void setBitmap(View view, Bitmap bitmap);

		Drawable getDrawable(View view);
	}

	/**
	 * The wrapper for ImageViews.
	 */
	public static final OnViewWrapperListener onImageViewWrapper = new OnViewWrapperListener() {
		@Override
		public void setDrawable(View view, Drawable drawable) {
			((ImageView) view).setImageDrawable(drawable);
		}

		@Override
		public void setBitmap(View view, Bitmap bitmap) {
			((ImageView) view).setImageBitmap(bitmap);
		}

		@Override
		public Drawable getDrawable(View view) {
			return ((ImageView) view).getDrawable();
		}
	};

	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mExitTasksEarly = false;

	protected Context mContext;
	protected Resources mResources;
	protected final OnViewWrapperListener mViewWrapper;

	protected ImageWorker(Context context, OnViewWrapperListener viewWrapper) {
		mContext = context;
		mResources = context.getResources();
		// Without a wrapper every view passed in must be an ImageView, or the casts fail.
		mViewWrapper = viewWrapper != null ? viewWrapper : onImageViewWrapper;
	}

	/**
	 * Shows the bitmap of data in view: from the memory cache at once if it is there, otherwise
	 * from the disk cache or processBitmap on a background task, with the loading image meanwhile.
	 *
	 * @param data what to load, e.g. "file://" + a file path
	 */
	public void loadImage(Object data, View view) {
		if (data == null || view == null) {
			return;
		}

		Bitmap bitmap = null;

		if (mImageCache != null) {
			// The same String.valueOf(data) key the task uses when it stores the bitmap.
			bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
		}

		if (bitmap != null) {
			// The view may still hold a task for other data.
			cancelWork(view);
			mViewWrapper.setBitmap(view, bitmap);
		} else if (cancelPotentialWork(data, view)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(data, view);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
			// The drawable goes in before execute, so getAttachedView in doInBackground finds this
			// task. The other way round, the task could start before the view points at it and
			// skip its work.
			mViewWrapper.setDrawable(view, asyncDrawable);
			task.execute(data);
		}
	}

	/**
	 * The image shown while a load runs.
	 */
	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
		if (mLoadingBitmap == null) {
			// e.g. a color or shape drawable: only bitmaps can stand behind the AsyncDrawable
			Drawable d = mResources.getDrawable(resId);
			// Any other drawable leaves the loading bitmap null, and the loading drawable then has
			// no bitmap.
			if (d instanceof BitmapDrawable)
				mLoadingBitmap = ((BitmapDrawable) d).getBitmap();
		}
	}

	/**
	 * Gives this worker a memory and disk cache. The cache belongs to this worker; the disk
	 * entries outlive it, so a new worker on the same folder (e.g. after a rotation) finds them.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/**
	 * While true, running tasks skip their work and show nothing (the screen is paused).
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	/**
	 * Makes the bitmap of data. Runs on a background thread.
	 *
	 * @return the bitmap, or null if there is none
	 */
	protected abstract Bitmap processBitmap(Object data);

	protected ImageCache getImageCache() {
		return mImageCache;
	}

	/**
	 * Drops the cached bitmap of data (memory and disk), so it is made again on its next load.
	 */
	public void removeFromCache(String data) {
		if (mImageCache != null) {
			mImageCache.remove(data);
		}
	}

	public void clearCache() {
		if (mImageCache != null) {
			mImageCache.clearCache();
		}
	}

	public void flushCache() {
		if (mImageCache != null) {
			mImageCache.flush();
		}
	}

	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.close();
		}
	}

	/**
	 * Cancels the load running for view, if any.
	 */
	public void cancelWork(View view) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(view);
		if (bitmapWorkerTask != null) {
			// true interrupts a running doInBackground.
			bitmapWorkerTask.cancel(true);
			// Clearing the drawable also drops the view's link to the task.
			mViewWrapper.setDrawable(view, null);
		}
	}

	/**
	 * Cancels the load running for view unless it loads the same data.
	 *
	 * @return true if a new load should start, false if the same data is already loading
	 */
	protected boolean cancelPotentialWork(Object data, View view) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(view);

		if (bitmapWorkerTask != null) {
			final Object bitmapData = bitmapWorkerTask.data;
			// Data is compared with equals, so equal strings count as the same work.
			if (bitmapData == null || !bitmapData.equals(data)) {
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress.
				return false;
			}
		}
		return true;
	}

	private BitmapWorkerTask getBitmapWorkerTask(View view) {
		if (view != null) {
			final Drawable drawable = mViewWrapper.getDrawable(view);
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Loads one bitmap for one view.
	 */
	private class BitmapWorkerTask extends AsyncTaskEx<Object, Void, Bitmap> {
		private final Object data;
		/**
		 * Weak, so a pending task does not keep a discarded view alive.
		 */
		private final WeakReference<View> viewReference;

		public BitmapWorkerTask(Object data, View view) {
			this.data = data;
			viewReference = new WeakReference<View>(view);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;

			// The disk read is skipped if the task was cancelled, the view got other work or was
			// collected, or tasks are exiting early.
			if (mImageCache != null && !isCancelled() && getAttachedView() != null
					&& !mExitTasksEarly) {
				bitmap = mImageCache.getBitmapFromDiskCache(dataString);
			}

			if (bitmap == null && !isCancelled() && getAttachedView() != null
					&& !mExitTasksEarly) {
				try {
					bitmap = processBitmap(data);
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "processBitmap - out of memory for " + dataString);
				}
			}

			// Stored even when the view has moved on, so the next load of this data finds it.
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToCache(dataString, bitmap);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A result that arrives while tasks exit early is not shown.
			if (isCancelled() || mExitTasksEarly) {
				bitmap = null;
			}

			final View view = getAttachedView();
			// Only a view still showing this task gets the bitmap, so a reused view never shows
			// another item's image.
			if (bitmap != null && view != null) {
				mViewWrapper.setBitmap(view, bitmap);
			}
		}

		/**
		 * The view, while it still shows this task; null once it was given other work.
		 */
		private View getAttachedView() {
			final View view = viewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(view);

			if (this == bitmapWorkerTask) {
				return view;
			}

			return null;
		}
	}

	/**
	 * The loading image, holding a weak reference to the task that loads the real one.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so the drawable does not keep a finished task alive. Once the task is collected,
		 * the view counts as idle for new loads.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
}
