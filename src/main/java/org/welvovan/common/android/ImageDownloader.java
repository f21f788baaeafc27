/*
 * Gets images and files either from HTTP URLs or from local paths, and gives them back as Bitmaps
 * or as files on disk. When decoding runs out of memory, it retries at a lower resolution.
 * Downloads go two ways. downloadImage buffers the whole HTTP response through the Apache client
 * and decodes it with download_bitmap. downloadAndSaveFile streams the body from
 * getInputStreamFromUrl into download_save_file. Local files are decoded by openBitmapFromUri,
 * which uses openBitmapBySize, or by openCover, which sizes the image to a cover box. A path or
 * URL ending in ".*" is tried as ".jpg"; some download paths then fall back to ".png". All members
 * are static, so leaksManager and CoverSize are shared by every caller.
 */
package org.welvovan.common.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.welvovan.common.DebugUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.memory.LeaksManager;

public class ImageDownloader 
{
	private static final String TAG = "ImageManager";
	public static LeaksManager leaksManager = new LeaksManager("Images");
	public static int getObjectsCount()
	{
		return leaksManager.getCheckAndCount();
	}
	public interface OnImageLoadedListener
	{
		public void imageLoaded(String url, String path, Bitmap bitmap);
	}
	/**
	 * Lets a caller set request properties on a connection before getInputStreamFromUrl reads the
	 * response code; when the code is -1 it is called again on the second connection.
	 */
	public interface OnHttpHeaderSet
	{
		public void setHttpProperty(HttpURLConnection conn);
	};

