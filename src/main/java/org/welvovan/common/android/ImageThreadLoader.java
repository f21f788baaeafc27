/*
 * Loads bitmaps from a local file or an http URL on one background thread and hands each result to
 * a listener on the thread that built the loader. loadImage first checks two in-memory maps of
 * weak bitmap references, one keyed by save path and one by load URI. On a miss it appends a
 * request to a shared queue and starts the worker if none is running. The worker pops requests
 * until the queue is empty, fetches each through getBitmapFromFileOrWeb (which also fills both
 * maps), and posts the bitmap back through the handler.
 */
package org.welvovan.common.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ImageThreadLoader {
	private static final String TAG = "ImageThreadLoader";
	/**
	 * Held softly, so the single instance can be reclaimed under memory pressure; getInstance then
	 * builds a fresh one with empty caches and an empty queue.
	 */
	private static SoftReference<ImageThreadLoader> reference = null;

	public static ImageThreadLoader getInstance() {
		if (reference == null || reference.get() == null) {
			reference =  new SoftReference<ImageThreadLoader>(new ImageThreadLoader());
		}
		return reference.get();
	}

	/**
	 * Bitmaps keyed by save path; values are weak, so an entry can outlive its bitmap, with get()
	 * returning null.
	 */
	private final ConcurrentHashMap<String, WeakReference<Bitmap>> CacheDst = new ConcurrentHashMap<String, WeakReference<Bitmap>>();
	/**
	 * Same bitmaps keyed by load URI; both maps may hold the same reference or bitmap.
	 */
	private final ConcurrentHashMap<String, WeakReference<Bitmap>> CacheSrc = new ConcurrentHashMap<String, WeakReference<Bitmap>>();
	private final ArrayList<QueueItem> Queue = new ArrayList<QueueItem>();

	/**
	 * Bound to the looper of the thread that constructs the loader, so listener callbacks run
	 * there; that thread must have a looper.
	 */
	private final Handler handler = new Handler();
	private QueueRunner runner = new QueueRunner();
	/**
	 * Starts in state NEW; loadImage starts it on the first request and replaces it once popQueue
	 * has nulled it or it has terminated.
	 */
	private Thread thread = new Thread(runner);

	private ImageThreadLoader() {
	}

	/**
	 * The save-path map wins when both keys are cached. It returns the reference, not the bitmap,
	 * so callers must still check get() for null.
	 */
	private WeakReference<Bitmap> getFromCache(final String uriDst, final String uriSrc) {
		if (uriDst != null && CacheDst.containsKey(uriDst)) {
			return CacheDst.get(uriDst);		
		} else if (uriSrc != null && CacheSrc.containsKey(uriSrc)) {
			return CacheSrc.get(uriSrc);		
		} return null;
	}

	private void addInCache(final String uriDst, final String uriSrc, Bitmap bmp) {
		//Ignore null or empty
		if (uriDst != null && !uriDst.equals("")) {
			CacheDst.put(uriDst, new WeakReference<Bitmap>(bmp));
		}
		if (uriSrc != null && !uriSrc.equals("")) {
			CacheSrc.put(uriSrc, new WeakReference<Bitmap>(bmp));
		}
	}

	/**
	 * Drops every entry whose bitmap was collected, in both maps; ConcurrentHashMap iterators
	 * allow removal while iterating.
	 */
	private void removeFromCache() {
		Iterator<String> iterator = CacheDst.keySet().iterator();  
		while(iterator.hasNext()) {  
			String key = iterator.next();
			if (CacheDst.get(key).get() == null) {
				CacheDst.remove(key);
			}
		}
		iterator = CacheSrc.keySet().iterator();  
		while(iterator.hasNext()) {  
			String key = iterator.next();
			if (CacheSrc.get(key).get() == null) {
				CacheSrc.remove(key);
			}
		}
	}

	/**
	 * Shares the save path's existing reference object under the load URI as well; nothing happens
	 * when the save path is not cached.
	 */
	public void setSrcByDst(final String uriDst, final String uriSrc) {
		//Ignore null or empty
		if (uriSrc != null && uriDst != null && !uriSrc.equals("") && !uriDst.equals("")) {
			if (CacheDst.containsKey(uriDst)) {
				CacheSrc.put(uriSrc, CacheDst.get(uriDst));
			}
		}
	}

	public void setDstBySrc(final String uriDst, final String uriSrc) {
		//Ignore null or empty
		if (uriSrc != null && uriDst != null && !uriSrc.equals("") && !uriDst.equals("")) {
			if (CacheSrc.containsKey(uriSrc)) {
				CacheDst.put(uriDst, CacheSrc.get(uriSrc));
			}
		}
	}

	/**
	 * Only pending requests are dropped; an item the worker already popped still completes and its
	 * listener is still called.
	 */
	public void cancelAll() {
		if (thread !=null && thread.getState() != Thread.State.TERMINATED && thread.getState() != Thread.State.NEW) { 
			Queue.clear();
		}
	}

	/**
	 * Clearing each reference first also empties any reference object shared elsewhere, such as
	 * one copied by setSrcByDst.
	 */
	public void clearCache() {
		try {
			for (WeakReference<Bitmap> reference : CacheSrc.values()) {
				reference.clear();
			}
			CacheSrc.clear();

			for (WeakReference<Bitmap> reference : CacheDst.values()) {
				reference.clear();
			}
			CacheDst.clear();
		} catch(Exception e) {

		}
	}

	QueueItem popQueue() {
		synchronized (this) {
			// An empty queue ends the worker. Nulling thread under the same lock as loadImage's
			// enqueue means a request added afterwards sees null and starts a new thread.
			QueueItem result = (Queue.size() > 0)? Queue.remove(0) : null;
			if (result == null) {
				thread = null;
			}
					return result;   
		}
	}

	/**
	 * 
	 * @param loadUri - URI from fetch data, if exists.
	 * @param saveUri - URI for save/load data, if exists.
	 * @param fromCover - whether the file is opened as a cover image.
	 * @param instance - loader whose cache receives the bitmap, may be null.
	 * @return the loaded bitmap, or null
	 */
	public static Bitmap getBitmapFromFileOrWeb(final String loadUri, final String saveUri, final boolean fromCover, ImageThreadLoader instance) {
		Bitmap bmp = null;

		//Exists on local disk?
		if (saveUri != null && new File(saveUri).exists()) {
			Log.i(TAG, "+++Already downloaded"+loadUri+","+saveUri);
			if (fromCover) {
				bmp = ImageDownloader.openCover(saveUri);
			} else {
				bmp = ImageDownloader.openBitmapFromUri(saveUri, 0, false);
			}
			if (bmp != null && instance != null) {
				instance.addInCache(saveUri, loadUri, bmp);
			}
		//Try download at Network
		} else if (loadUri != null && loadUri.startsWith("http")) {
			try {
				Log.i(TAG, "+++Download from net"+loadUri+","+saveUri);
				if (saveUri != null && !saveUri.equals("")) {
					ImageDownloader.downloadAndSaveFile(loadUri, saveUri, null);
					if (fromCover) {
						bmp = ImageDownloader.openCover(saveUri);
					} else {
						bmp = ImageDownloader.openBitmapFromUri(saveUri, 0, false);
					}
					
				} else {
					// With no save path, the bitmap is decoded straight from the stream and kept
					// only in memory.
					bmp = readBitmapFromNetwork(new URL(loadUri));
				}
				Log.i(TAG, "+++Downloaded "+bmp);
				//Save to cache
				if (bmp != null && instance != null) {
					instance.addInCache(saveUri, loadUri, bmp);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		//Null Allowed 
		} else if (saveUri != null && loadUri == null) {
			bmp = null;
		//Otherwise treat loadUri as a local path
		} else {
			// Reached for a non-http loadUri whose saveUri is null or not on disk; a decoded
			// bitmap is cached under both keys.
			Log.i(TAG, "+++Open from disk"+loadUri+","+saveUri);
			if (fromCover) {
				bmp = ImageDownloader.openCover(loadUri);
			} else {
				bmp = ImageDownloader.openBitmapFromUri(loadUri, 0, false);
			}
			if (bmp != null && instance != null) {
				instance.addInCache(saveUri, loadUri, bmp);
			}
		}
		return bmp;
	}

	/**
	 * Returns a cached bitmap at once; otherwise returns null and delivers the result later
	 * through listener.imageLoaded on the handler thread. A collected cache entry triggers a sweep
	 * of all dead entries before queuing. Duplicate requests are queued separately, though later
	 * ones can hit the cache filled by the first.
	 */
	public Bitmap loadImage(final String loadUri, final String saveUri, final ImageDownloader.OnImageLoadedListener listener) throws MalformedURLException {
		//Cached
		WeakReference<Bitmap> weakReference = getFromCache(saveUri, loadUri);
		if (weakReference != null) {
			Bitmap bitmap = weakReference.get();
			if (bitmap != null) {
				return bitmap;
			} else {
				removeFromCache();
			}
		}

		Log.d(TAG, "Cached images: "+ CacheSrc.size() + " : " + CacheDst.size() );

		QueueItem item = new QueueItem();

		item.loadUri = loadUri;
		item.saveUri = saveUri;
		item.listener = listener;

		// Same lock as popQueue, so checking the worker's state cannot interleave with the worker
		// deciding to exit.
		synchronized (this) {
			Queue.add(item);
			if (thread != null && thread.getState() == Thread.State.NEW) {
				thread.start();
			} else if (thread == null || thread.getState() == Thread.State.TERMINATED) {
				thread = new Thread(runner);
				thread.start();	
			}
		}
		return null;
	}

	/**
	 * Returns null on connection or read failure; BitmapFactory.decodeStream also yields null for
	 * content it cannot decode.
	 */
	public static Bitmap readBitmapFromNetwork(URL loadUrl) {		
		InputStream is = null;
		BufferedInputStream bis = null;
		Bitmap bmParam = null;
		try {
			URLConnection conM = loadUrl.openConnection();				//Open connection			
			conM.connect();												//Connect
			is = conM.getInputStream();									//Get content
			bis = new BufferedInputStream(is);							//Get buffered
			bmParam = BitmapFactory.decodeStream(bis);					//Decode content 
		} catch (MalformedURLException e) {
			Log.e(TAG, "Bad ad URL", e);
			bmParam = null;
		} catch (IOException e) {
			Log.e(TAG, "Could not get remote ad image", e);
			bmParam = null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "Error closing stream.");
			}
		}
		return bmParam;
	}

	private class QueueRunner implements Runnable {
		@Override
		public void run() {

			// Loops until popQueue returns null, which also marks the thread as gone.
			do {
				final QueueItem item = popQueue();
				if (item != null) {
					Bitmap bitmap;
					Log.i(TAG,"+++QueueItem "+item+","+item.loadUri+","+item.saveUri);

					//Try get image from cache memory
					if (getFromCache(item.saveUri, item.loadUri) != null) {
						Log.i(TAG,"+++Already in Cache"+item.loadUri+","+item.saveUri);
						WeakReference<Bitmap> weakReference = getFromCache(item.saveUri, item.loadUri);
						if (weakReference != null && weakReference.get()!= null) {
							bitmap = weakReference.get();
						} else {
							//If not in cache, fetch image.
							bitmap = getBitmapFromFileOrWeb(item.loadUri, item.saveUri, true, getInstance());
						}
					//If not in cache, fetch image.
					} else {
						bitmap = getBitmapFromFileOrWeb(item.loadUri, item.saveUri, true, getInstance());
					}

					final Bitmap bmp = bitmap;

					// Delivers the bitmap, possibly null, on the handler's thread; both URIs are
					// passed so the listener can match it to its request.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (item.listener != null) {
								item.listener.imageLoaded(item.loadUri, item.saveUri, bmp);
							}
						}
					});
					
				} else {
					return;
				}
			}
			while (true);
		}
	}

	/**
	 * One pending request; with a null listener the result is only cached.
	 */
	private final class QueueItem {
		public String loadUri;
		public String saveUri;
		public ImageDownloader.OnImageLoadedListener listener;
	}
}
