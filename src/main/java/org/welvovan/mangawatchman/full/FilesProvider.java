/*
 * Serves image files read-only to other processes through content URIs whose path is an absolute
 * file path. openFile accepts a request only when the mode is "r", getType maps the extension to
 * an image MIME type, the file exists as a regular file, and it lies inside the external storage
 * folder or one of the added folders, as checked by BrowserParser.isInsideDir. Any other request
 * throws FileNotFoundException. The query, insert, delete and update methods offer nothing.
 */
package org.welvovan.mangawatchman.full;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import org.welvovan.mangawatchman.parser.BrowserParser;

/**
 * Read-only access to cover images for other processes, such as the launcher drawing a widget:
 * content://org.welvovan.provider.mangawatchman.full.files/<absolute file path>. Only image files
 * in the storage folders are served.
 */
public class FilesProvider extends ContentProvider {
	/**
	 * getContentUri puts this authority into every URI it builds, so the system can route those
	 * URIs to this provider.
	 */
	public static final String AUTHORITY = "org.welvovan.provider.mangawatchman.full.files";

	/**
	 * Compared with the lowercased path, so "COVER.PNG" matches as well.
	 */
	static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"};

	/**
	 * fileName becomes the URI path, so "/sdcard/x.jpg" keeps that path under this provider's
	 * authority.
	 */
	public static Uri getContentUri(String fileName) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).path(fileName).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Writing and "rw" modes are refused.
		if (!"r".equals(mode))
			throw new FileNotFoundException("Read only: " + uri);
		String path = uri.getPath();
		if (path == null || getType(uri) == null)
			throw new FileNotFoundException("Not an image: " + uri);
		File file = new File(path);
		// Only files in the storage folders where covers are kept are served: the external storage
		// and the added manga folders.
		if (!file.isFile() || !isInStorage(file))
			throw new FileNotFoundException(path);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	static boolean isInStorage(File file) {
		// The first folder that contains the file wins; with no added folders, only the external
		// storage is checked.
		if (BrowserParser.isInsideDir(new File(ApplicationEx.SDCardDir), file))
			return true;
		for (String dir : ApplicationEx.AdditionalDirs)
			if (BrowserParser.isInsideDir(new File(dir), file))
				return true;
		return false;
	}

	@Override
	public String getType(Uri uri) {
		String path = uri.getPath();
		if (path == null)
			return null;
		path = path.toLowerCase(Locale.US);
		for (String ext : IMAGE_EXTENSIONS) {
			if (path.endsWith(ext))
				return "image/" + (ext.equals(".jpg") ? "jpeg" : ext.substring(1));
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No rows are offered; files are reached only through openFile.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
