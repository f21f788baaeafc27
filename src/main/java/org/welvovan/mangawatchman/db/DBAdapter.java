/*
 * Wraps one SQLite database for the manga watcher: manga, chapters, categories, characters,
 * popular manga, statistics and parsers, each in its own table. Construct it, call open() once,
 * then use the instance methods; most of them reopen the connection through open() when it has
 * been closed. Static *Proc methods do the same work on any SQLiteDatabase handed to them, so code
 * that holds its own handle can share the logic. Items carry id == Long.MAX_VALUE until they are
 * first stored, and the write methods insert such items and update the rest.
 */
package org.welvovan.mangawatchman.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.DebugUtils;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.CharacterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.ItemHelper;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.stat.StatItem;

public class DBAdapter {
	public static final String DB_NAME = "manga_watcher.db";
	public static final int DB_VERSION = 30;

	public static final String DB_TABLE_MANGA  = "t_manga";
	public static final String DB_TABLE_CHAPTER= "t_chapter";
	public static final String DB_TABLE_CATEGORY = "t_category";
	public static final String DB_TABLE_CHARS = "t_character";
	public static final String DB_TABLE_POPULAR = "t_poplar";
	public static final String DB_TABLE_STATS = "t_stats";
	public static final String DB_TABLE_PARSERS = "t_parsers";

	public static final String KEY_ID = "_id";
	public static final String KEY_MANGA_ID = "manga_id";

	/**
	 * Lighter column set for character lists: SQLite substr keeps only the first 50 characters of
	 * summary, so big summaries are not loaded when only a preview is needed.
	 */
	final String[] LIGHT_CHARS_COLS = {KEY_ID, 
		"name", 
		"substr(summary,1,50)", 
		"cover", 
		"file"};

	/**
	 * Static, so they are shared by every DBAdapter instance; they are set to the wall-clock time
	 * after manga or chapter writes, so other code can compare them against its own timestamps.
	 */
	public static long LastMangaInsert = 0, LastChapterInsert = 0;
		
	public static final String TAG = "DBAdapter";
	
	private MangaWatcherDBOpenHelper dbHelper;

	/**
	 * Null until open() runs, so open() must come first; methods that test db.isOpen() would fail
	 * on a null handle.
	 */
	public SQLiteDatabase db;
	
	public DBAdapter(Context context) {
		this.dbHelper = new MangaWatcherDBOpenHelper(context,DB_NAME, null, DB_VERSION);
	}
	
	public void open() {
		// If the writable database cannot be had, a read-only handle is taken instead, and later
		// writes through it will throw.
		try {
			this.db = this.dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			this.db = this.dbHelper.getReadableDatabase();
		}		
	}
	
	public void close() {
		this.db.close();
	}
	
	/* *** MANGA *** */	
	public boolean hasManga(String catalog_link) {
		if(!this.db.isOpen())
			open();
		// The link goes in as a bound argument, not spliced into the SQL text.
		String whereClause = "catalog=?";
		Cursor c = db.query(DB_TABLE_MANGA, null, whereClause, new String[]{String.valueOf(catalog_link)}, null, null, null);
		
		// True when at least one row has this catalog link.
		return c.moveToFirst();
	}
	
	public Cursor getMangaCursor(long manga_id) {
		if(!this.db.isOpen())
			open();
		
		String whereClause = KEY_ID+"="+String.valueOf(manga_id);
		Cursor cursor = db.query(DB_TABLE_MANGA, null, whereClause, null, null, null, null);

		return cursor;		
	}
	
	public ChapterItem getChapterById(long chapter_id) {
		if(!this.db.isOpen())
			open();
		
		ChapterItem chapter = null;
		
		String whereClause = KEY_ID+"="+String.valueOf(chapter_id);		
		Cursor cursor = db.query(DB_TABLE_CHAPTER, null, whereClause, null, null, null, null);
		try {
			// Returns null when no chapter has this id; the cursor is closed either way.
			if(cursor.moveToFirst()) {
				chapter = ItemHelper.CreateChapterItemFromDb(cursor, true);
			}
		} finally {
			closeCursor(cursor);
		}
		return chapter;
	}
	
