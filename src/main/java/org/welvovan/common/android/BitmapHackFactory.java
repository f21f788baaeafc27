/*
 * Keeps a synchronized list of bitmaps and reports each bitmap's byte size to a runtime helper,
 * obtained from VMRuntimeHack, when a bitmap joins or leaves that list. Bitmaps enter through
 * alloc, either directly or from the create and load helpers, and leave through free, freeAll or
 * allocAll. The bookkeeping runs only when a runtime helper is available. An optional
 * ImageThreadLoader handles cached loading, and AsyncTaskEx handles one-off background loads whose
 * result always reaches the listener.
 */
package org.welvovan.common.android;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.welvovan.android.bitmap.AsyncTaskEx;

public class BitmapHackFactory {
	/**
	 * Bitmaps whose size has been reported through alloc; a bitmap appears at most once because
	 * alloc checks contains first.
	 */
	private final ArrayList<Bitmap> hackedBitmaps = new ArrayList<Bitmap>();
	/**
	 * Static, so every construction replaces the instance that all factories share.
	 */
	private static VMRuntimeHack runtime;
	private final ImageThreadLoader loader;
	private final boolean useHack;

	public BitmapHackFactory(boolean useLoader) {
		if (useLoader) {
			loader = ImageThreadLoader.getInstance();
		} else {
			loader = null;
		}
		runtime = VMRuntimeHack.getInstance();
		// When no runtime helper exists, alloc never adds anything, so the list stays empty and
		// the loops that dereference runtime do no work.
		useHack = (runtime != null);
	}	
	//..........................................................................
	public synchronized Bitmap alloc(Bitmap bmp) {
		if ((bmp != null) && useHack) {
			if (!hackedBitmaps.contains(bmp)) {
				// The size is rows times bytes per row, for example 300 rows of 400 bytes gives
				// 120000.
				runtime.trackFree(bmp.getRowBytes() * bmp.getHeight());
				hackedBitmaps.add(bmp);
			}
		}
		return bmp;
	}
	//..........................................................................
	public synchronized void free(Bitmap bmp) {
		if (bmp != null && hackedBitmaps.contains(bmp)) {
			// Reports the same rowBytes times height figure that alloc reported, so the two calls
			// balance for an unchanged bitmap.
			runtime.trackAlloc(bmp.getRowBytes() * bmp.getHeight());
			hackedBitmaps.remove(bmp);
		}
	}
	//..........................................................................
	public synchronized void freeAll() {
		if (loader != null) {
			loader.cancelAll();
		}		
		// Walks backward because free removes entries, which would shift unvisited indices in a
		// forward walk; calling the synchronized free from here works because Java monitors are
		// re-entrant.
		for (int i = hackedBitmaps.size()-1; i >= 0; i--)
		{
			Bitmap bmp = hackedBitmaps.get(i);
			free(bmp);
		}
		hackedBitmaps.clear();
		System.gc();
	}
	//..........................................................................
	public synchronized boolean isHackedBitmap(Bitmap value) {
		return hackedBitmaps.contains(value);
	}
	//..........................................................................
	public synchronized void allocAll() {
		// Reports each size directly instead of calling free, then drops the whole list in one
		// step, because removing entries inside this for-each loop would throw.
		for (Bitmap bmp : hackedBitmaps) {
			runtime.trackAlloc(bmp.getRowBytes() * bmp.getHeight());			
		}
		hackedBitmaps.clear();
		if (loader != null) {
			loader.clearCache();
		}
	}
	//..........................................................................
	public Bitmap createBitmapFromUri(String uri) {
		return alloc(ImageDownloader.openBitmapFromUri(uri, 1, false));
	}
	//..........................................................................
	public Bitmap createBitmap(int w, int h, Bitmap.Config config) {
		return alloc(Bitmap.createBitmap(w, h, config));
	}
	//..........................................................................
	public interface OnBitmapDecodeListener {
		public Bitmap getDecodeBitmap(String loadUri, String saveUri);
	}
	//..........................................................................
	public Bitmap loadImageAsyncWithCache(String loadUri, String saveUri, final ImageDownloader.OnImageLoadedListener listener) throws Exception {
		if (loader != null) {
			return loader.loadImage(loadUri, saveUri, new ImageDownloader.OnImageLoadedListener() {
				
				public void imageLoaded(String loadUri, String saveUri, Bitmap imageBitmap) {
					alloc(imageBitmap);
					listener.imageLoaded(loadUri, saveUri, imageBitmap);
				}
			});
		} else {
			throw new Exception("Loader not init!");
		}
	}
	//..........................................................................
	public void loadImageAsync(final String loadUri, final String saveUri, ImageDownloader.OnImageLoadedListener loadListener) {
		loadImageAsync(loadUri, saveUri, null, loadListener);
	}
	//..........................................................................
	public void loadImageAsync(final String loadUri, final String saveUri, final OnBitmapDecodeListener decodeListener, 
			final ImageDownloader.OnImageLoadedListener loadListener) {
		new AsyncTaskEx<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				// A custom decoder's result is returned unregistered, and only the default
				// file-or-web load passes through alloc.
				return (decodeListener != null) ? 
						decodeListener.getDecodeBitmap(loadUri, saveUri) :
						alloc(ImageThreadLoader.getBitmapFromFileOrWeb(loadUri, saveUri, false, null));
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// A cancelled task still calls the listener, with a null bitmap, so callers always
				// get exactly one callback.
				loadListener.imageLoaded(loadUri, saveUri, null);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				loadListener.imageLoaded(loadUri, saveUri, result);
			}}.execute();
	}
	//..........................................................................
	public static void loadBitmapAsync(final String loadUri, final String saveUri, final OnBitmapDecodeListener decodeListener, 
			final ImageDownloader.OnImageLoadedListener loadListener) {
		new AsyncTaskEx<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				return (decodeListener != null) ? 
						decodeListener.getDecodeBitmap(loadUri, saveUri) :
						ImageThreadLoader.getBitmapFromFileOrWeb(loadUri, saveUri, false, null);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				loadListener.imageLoaded(loadUri, saveUri, null);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				loadListener.imageLoaded(loadUri, saveUri, result);
			}}.execute();
	}	


}
