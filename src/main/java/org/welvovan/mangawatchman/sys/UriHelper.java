/*
 * Builds app-internal URIs under the mw-full scheme. The host picks the action, showing or reading
 * a manga, and query parameters carry ids, title and page data. Both read variants share the
 * read_manga host, so a receiver tells them apart by which parameters are present: manga and
 * chapter ids, or pages, folder, links and index.
 */
package org.welvovan.mangawatchman.sys;

import android.net.Uri;
import android.util.Log;

public class UriHelper {
	public static final String TAG = "UriHelper";
	
	public static final String SCHEME = "mw-full";
	public static final String HOST_SHOW_MANGA = "show_manga";
	public static final String PARAM_MANGA_ID = "manga_id";
	public static final String PARAM_TITLE = "title";
	
	public static final String HOST_READ_MANGA = "read_manga";
	public static final String PARAM_CHAPTER_ID = "chapter_id";
	
	public static final String PARAM_PAGES = "pages";
	public static final String PARAM_FOLDER = "folder";
	public static final String PARAM_INDEX = "index";
	public static final String PARAM_LINK = "link";
	
	public static Uri makeShowMangaUri(long mangaId, String displayName) {
		Log.d(TAG, "Manga title: "+displayName+", id: "+mangaId);
		
		return new Uri.Builder()
						.scheme(SCHEME)
						.authority(HOST_SHOW_MANGA)
						.appendQueryParameter(PARAM_MANGA_ID, String.valueOf(mangaId))
						.appendQueryParameter(PARAM_TITLE, displayName)
						.build();
	}
	
	public static Uri makeReadMangaUri(long mangaId, long chapterId, String displayName) {
		Log.d(TAG, "Manga title: "+displayName+", id: "+mangaId);
		
		return new Uri.Builder()
						.scheme(SCHEME)
						.authority(HOST_READ_MANGA)
						.appendQueryParameter(PARAM_MANGA_ID, String.valueOf(mangaId))
						.appendQueryParameter(PARAM_CHAPTER_ID, String.valueOf(chapterId))
						.appendQueryParameter(PARAM_TITLE, displayName)
						.build();
	}
	
	/**
	 * Pages and links arrive already joined by the caller and the builder only encodes them, so
	 * the receiver must split them with the same delimiter.
	 */
	public static Uri makeReadMangaUri(String folder, String delimitedPages, String delimitedLinks, int index, String displayName) {
		return new Uri.Builder()
				.scheme(SCHEME)
				.authority(HOST_READ_MANGA)
				.appendQueryParameter(PARAM_PAGES, delimitedPages)
				.appendQueryParameter(PARAM_FOLDER, folder)
				.appendQueryParameter(PARAM_LINK, delimitedLinks)
				.appendQueryParameter(PARAM_INDEX, String.valueOf(index))
				.appendQueryParameter(PARAM_TITLE, displayName)
				.build();
	}
}
