package org.welvovan.android.bitmap;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Memory and disk cache of processed bitmaps, keyed by the data string given to the worker
 * (e.g. "file://" + cover path).
 * <p>
 * The memory cache is an LruCache sized in kilobytes. The disk cache is one file per key in the
 * cache folder, named by getImageCachedFilename. The folder may hold other files too (the covers
 * folder does), so only files carrying the cache prefix are ever deleted.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	// Default memory cache size in kilobytes
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5MB

	/**
	 * clearCache deletes only names with this prefix. ImageFetcher's "cache_http_" downloads start
	 * with it too, so they are deleted as well.
	 */
	private static final String CACHE_FILENAME_PREFIX = "cache_";
	/**
	 * Used for JPEG; PNG is lossless and ignores the quality.
	 */
	private static final int DISK_COMPRESS_QUALITY = 85;

	private final ImageCacheParams mCacheParams;
	private LruCache<String, Bitmap> mMemoryCache;
	private final Object mDiskCacheLock = new Object();
	private boolean mDiskCacheClosed = false;

	/**
	 * Parameters of a cache: the disk folder and the memory cache size.
	 */
	public static class ImageCacheParams {
		public File diskCacheDir;
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE; // in kilobytes

		/**
		 * @param diskCacheDir absolute path of the folder that holds the disk cache
		 */
		public ImageCacheParams(Context context, String diskCacheDir) {
			this.diskCacheDir = new File(diskCacheDir);
		}

		/**
		 * Sets the memory cache to a share of the memory the app may use.
		 *
		 * @param percent between 0.05 and 0.8, e.g. 0.25f for a quarter
		 */
		public void setMemCacheSizePercent(Context context, float percent) {
			if (percent < 0.05f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
						+ "between 0.05 and 0.8 (inclusive)");
			}
			// Example: 0.25 of a 64 MB memory class gives 0.25 * 64 * 1024 = 16384 KB.
			memCacheSize = Math.round(percent * getMemoryClass(context) * 1024);
		}

		/**
		 * The per-app heap limit in megabytes, or what the VM allows when that is unknown.
		 */
		private static int getMemoryClass(Context context) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			int memoryClass = am != null ? am.getMemoryClass() : 0;
			// maxMemory is in bytes. Example: 268435456 / 1024 / 1024 = 256 MB.
			int vmMax = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
			if (memoryClass <= 0)
				return vmMax;
			return Math.min(memoryClass, vmMax);
		}
	}

	public ImageCache(ImageCacheParams cacheParams) {
		mCacheParams = cacheParams;
		mMemoryCache = new LruCache<String, Bitmap>(mCacheParams.memCacheSize) {
			/**
			 * Measure item size in kilobytes rather than units which is more practical
			 * for a bitmap cache
			 */
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Rounded up to whole kilobytes, and never 0, so every entry counts against the
				// budget. Example: an 800x600 ARGB_8888 bitmap has 3200 * 600 = 1920000 bytes,
				// which is 1875 KB.
				int bytes = bitmap.getRowBytes() * bitmap.getHeight();
				return bytes == 0 ? 1 : (bytes + 1023) / 1024;
			}
		};
		initDiskCache();
	}

	/**
	 * Makes the disk cache folder and opens the disk cache for reading and writing.
	 */
	public void initDiskCache() {
		synchronized (mDiskCacheLock) {
			File dir = mCacheParams.diskCacheDir;
			if (dir != null && !dir.exists() && !dir.mkdirs())
				Log.w(TAG, "initDiskCache - cannot make " + dir);
			// Also reopens a cache shut by close.
			mDiskCacheClosed = false;
		}
	}

	public File getDiskCacheDir() {
		return mCacheParams.diskCacheDir;
	}

	public void addBitmapToCache(String data, Bitmap bitmap) {
		if (data == null || bitmap == null) {
			return;
		}

		// The memory entry is kept even when the disk cache is closed.
		mMemoryCache.put(data, bitmap);

		synchronized (mDiskCacheLock) {
			if (mDiskCacheClosed || mCacheParams.diskCacheDir == null)
				return;
			File file = getDiskCacheFile(mCacheParams.diskCacheDir, data);
			// The name depends only on data, so an existing entry is never overwritten. Call
			// remove first to replace it.
			if (file.exists())
				return;
			// Written to a temporary name first, so a reader never sees half a file.
			File tmp = new File(file.getPath() + ".tmp");
			OutputStream out = null;
			try {
				out = new FileOutputStream(tmp);
				// JPEG cannot store alpha, so transparent bitmaps go to PNG.
				CompressFormat format = bitmap.hasAlpha() ? CompressFormat.PNG : CompressFormat.JPEG;
				boolean ok = bitmap.compress(format, DISK_COMPRESS_QUALITY, out);
				// Closed before the rename so the whole file is written. If compress or rename
				// fails, the temporary file is dropped and a later add tries again.
				out.close();
				out = null;
				if (!ok || !tmp.renameTo(file))
					tmp.delete();
			} catch (IOException e) {
				Log.e(TAG, "addBitmapToCache - " + e);
				tmp.delete();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String data) {
		if (data == null)
			return null;
		return mMemoryCache.get(data);
	}

	/**
	 * Decodes the disk entry of data, or returns null. Runs on a worker thread.
	 */
	public Bitmap getBitmapFromDiskCache(String data) {
		File file;
		synchronized (mDiskCacheLock) {
			if (data == null || mDiskCacheClosed || mCacheParams.diskCacheDir == null)
				return null;
			file = getDiskCacheFile(mCacheParams.diskCacheDir, data);
		}
		// Entries appear whole (renamed into place), so they are decoded outside the lock.
		if (!file.exists())
			return null;
		// Null options decode at the full stored size, with no sampling.
		Bitmap bitmap = ImageFetcher.decodeFile(file.getAbsolutePath(), null);
		if (bitmap == null) {
			// an unreadable entry is dropped, so it is made again
			file.delete();
		}
		return bitmap;
	}

	/**
	 * Drops the memory and disk entries of data.
	 */
	public void remove(String data) {
		if (data == null)
			return;
		mMemoryCache.remove(data);
		synchronized (mDiskCacheLock) {
			if (mCacheParams.diskCacheDir != null)
				getDiskCacheFile(mCacheParams.diskCacheDir, data).delete();
		}
	}

	/**
	 * Empties the memory cache and deletes every cache file (and only those) in the disk folder.
	 */
	public void clearCache() {
		mMemoryCache.evictAll();
		synchronized (mDiskCacheLock) {
			File dir = mCacheParams.diskCacheDir;
			// listFiles gives null when the folder is missing or unreadable.
			File[] files = dir != null ? dir.listFiles() : null;
			if (files != null) {
				for (File f : files) {
					if (f.isFile() && f.getName().startsWith(CACHE_FILENAME_PREFIX))
						f.delete();
				}
			}
		}
	}

	/**
	 * Disk entries are written whole as they are added, so there is nothing buffered to flush.
	 */
	public void flush() {
	}

	/**
	 * Closes the disk cache (until initDiskCache) and frees the memory cache.
	 */
	public void close() {
		mMemoryCache.evictAll();
		synchronized (mDiskCacheLock) {
			// The files stay on disk; only reads and writes stop.
			mDiskCacheClosed = true;
		}
	}

	private static File getDiskCacheFile(File cacheDir, String data) {
		return new File(cacheDir, CACHE_FILENAME_PREFIX + hashKeyForDisk(data));
	}

	/**
	 * The file that holds, or would hold, the disk cache entry of data in cacheDir. The name is
	 * a hash of data, so it is the same every time.
	 */
	public static String getImageCachedFilename(Context context, String cacheDir, String data) {
		return getDiskCacheFile(new File(cacheDir), data).getAbsolutePath();
	}

	/**
	 * An MD5 hex digest of key, safe as a file name.
	 */
	public static String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// MD5 gives 16 bytes, so the name is 32 hex characters.
			byte[] bytes = digest.digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// The mask turns a negative byte into 0..255. Single digits are padded, e.g. 0x0a
				// becomes "0a", so every byte takes two characters.
				String hex = Integer.toHexString(0xFF & b);
				if (hex.length() == 1)
					sb.append('0');
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// The fallback is a decimal hashCode, which may carry a leading '-'.
			return String.valueOf(key.hashCode());
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