	/* *** CHAPTER *** */
	
	public Cursor getNewChaptersCursor(long manga_id){
		if(!this.db.isOpen())
			open();
		// Boolean flags are compared as the text "false". For manga_id 5 this gives manga_id=5 AND
		// date>=X AND is_read="false" AND is_favorite="false", where X is
		// MangaItem.getOneDayAgo().
		String selection = String.format(Locale.US, "%s=%d AND %s>=%d AND %s=\"false\" AND %s=\"false\"", KEY_MANGA_ID, manga_id,
		                   "date", MangaItem.getOneDayAgo(), "is_read", "is_favorite");
		return db.query(DB_TABLE_CHAPTER, null, selection, null, null, null, null);
	}
	
	public int getNewChapterCount(long manga_id){
		// Counts the new-chapter rows and closes the cursor, so callers get a plain number with
		// nothing left to release.
		Cursor c = getNewChaptersCursor(manga_id);
		try{
			return c.getCount();
		}finally{
			closeCursor(c);
		}
	}
	

	public Cursor getChaptersUnsync(long manga_id){
		if(!this.db.isOpen())
			open();

		StringBuilder where = new StringBuilder();
		// A manga_id of 0 or less drops the manga filter. For 7 the clause is manga_id="7" AND
		// translators=0; for 0 it is just translators=0, across all manga.
		if(manga_id>0)
			where.append(KEY_MANGA_ID).append("=\"").append(manga_id).append('"').append(" AND ");
		where.append("translators").append("=0");
		return db.query(DB_TABLE_CHAPTER, null, where.toString(), null, null, null, null);
	}
	
	public long getChaptersMaxReadedDate(){
		long result=0;
		// Unlike most methods here it does not reopen the connection, so db must already be open.
		// An empty table yields a MAX of NULL, which getLong reads as 0.
		String query = "SELECT MAX(translators) FROM "+DB_TABLE_CHAPTER;
		Cursor c = db.rawQuery(query, null);
		try{
			if(c.moveToFirst())
				result = c.getLong(0);
		}finally{
			closeCursor(c);
		}

		return result;
	}
	