	/**
	 * Decodes the stream at 1/divider resolution and retries with divider+1 after each
	 * OutOfMemoryError while divider is below 4. A call with 1 can try 1, 2, 3 and 4, and returns
	 * null if all of them fail.
	 */
	private static Bitmap download_bitmap(InputStream instream, int divider) throws IOException
	{
		// Rewinds before every attempt so that a retry reads the image from its first byte. The
		// stream must therefore support reset back to the start, as the in-memory content from
		// BufferedHttpEntity in downloadImage does.
		instream.reset();

		boolean out_of_mem = false;
		DebugUtils.Logging(2, TAG, "download_bitmap!!" + String.valueOf(divider));
		Bitmap bitmap = null;
		try 
		{   
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inTempStorage = new byte[256];
			options.inSampleSize = divider;

			bitmap = BitmapFactory.decodeStream(instream, null, options);  
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
			DebugUtils.Logging(1, TAG, "Out of memory!!!" + String.valueOf(divider));
			out_of_mem = true;
			if (bitmap != null)
			{
				DebugUtils.Logging(2, TAG, "recycle bitmap");
				bitmap.recycle();
				bitmap = null;
			}
		}
		if (out_of_mem && divider < 4)
		{
			DebugUtils.Logging(0, TAG, "download bitmap " + String.valueOf(divider));
			bitmap = download_bitmap(instream, divider + 1);
		}

		return bitmap;
	}
	/**
	 * Creates any missing parent directories and copies the stream into the file. The stream is
	 * not closed here; the caller owns it. If the file cannot be opened, the result is 0 and
	 * nothing is deleted.
	 */
	public static long download_save_file(InputStream is, String fn)
	{
		long result = 0;
		File f = new File(fn);
		File dirs = f.getParentFile();
		if (dirs != null)
			dirs.mkdirs();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			byte[] buff = new byte[512];
			int len = 0;
			// Copies until read returns 0 or -1; the result is the number of bytes written, and
			// a read or write error removes the partial file and gives 0.
			while ((len = is.read(buff)) > 0)
			{
				fos.write(buff, 0, len);
				result += len;
			}
			// Pushes buffered bytes to the file before the finally block closes it.
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			result = 0;
			f.delete();
		}
		finally
		{
			GlobalFilesUtils.closeQuietly(fos);
		}
		return result;
	}
	public static final int MAX_IMAGE_PIXELS = 4145152;
	/**
	 * Timeouts in milliseconds, applied to each HttpURLConnection opened by getInputStreamFromUrl.
	 */
	public static final int TIMEOUT_SOCKET = 15000;
	public static final int TIMEOUT_CONNECTION = 15000;
	/**
	 * Always writes JPEG at quality 100, whatever the extension of fn. Returns the written file
	 * size, or 0 for a null bitmap. An IOException, including a failure to open the file, deletes
	 * the file and also returns 0.
	 */
	public static long saveBitmap(Bitmap bitmap, String fn) throws FileNotFoundException
	{
		long result = 0;
		FileOutputStream out = null;
		if (bitmap == null)
			return result;

		// replace changes every ".*" in the path, not only the trailing one.
		if (fn.trim().endsWith(".*"))
			fn = fn.replace(".*", ".jpg");

		File f = new File(fn);
		File dirs = f.getParentFile();
		if (dirs != null && !dirs.exists())
			dirs.mkdirs();
		try 
		{
			out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			DebugUtils.Logging(2, ImageDownloader.TAG, "Save Bitmap=" + fn);
			// Reads the size from the channel after compress has written everything, so it equals
			// the file length.
			result = out.getChannel().size();
			out.flush();
		}
		catch (IOException e)
		{
			DebugUtils.Logging(2, ImageDownloader.TAG, "IOException");
			e.printStackTrace();
			f.delete();
		}
		finally
		{
			GlobalFilesUtils.closeQuietly(out);
		}
		return result;
	}
	/**
	 * A divider of 0 means the sample size is picked from the image's pixel count; any other value
	 * is used directly as inSampleSize. Decodes to RGB_565 and returns null after an
	 * OutOfMemoryError or when the file is missing.
	 */
	private static Bitmap openBitmapBySize(String iUrl, int divider, boolean is_purgeable)
	{
		Bitmap bitmap = null;
		BitmapFactory.Options options = null;
		int size = divider;
		InputStream is = null;
		try {
			options = new BitmapFactory.Options();
			if (size == 0)
			{
				// Read only the bounds to pick a sample size for large images
				options.inJustDecodeBounds = true;
				is = new FileInputStream(iUrl);
				BitmapFactory.decodeStream(is, null, options);
				GlobalFilesUtils.closeQuietly(is);
				is = null;
				// Integer division gives the threshold. A 4000x3000 image has 12,000,000 pixels,
				// which divides to 2, so size is 2. A 2000x1500 image has 3,000,000 pixels, which
				// divides to 0, so size is 1.
				if (options.outWidth * options.outHeight / MAX_IMAGE_PIXELS >= 2)
					size = 2;
				else
					size = 1;
				options.inJustDecodeBounds = false;
			}

			options.inSampleSize = size;
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			DebugUtils.Logging(3, TAG, "openBitmap: (" + String.valueOf(size) + ") " + iUrl);
			is = new FileInputStream(iUrl);
			options.inTempStorage = new byte[2048];
			bitmap = BitmapFactory.decodeStream(is, null, options);
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		finally
		{
			GlobalFilesUtils.closeQuietly(is);
		}

		return bitmap;
	}
	/**
	 * Returns null when the path is missing or is a directory. A null result from any cause
	 * triggers the retries below, which run only while divider is below 4.
	 */
	public static Bitmap openBitmapFromUri(String uri, int divider, boolean is_purgeable)
	{
		if (uri.endsWith(".*"))
			uri = uri.replace(".*", ".jpg");
		Bitmap bitmap = null;
		File f = new File(uri);
		if (f.exists() && !f.isDirectory())
		{
			bitmap = openBitmapBySize(uri, divider, is_purgeable);
			if (bitmap == null && divider < 4)
			{
				System.gc();
				bitmap = openBitmapBySize(uri, divider, is_purgeable);
				if (bitmap == null)
				{
					System.gc();
					// Moves to a coarser sample on the third try: 0 becomes 2 and any other value
					// n becomes n+1. Divider 0 therefore tries auto, auto, then 2.
					int size = 1; if (divider == 0) size = 2; else size = divider + 1;
					DebugUtils.Logging(0, TAG, "open bitmap " + String.valueOf(size));
					bitmap = openBitmapBySize(uri, size, is_purgeable);
				}
			}
		}
		return bitmap;
	}
	public final static int COVER_WIDTH = 150;
	public final static int COVER_HEIGHT = 200;
	/**
	 * Shrinks the target box. With 1 the box is 150x200; with 2 it is 75x100.
	 */
	public static int CoverSize = 1;
	/**
	 * Decodes a local image scaled down to roughly the cover box, as RGB_565. Returns null if the
	 * file does not exist. After an OutOfMemoryError it hands off to openBitmapFromUri with a
	 * larger sample size.
	 */
	public static Bitmap openCover(String iUrl) 
	{
		InputStream is = null;
		Bitmap bitmap = null;
		boolean out_of_mem = false;
		BitmapFactory.Options options = null;
		int size = 2;
		File f = new File(iUrl);
		if (!f.exists())
			return bitmap;

		try {
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			is = new FileInputStream(iUrl);
			BitmapFactory.decodeStream(is, null, options);
			GlobalFilesUtils.closeQuietly(is);
			is = null;
			// The coarser axis decides. A 600x1000 image with CoverSize 1 gives max(600/150,
			// 1000/200), which is max(4, 5) = 5. An image smaller than the box gives 0, which the
			// decoder treats as 1.
			size = Math.max(options.outWidth / (COVER_WIDTH/CoverSize), options.outHeight / (COVER_HEIGHT/CoverSize));
			options.inSampleSize = size;
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			DebugUtils.Logging(3, TAG, "openBitmap: (" + String.valueOf(size) + ") " + iUrl);
			is = new FileInputStream(iUrl);
			options.inTempStorage = new byte[2048];
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeStream(is, null, options);
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
			out_of_mem = true;
			DebugUtils.Logging(1, TAG, "Out of memory!!!" + String.valueOf(size));
			if (bitmap != null)
			{
				DebugUtils.Logging(2, TAG, "recycle bitmap");
				bitmap.recycle();
				bitmap = null;
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		finally
		{
			GlobalFilesUtils.closeQuietly(is);
		}
		long lSize = DebugUtils.getMemomryUsedSize();
		DebugUtils.Logging(3, TAG, "Memory Used (" + String.valueOf(size) +") " + String.valueOf(lSize));
		// For example, an OutOfMemoryError at size 4 retries openBitmapFromUri at 5, and that call
		// may itself retry up to three times.
		if (out_of_mem && size <= 5)
		{
			if (size == 0)
				size = 2;
			else 
				size += 1;
			DebugUtils.Logging(0, TAG, "open bitmap " + String.valueOf(size));
			bitmap = openBitmapFromUri(iUrl, size, true);
		}
		return bitmap;
	}
	/**
	 * Returns null when HttpGet rejects the URL with IllegalArgumentException; each caller then
	 * returns null at once.
	 */
	private static HttpGet httpRequestion(String url)
	{
		HttpGet httpRequest = null;
		try {
			httpRequest = new HttpGet(url);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.d(TAG, "Abort Http Get [" + url + "]");
		}
		return httpRequest;
	}
	public static Bitmap downloadImage(String iUrl)
	{
		if (iUrl == null || iUrl.length() == 0)
		{
			DebugUtils.Logging(0, TAG, "Error! Download length link is null!!");
			return null;
		}

		Bitmap result = null;
		// Encodes the link first, so the ".*" checks below apply to the encoded form.
		String link = GlobalLinksUtils.getEncodeUrl(iUrl);

		boolean need_disconnect = false;
		HttpURLConnection conn = null;
		InputStream instream = null;
		BufferedInputStream buf_stream = null;
		try {
			Log.i(TAG,"Starting loading image by URL: " + link);

			DefaultHttpClient httpclient = null;
			HttpGet httpRequest = null;
			HttpResponse response = null;
			if (link.endsWith(".*"))
			{
				DebugUtils.Logging(2, TAG, "Try get URL ends by JPG");
				httpRequest = httpRequestion(link.replace(".*", ".jpg"));
				if (httpRequest == null)
					return null;
				
				httpclient = new DefaultHttpClient();
				response = httpclient.execute(httpRequest);
				Header[] hh = response.getHeaders("Content-Type");   
				// Only the first Content-Type header is checked. An HTML reply to the ".jpg"
				// request is taken as a sign that the image is not there, and ".png" is tried
				// instead.
				if (hh.length > 0 && hh[0].getValue().startsWith("text/html"))
				{
					DebugUtils.Logging(2, TAG, "Try get URL ends by PNG");
					httpRequest = httpRequestion(link.replace(".*", ".png"));
					if (httpRequest == null)
						return null;

					httpclient = new DefaultHttpClient();
					response = httpclient.execute(httpRequest);
				}
			}
			else
			{
				httpRequest = httpRequestion(link);
				if (httpRequest == null)
					return null;

				httpclient = new DefaultHttpClient();
				response = httpclient.execute(httpRequest);
			}
			HttpEntity entity = response.getEntity();   
			// Reads the whole body into memory when the entity is not repeatable, so
			// download_bitmap can reset and reread it on every retry.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);  
			try
			{
				instream = bufHttpEntity.getContent(); 
				result = download_bitmap(instream, 1);
			} finally {
				GlobalFilesUtils.closeQuietly(instream);
			}			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// Network failures and unreadable bodies end here and produce null.
			e.printStackTrace();
			DebugUtils.Logging(3, TAG, link + " does not exists");
			return null;
		}
		finally
		{
			GlobalFilesUtils.closeQuietly(buf_stream);
			if (need_disconnect)
				conn.disconnect();
		}
		return result;
	}
	/**
	 * Returns the number of bytes saved. It returns 0 for an empty link, no stream or a failed
	 * write, and returns 1 when the server answered with text content. fn keeps ".jpg" even when
	 * the ".png" URL supplied the data.
	 */
	public static long downloadAndSaveFile(String link, String fn, OnHttpHeaderSet onHeaderSetListener)
	{
		if (link == null || link.length() == 0)
			return 0;

		long result = 0;

		String encodeUrl = GlobalLinksUtils.getEncodeUrl(link);
		if (fn.trim().endsWith(".*"))
			fn = fn.replace(".*", ".jpg");

		InputStream in = null;
		try 
		{
			try {
				if (encodeUrl.endsWith(".*"))
				{
					in = getInputStreamFromUrl(encodeUrl.replace(".*", ".jpg"), onHeaderSetListener);
					// The ".png" URL is tried only when ".jpg" gave null. A text response to
					// ".jpg" throws instead and goes straight to the return of 1.
					if (in == null)
						in = getInputStreamFromUrl(encodeUrl.replace(".*", ".png"), onHeaderSetListener);
				}
				else
					in = getInputStreamFromUrl(encodeUrl, onHeaderSetListener);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return 1;
			}

			if (in == null)
			{
				System.out.println(">>null InputStream! " + link);
				return 0;
			}

			result = download_save_file(in, fn);
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		finally
		{
			GlobalFilesUtils.closeQuietly(in);
		}
		return result;
	}
	/**
	 * Returns the response body only for HTTP 200 with a non-text Content-Type, and the caller
	 * must close it. Throws FileNotFoundException for any Content-Type starting with "text".
	 * Returns null for other status codes or any connection error.
	 */
	static InputStream getInputStreamFromUrl(String link, OnHttpHeaderSet onHeaderSetListener) throws FileNotFoundException, MalformedURLException 
	{
		URL url = new URL(link);
		//Open a connection to that URL.
		HttpURLConnection httpConnection;
		int responseCode;

		try 
		{
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setConnectTimeout(TIMEOUT_CONNECTION);
			httpConnection.setReadTimeout(TIMEOUT_SOCKET);
			if (onHeaderSetListener != null)
				onHeaderSetListener.setHttpProperty(httpConnection);
			responseCode = httpConnection.getResponseCode();
			// Retry once when the response code could not be read
			if (responseCode == -1)
			{
				// A fresh connection is needed for the retry because the first one has already
				// been used for a request.
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setConnectTimeout(TIMEOUT_CONNECTION);
				httpConnection.setReadTimeout(TIMEOUT_SOCKET);
				if (onHeaderSetListener != null)
					onHeaderSetListener.setHttpProperty(httpConnection);
				responseCode = httpConnection.getResponseCode();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		if (responseCode == HttpURLConnection.HTTP_OK)
		{
			String contentType = httpConnection.getHeaderField("Content-Type");
			if (contentType != null  && contentType.startsWith("text"))
			{
				System.out.println(">Text content for url ("+responseCode+") " + link);
				throw new FileNotFoundException();
			}

			try 
			{
				return httpConnection.getInputStream();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				return null;
			}
		}
		else System.out.println(">http not OK ("+responseCode+") " + link);
		return null;
	}
}
