package org.welvovan.android.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageWorker that makes bitmaps from "file://" paths and "http://" URLs, decoded no larger
 * than needed for the image size asked for.
 * <p>
 * A URL is first downloaded, with HttpURLConnection, into a file in the disk cache folder, then
 * decoded like a local file.
 */
public class ImageFetcher extends ImageWorker {
	private static final String TAG = "ImageFetcher";

	private static final String FILE_SCHEME = "file://";
	/**
	 * Starts with ImageCache's "cache_" prefix, so ImageCache.clearCache removes downloads too.
	 */
	private static final String HTTP_FILENAME_PREFIX = "cache_http_";
	private static final int IO_BUFFER_SIZE = 8 * 1024;
	/**
	 * In milliseconds, applied separately to connect and to each read.
	 */
	private static final int TIMEOUT = 15000;

	private int mImageWidth;
	private int mImageHeight;

	/**
	 * @param imageSize the width and height the bitmaps are shown at, in pixels
	 */
	public ImageFetcher(Context context, OnViewWrapperListener viewWrapper, int imageSize) {
		super(context, viewWrapper);
		setImageSize(imageSize);
	}

	/**
	 * Sets the size later loads decode to; bitmaps already cached keep theirs.
	 */
	public void setImageSize(int size) {
		mImageWidth = size;
		mImageHeight = size;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		String uri = String.valueOf(data);
		File file;
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			file = downloadBitmap(uri);
		} else if (uri.startsWith(FILE_SCHEME)) {
			file = new File(uri.substring(FILE_SCHEME.length()));
		} else {
			// Without a scheme the string is taken as a plain path.
			file = new File(uri);
		}
		// file is null when a download failed.
		if (file == null || !file.isFile()) {
			return null;
		}
		return decodeSampledBitmapFromFile(file.getAbsolutePath(), mImageWidth, mImageHeight);
	}

	/**
	 * Downloads urlString into the disk cache folder (the app's cache folder without a cache),
	 * unless it is there already.
	 *
	 * @return the downloaded file, or null on failure
	 */
	File downloadBitmap(String urlString) {
		ImageCache cache = getImageCache();
		File dir = cache != null ? cache.getDiskCacheDir() : mContext.getCacheDir();
		if (dir == null)
			return null;
		dir.mkdirs();
		// Named by a hash of the URL, so the same URL reuses the file while it is non-empty.
		File file = new File(dir, HTTP_FILENAME_PREFIX + ImageCache.hashKeyForDisk(urlString));
		// An empty file is fetched again.
		if (file.isFile() && file.length() > 0)
			return file;

		File tmp = new File(file.getPath() + ".tmp");
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			final URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(TIMEOUT);
			urlConnection.setReadTimeout(TIMEOUT);
			// Any code other than 200, including other 2xx codes, gives null.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "downloadBitmap - HTTP " + urlConnection.getResponseCode() + " for " + urlString);
				return null;
			}
			in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
			out = new BufferedOutputStream(new FileOutputStream(tmp), IO_BUFFER_SIZE);

			byte[] buffer = new byte[IO_BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Closed before the rename so every byte is written.
			out.close();
			out = null;
			if (tmp.renameTo(file))
				return file;
		} catch (IOException e) {
			Log.e(TAG, "downloadBitmap - " + e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
			// Also runs after the successful return. The temporary name is gone by then, so this
			// only removes leftovers from failures.
			tmp.delete();
		}
		return null;
	}

	/**
	 * Decodes filename sampled down by a power of two, as far as it stays at least reqWidth by
	 * reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass reads only the size and allocates no pixels.
		options.inJustDecodeBounds = true;
		decodeFile(filename, options);

		// If the file cannot be read, the bounds stay non-positive and the sample size is 1.
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		options.inJustDecodeBounds = false;
		return decodeFile(filename, options);
	}

	/**
	 * BitmapFactory.decodeFile over a stream of our own, so the file is closed by plain Java.
	 */
	static Bitmap decodeFile(String filename, BitmapFactory.Options options) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(filename), IO_BUFFER_SIZE);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			Log.w(TAG, "decodeFile - " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The largest power of two that keeps both sides at least the size asked for; 1 when the
	 * size asked for is not positive or the bounds are unknown.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Besides unknown bounds, this guards the loop: with a required size of 0 or less, the
		// loop condition would stay true.
		if (reqWidth <= 0 || reqHeight <= 0 || width <= 0 || height <= 0)
			return inSampleSize;

		// Example: 3000x2000 with 500x500 asked for. 2 gives 1500x1000, 4 gives 750x500, 8 would
		// give 250 rows, so the result is 4.
		while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