	public void updateReadedChapter(String guid, long date_long){
		if(!this.db.isOpen())
			open();
		
		// The chapter is found by its report_id, which is matched against guid; the new date goes
		// into the translators column.
		db.beginTransaction();
		try{
			ContentValues cv = new ContentValues();
			cv.put("translators", date_long);
			db.update(DB_TABLE_CHAPTER, cv, "report_id=?", new String[]{String.valueOf(guid)});
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	public void updateReadedChapters(JSONArray jsonChapters) throws JSONException{
		if(!this.db.isOpen()) open();
		JSONObject jsonChapter;
		ContentValues cv = new ContentValues();
		// The whole batch is one transaction: if a JSONException is thrown partway,
		// setTransactionSuccessful is never reached and every update in the batch is rolled back.
		// cv is reused because each pass overwrites the same two keys.
		db.beginTransaction();
		try{
			for(int i=0; i<jsonChapters.length(); i++){
				jsonChapter = jsonChapters.getJSONObject(i);
				cv.put("translators", jsonChapter.getString("date_long"));
				cv.put("is_read", jsonChapter.getString("is_read"));
				// The JSON field hash is matched against the report_id column.
				db.update(DB_TABLE_CHAPTER, cv, "report_id=?", new String[]{jsonChapter.getString("hash")});
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	public void clearSync(ArrayList<MangaItem> allManga){
		if(!this.db.isOpen()) open();		
		db.beginTransaction();
		try{
			ContentValues cv = new ContentValues();
			cv.put("translators", 0);
			// Only rows with translators>0 are touched; the count of changed rows is logged.
			int i = db.update(DB_TABLE_CHAPTER, cv, "translators>0", null);
			Log.i("DBAdapter", "clearSync: "+i);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		
		// Store a copy of every manga with its date reset
		MangaItem mangaCopy;
		// Runs after the chapter reset commits. Each manga is copied, given a date of 0 and
		// written back through insertManga, so the objects in the list are left unchanged.
		for(BaseMangaItem manga : allManga){
			mangaCopy = new MangaItem();
			mangaCopy.assign(manga);
			mangaCopy.setDateLong(0);
			insertManga(mangaCopy);
		}
	}
	
	public Cursor getAllMangaCursor(boolean bInprogressOnly) {
		if(!this.db.isOpen())
			open();
		
		return getAllMangaCursorProc(db, bInprogressOnly);
	}
	
	public Cursor getAllChaptersCursor(long manga_id) {
		if(!this.db.isOpen())
			open();
		
		return getAllChaptersCursorProc(db, manga_id);
	}
	
	public Cursor getChaptersRecieveUpdate(long manga_id){
		String s = "";

		// Long.MAX_VALUE means all manga, with no manga_id filter.
		if(manga_id!=Long.MAX_VALUE)
			s = String.format(Locale.US, "%s=%d AND ", KEY_MANGA_ID, manga_id);
			
		s = s+ String.format(Locale.US, "%s=\"false\"", "is_favorite");
		
		if(!this.db.isOpen())
			open();
		
		// Ordering by "-date" sorts on the negated date, so the newest chapters come first; the
		// limit keeps at most 50 rows.
		return db.query(DB_TABLE_CHAPTER, null, s, null, null, null, "-date", "50");
	}
	
	public void insertManga(MangaItem mItem) {
		if(!this.db.isOpen())
			open();
		
		insertMangaProc(db, mItem);
		// The timestamp is set only after insertMangaProc has committed or thrown.
		LastMangaInsert = System.currentTimeMillis();		
	}
	
	public void insertChapter(ChapterItem chapter, long manga_id){
		if(!this.db.isOpen())
			open();

		Log.d(TAG, "Insert chapter "+chapter.title+"_"+ manga_id);
		db.beginTransaction();
		try{
			// An unmodified chapter is not written and LastChapterInsert is not set, but
			// endTransaction still runs in finally.
			if(!chapter.getModify()) return;
			ContentValues chapter_value = new ContentValues();
			chapter.saveDb(chapter_value, manga_id);
			if(chapter.id == Long.MAX_VALUE){
				chapter.id = db.insert(DB_TABLE_CHAPTER, null, chapter_value);
			}
			else{
				DebugUtils.Logging(Log.VERBOSE, TAG, "Update ID="+chapter.id);
				db.update(DB_TABLE_CHAPTER, chapter_value, KEY_ID+"="+chapter.id, null);
			}

			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		LastChapterInsert = System.currentTimeMillis();
	}
	
	public void insertChapters(ArrayList<ChapterItem> chapters, long manga_id){
		if(!this.db.isOpen())
			open();
		// One ContentValues is reused, so it is cleared before each chapter so that no values from
		// the chapter before are left in it.
		ContentValues chapter_value = new ContentValues();
		for(ChapterItem chapter : chapters){
			chapter_value.clear();
			// Each chapter gets its own transaction, so a failure keeps the chapters already
			// committed. New chapters (id Long.MAX_VALUE) are always saved; stored ones only when
			// modified.
			db.beginTransaction();
			try{
				if(chapter.id!=Long.MAX_VALUE && !chapter.getModify()) continue;
				chapter.saveDb(chapter_value, manga_id);
				if(chapter.id == Long.MAX_VALUE){
					// The row id from insert is written back into the item, so a later save of the
					// same object becomes an update.
					chapter.id = db.insert(DB_TABLE_CHAPTER, null, chapter_value);
				}
				else{
					db.update(DB_TABLE_CHAPTER, chapter_value, KEY_ID+"="+chapter.id, null);
				}
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
		}
		LastChapterInsert = System.currentTimeMillis();		
	}
	
	public void insertChapterAfterDownload(ChapterItem chapter){
		if(!this.db.isOpen())
			open();

		db.beginTransaction();
		try{
			ContentValues chapter_value = new ContentValues();
			chapter.saveAfterDownloadDb(chapter_value);
			// Only the fields that saveAfterDownloadDb puts are changed, on the row with the
			// chapter's existing id.
			db.update(DB_TABLE_CHAPTER, chapter_value, KEY_ID+"="+chapter.id, null);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	
	public static Cursor getAllMangaCursorProc(SQLiteDatabase _db, boolean bInprogressOnly) {
		String sWhere = null;
		// Drops manga whose status is 2; the result is ordered by title.
		if(bInprogressOnly)
			sWhere = "status!=2";
		Cursor cursor = _db.query(DB_TABLE_MANGA, null, sWhere, null, null, null, "title");
		return cursor;
	}
	
	public static Cursor getAllChaptersCursorProc(SQLiteDatabase _db, Long manga_id) {
		String sWhere = null;
		// Long.MAX_VALUE again means every chapter of every manga.
		if(manga_id!=Long.MAX_VALUE)
			sWhere = KEY_MANGA_ID+"="+ manga_id;
		
		Cursor cursor = _db.query(DB_TABLE_CHAPTER, null, sWhere, null, null, null, "title");
		return cursor;
	}
	
	public static void insertMangaProc(SQLiteDatabase _db, MangaItem mItem){
		_db.beginTransaction();
		ContentValues mValue = new ContentValues();

		try{
			ChapterItem chapter;
			// The manga row is written when the manga is new or modified; either way its chapters
			// are looked at next.
			if(mItem.id==Long.MAX_VALUE || mItem.getModify()){
				mItem.saveDb(mValue);
				if(mItem.id == Long.MAX_VALUE)
					mItem.id = _db.insert(DB_TABLE_MANGA, null, mValue);
				else
					_db.update(DB_TABLE_MANGA, mValue, KEY_ID+"="+mItem.id, null);
			}
			
			int nChapterNumber = mItem.Chapters.size();
			for(int nChapter=0; nChapter<nChapterNumber; nChapter++) {
				chapter = (ChapterItem) mItem.Chapters.get(nChapter);
				// Unmodified chapters are skipped, even ones not yet in the table.
				if(!chapter.getModify()) continue;
				
				mValue.clear();
				// The manga is saved first on purpose: for a new manga, mItem.id is only set by
				// the insert above, and each chapter row needs that id as its manga_id.
				chapter.saveDb(mValue, mItem.id);
				if(chapter.id == Long.MAX_VALUE){
					chapter.id = _db.insert(DB_TABLE_CHAPTER, null, mValue);
				}
				else{
					_db.update(DB_TABLE_CHAPTER, mValue, KEY_ID+"="+chapter.id, null);
				}
			}
			
			mValue.clear();
		
			_db.setTransactionSuccessful();
		}finally{
			_db.endTransaction();
		}
	}
	

	
	
	public void removeManga(long manga_id) {
		if(!this.db.isOpen())
			open();
		
		Log.d(TAG, "Remove manga "+manga_id);
		// Characters and chapters go first, then the manga row itself. The three deletes are
		// separate statements, not one transaction.
		db.delete(DB_TABLE_CHARS, "manga_id="+ manga_id, null);
		db.delete(DB_TABLE_CHAPTER, "manga_id="+ String.valueOf(manga_id), null);
		db.delete(DB_TABLE_MANGA, KEY_ID+"="+ String.valueOf(manga_id), null);
	}

	public void removeMangaChapters(long manga_id) {
		if(!this.db.isOpen())
			open();

		db.delete(DB_TABLE_CHAPTER, "manga_id="+ String.valueOf(manga_id), null);
	}
	
	public void removeChapter(long chapter_id) {
		if(!this.db.isOpen())
			open();

		Log.d(TAG, "Remove chapter "+chapter_id);
		removeChapterProc(db, chapter_id);
	}
	
	public static void removeChapterProc(SQLiteDatabase _db, long chapter_id) {
		_db.delete(DB_TABLE_CHAPTER, KEY_ID+"="+ String.valueOf(chapter_id), null);
	}
	
	/* *** CATEGORY *** */	
	public Cursor getAllCategories() {
		if(!this.db.isOpen())
			open();
		
		// Categories are listed in the order of their _order column.
		return getAllCateriesCursorProc(db, "_order");
	}
	
	public static boolean getCategoriesExist(SQLiteDatabase _db) {
		boolean result = false;
		Cursor c = null;
		try {
			// Reports whether the category table can be queried; a SQLiteException, such as when
			// the table does not exist, gives false.
			c = _db.query(DB_TABLE_CATEGORY, null, null, null, null, null, null);
			if (c != null) result = true;
		} catch (SQLiteException ex) {				
			return false;
		}
		finally
		{
			closeCursor(c);
		}		
		
		return result;
	}

	public static void closeCursor(Cursor c){
		// Safe to call with null or with a cursor that is already closed, so finally blocks can
		// call it without checks.
		if(c!=null  && !c.isClosed())
			c.close();
	}
	
	
	public static Cursor getAllCateriesCursorProc(SQLiteDatabase _db, String strOrderBy) {
		Cursor cursor = _db.query(DB_TABLE_CATEGORY, null, null, null, null, null, strOrderBy);
		
		return cursor;		
	}
	
	public void insertCategory(CategoryItem value) {
		// Returns before even opening the database when the category is unchanged;
		// insertCategoryProc has no such check and writes whatever it gets.
		if(!value.Modify) return;
		
		if(!this.db.isOpen())
			open();
		
		db.beginTransaction();
		try{
			ContentValues cmValues = new ContentValues();
			value.SaveDB(cmValues);
			if(value.id == Long.MAX_VALUE)
				value.id = db.insert(DB_TABLE_CATEGORY, null, cmValues);
			else
				db.update(DB_TABLE_CATEGORY, cmValues, KEY_ID+"="+value.id, null);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	
	public static void insertCategoryProc(SQLiteDatabase _db, CategoryItem value) {
		_db.beginTransaction();
		try{
			ContentValues cmValues = new ContentValues();
			value.SaveDB(cmValues);
			if(value.id == Long.MAX_VALUE)
				value.id = _db.insert(DB_TABLE_CATEGORY, null, cmValues);
			else
				_db.update(DB_TABLE_CATEGORY, cmValues, KEY_ID+"="+value.id, null);
			_db.setTransactionSuccessful();
		}finally{
			_db.endTransaction();
		}		
	}
	
	public void removeCategory(Long category_id) {
		if(!this.db.isOpen())
			open();
		
		db.delete(DB_TABLE_CATEGORY, "_id="+ category_id, null);
	}
	

	public Cursor getAllCharsByManga(Long manga_id, boolean bLight) {
		if(!this.db.isOpen())
			open();
		
		String cols[] = null;
		if(bLight)
			cols = LIGHT_CHARS_COLS;
		// Rows are sorted by link; a null column list returns every column.
		Cursor cursor = db.query(DB_TABLE_CHARS, cols, "manga_id="+ manga_id, null, null, null, "link");
				
		return cursor;
	}
	
	public void insertChars(Long manga_id, CharacterItem chars) {
		if(!this.db.isOpen())
			open();
		
		db.beginTransaction();
		try{
			ContentValues cValues = new ContentValues();
			ItemHelper.saveCharacterDb(chars, manga_id, cValues);			
			if(chars.id == Long.MAX_VALUE)
				chars.id = db.insert(DB_TABLE_CHARS, null, cValues);
			else
				db.update(DB_TABLE_CHARS, cValues, "_id="+ chars.id, null);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	
	public void removeChars(Long chars_id, Long manga_id) {
		// With both ids null nothing happens; when chars_id is given it wins and manga_id is
		// ignored.
		if(chars_id==null && manga_id==null) return;
		if(!this.db.isOpen())
			open();
		if(chars_id!=null)
			db.delete(DB_TABLE_CHARS, "_id="+ chars_id, null);
		else
			db.delete(DB_TABLE_CHARS, "manga_id="+ manga_id, null);
	}
	
	/* *** Popular mangas *** */
	public ArrayList<MangaItem> getPopular(){
		if(!this.db.isOpen())
			open();
		Cursor cursor  = db.query(DB_TABLE_POPULAR, null, null, null, null, null, null);
		try {
			ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
			MangaItem manga;
			if(cursor.moveToFirst()) {
				do {
					// Every popular row is turned into a MangaItem; an empty table gives an empty
					// list, not null.
					manga  = MangaItemHelper.CreateMangaItemFromDb(cursor, true);
					mangas.add(manga);
				}while(cursor.moveToNext());
			}
			return mangas;
		}finally {
			closeCursor(cursor);
		}
	}
	
	
	public ArrayList<StatItem> getStat(int kind, int year, int month, long date_from){
		if(!this.db.isOpen())
			open();
		String sWhere = null;
		// Only arguments above zero add a condition. kind=2, year=0, month=3, date_from=0 gives
		// kind=2 AND month=3; all zeros leave the clause null and return every row. Results are
		// ordered by date.
		if(kind>0 || year>0 || month>0 || date_from>0){
			sWhere = "";
			if(kind>0) 
				sWhere += "kind="+kind;
			if(year>0) {
				if(sWhere.length()>0) sWhere += " AND ";
				sWhere += "year="+year;				
			}
			if(month>0) {
				if(sWhere.length()>0) sWhere += " AND ";
				sWhere += "month="+month;
			}	
			if(date_from>0){
				if(sWhere.length()>0) sWhere += " AND ";
				sWhere += "date>="+date_from;
			}
		}
		Cursor cursor  = db.query(DB_TABLE_STATS, null, sWhere, null, null, null, "date");
		try {
			ArrayList<StatItem> result = new ArrayList<StatItem>();
			if(cursor.moveToFirst()) {
				do {
					result.add(new StatItem(cursor));
				}while(cursor.moveToNext());
			}
			return result;
		}finally {
			closeCursor(cursor);
		}		
	}
	
	public void insertStat(StatItem stat){
		if(!this.db.isOpen())
			open();
		db.beginTransaction();
		try{
			ContentValues cValues = new ContentValues();
			stat.saveDb(cValues);			
			if(stat.id == Long.MAX_VALUE)
				stat.id = db.insert(DB_TABLE_STATS, null, cValues);
			else
				db.update(DB_TABLE_STATS, cValues, "_id="+ stat.id, null);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}		
	}
	
	public void removeStat(long id){
		if(!this.db.isOpen())
			open();
		db.delete(DB_TABLE_STATS, "_id="+ id, null);
	}
	
	/* Delete records older than 30 days */
	public void removeStatOldesMonth(){
		if(!this.db.isOpen())
			open();
		// The L makes the product long: 30*24*60*60*1000 is 2,592,000,000, above the int limit of
		// 2,147,483,647, so it would overflow in int arithmetic.
		long nOldDate = System.currentTimeMillis()-30L*24*60*60*1000; // - 1month
		String where = "date<"+nOldDate;
		db.delete(DB_TABLE_STATS, where, null);
	}

	public void clearStats(){
		// Deletes every statistics row. Like getChaptersMaxReadedDate, it does not reopen a closed
		// connection.
		db.delete(DB_TABLE_STATS, null, null);
	}

	public Cursor getAllParsers(){
		if(!this.db.isOpen())
			open();
		return db.query(DB_TABLE_PARSERS, null, null, null, null, null, null);
	}

	/**
	 * Returns the new row id for id Long.MAX_VALUE (on Android, insert gives -1 if it fails);
	 * otherwise the row is updated and the same id is returned.
	 */
	public long insertParser(long id, ContentValues cValues){
		if(!this.db.isOpen()) open();

		db.beginTransaction();
		try{
			if(id == Long.MAX_VALUE)
				id = db.insert(DB_TABLE_PARSERS, null, cValues);
			else
				db.update(DB_TABLE_PARSERS, cValues, "_id="+ id, null);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}

		return id;
	}
}
