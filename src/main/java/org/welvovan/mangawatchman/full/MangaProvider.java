/*
 * Exposes the app's SQLite database to other components as read-only content URIs for the manga
 * list, a single manga, a manga's chapters, a single character and a manga's characters. onCreate
 * copies the application's directory and platform wrapper into static fields of the parser and
 * item classes, then opens the database. query maps each URI to a table and an id filter and
 * returns a cursor that watches that URI. insert, update and delete return null or 0 without
 * touching the database.
 */
package org.welvovan.mangawatchman.full;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;

import org.welvovan.mangawatchman.db.MangaWatcherDBOpenHelper;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaProvider extends ContentProvider {

	private SQLiteDatabase db;
	private static final String AUTHORITY = "org.welvovan.provider.mangawatchman.full";
	public static final Uri CONTENT_MANGAS_URI = Uri.parse("content://" + AUTHORITY + "/mangas");
	private static final String MANGAS_URI = "content://" + AUTHORITY + "/mangas";

	private static final String CHAPTERS_URI = "content://" + AUTHORITY + "/chapters";

	private static final String CHARACTER_URI = "content://" + AUTHORITY + "/character";

	private static final String CHARACTERS_URI = "content://" + AUTHORITY + "/characters";

	/**
	 * Each helper builds a URI that matches one "#" pattern below; for example, getChaptersUri(42)
	 * gives ".../chapters/42", which query turns into t_chapter rows with manga_id=42.
	 */
	public static Uri getMangaUri(long manga_id) {
		return Uri.parse(MANGAS_URI + "/" + String.valueOf(manga_id));
	}

	public static Uri getChaptersUri(long manga_id) {
		return Uri.parse(CHAPTERS_URI + "/" + String.valueOf(manga_id));
	}

	public static Uri getCharacterUri(long id) {
		return Uri.parse(CHARACTER_URI + "/" + String.valueOf(id));
	}

	public static Uri getCharactersUri(long manga_id) {
		return Uri.parse(CHARACTERS_URI + "/" + String.valueOf(manga_id));
	}

	private static final UriMatcher uriMatcher;

	// The number to be appended to a UriMatcher represents the specific
	// action which this matcher will request for that specific URI
	private static final int MANGAS = 1;
	private static final int MANGA_ID = 2;
	private static final int CHAPTERS_ID = 3;
	private static final int CHARACTER_ID = 4;
	private static final int CHARACTERS_ID = 5;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "mangas", MANGAS);
		uriMatcher.addURI(AUTHORITY, "mangas/#", MANGA_ID);
		uriMatcher.addURI(AUTHORITY, "chapters/#", CHAPTERS_ID);
		uriMatcher.addURI(AUTHORITY, "character/#", CHARACTER_ID);
		uriMatcher.addURI(AUTHORITY, "characters/#", CHARACTERS_ID);

	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		ApplicationEx app = (ApplicationEx) context.getApplicationContext();

		ParserClass.AppDirectory = ApplicationEx.AppDir;
		ParserClass.platformWrap = app.platformWrap;

		MangaItem.platformWrap = app.platformWrap;
		ChapterItem.platformWrap = app.platformWrap;

		MangaWatcherDBOpenHelper dbHelper = new MangaWatcherDBOpenHelper(context, "manga_watcher.db", null,
				30);
		// If a writable handle cannot be opened, it falls back to a read-only one, which is enough
		// for query, the only method here that reads the database.
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			db = dbHelper.getReadableDatabase();
		}
		// Returning false tells the framework that the provider failed to start.
		return (db == null) ? false : true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {

		// Collection URIs get a "dir" type and single-row URIs get an "item" type. Unmatched URIs
		// throw here, whereas query lets them through with no table set.
		switch (uriMatcher.match(uri)) {
		case MANGAS:
			return "vnd.android.cursor.dir/vnd.welvovan.mangawatchman";
		case MANGA_ID:
			return "vnd.android.cursor.item/vnd.welvovan.mangawatchman";
		case CHAPTERS_ID:
			return "vnd.android.cursor.dir/vnd.welvovan.mangawatchman";
		case CHARACTER_ID:
			return "vnd.android.cursor.item/vnd.welvovan.mangawatchman";
		case CHARACTERS_ID:
			return "vnd.android.cursor.dir/vnd.welvovan.mangawatchman";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initValues) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String where, String[] whereArgs, String orderBy) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// setStrict exists only from API 14, so older devices build the query without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			qb.setStrict(true);

		// If this is a row query, limit the result set to the passed in row.
		switch (uriMatcher.match(uri)) {
		case MANGAS:
			qb.setTables("t_manga");
			break;
		case MANGA_ID:
			qb.setTables("t_manga");
			// Path segment 1 is the numeric id, for example "7" in "mangas/7". The "#" pattern
			// admits only digits, and this clause is joined with AND to the caller's where.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case CHAPTERS_ID:
			qb.setTables("t_chapter");
			qb.appendWhere("manga_id=" + uri.getPathSegments().get(1));
			break;
		case CHARACTER_ID:
			qb.setTables("t_character");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case CHARACTERS_ID:
			qb.setTables("t_character");
			qb.appendWhere("manga_id=" + uri.getPathSegments().get(1));
			break;
		default:
			break;
		}

		// No GROUP BY or HAVING is used. The caller's projection, selection, arguments and sort
		// order are passed through unchanged.
		Cursor c = qb.query(db, columns, where, whereArgs, null, null, orderBy);

		// Register the contexts ContentResolver to be notified if
		// the cursor result set changes.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		// Return a cursor to the query result.
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
