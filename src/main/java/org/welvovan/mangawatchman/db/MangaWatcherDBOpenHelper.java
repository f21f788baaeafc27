/*
 * Creates and migrates the SQLite schema for the manga watcher database. onCreate runs the create
 * statements for the manga, chapter, category, character, popular, stats and parser tables, then
 * adds the chapter indexes. onUpgrade takes one of two paths: from versions below 23 it rebuilds
 * the manga, chapter and category tables and carries their rows across, and from later versions it
 * only adds tables and indexes that may be missing. The rebuild reads every row into memory
 * through DBAdapter, drops the three tables, calls onCreate and inserts everything back.
 */
package org.welvovan.mangawatchman.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.welvovan.common.DebugUtils;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.items.helper.ItemHelper;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;

public class MangaWatcherDBOpenHelper extends SQLiteOpenHelper {

    /**
     * These keys match the column names of t_stats created by DB_CREATE_STATS.
     */
    public static final String KEY_KIND      = "kind";
    public static final String KEY_TIME      = "period";
    public static final String KEY_YEAR      = "year";
    public static final String KEY_MONTH     = "month";
    public static final String KEY_DAY       = "day";
    public static final String KEY_DATE      = "date";


    /**
     * Shared column list that starts with a space and ends with ");", so it is appended straight
     * after a table name. Both t_manga and t_poplar use it, so they always have identical columns,
     * and any change here alters both tables.
     */
    private static String MANGA_TEMPLATE =
            " (_id integer primary key autoincrement, " +
                    "parser_id long, " +
                    "title text not null, " +
                    "author text, " +
                    "directory text, " +
                    "catalog text, " +
                    "image_filename text, " +
                    "image text, " +
                    "description text, " +
                    "uniq text, " +
                    "last_update long, " +
                    "start_date long, " +
                    "last_read long, " +
                    "mature int, " +
                    "rating int, " +
                    "status int, " +
                    "reading_direction int, " +
                    "genre text, " +
                    "categs text );";

    /**
     * Unlike the later tables this has no "if not exists", so onCreate only succeeds where t_manga
     * is absent; upgradeFromLower drops it before calling onCreate.
     */
    private static final String DB_CREATE_MANGA =
            "create table t_manga" + MANGA_TEMPLATE;

    private static final String DB_CREATE_CHAPTER =
            "create table t_chapter " +
                    "(_id integer primary key autoincrement, " +
                    "manga_id long, " +
                    "title text, " +
                    "translators text, " +
                    "dir text, " +
                    "store_dir text, " +
                    "pages text, " +
                    "date long, " +
                    "is_read text, " +
                    "is_bookmark text, " +
                    "is_favorite text, " +
                    "page_index int, " +
                    "start_dt long, " +
                    "end_dt long, " +
                    "report_id int " +
                    ");";

    private static final String DB_CREATE_CATEGORY =
            "create table t_category " +
                    "(_id integer primary key autoincrement, " +
                    "title text, " +
                    "genres text, " +
                    "_order long, " +
                    "is_default int " +
                    "); ";


    /**
     * The "if not exists" clause lets onUpgrade run this on a database that already has the table
     * without raising an error.
     */
    private static final String DB_CREATE_CHARS =
            "create table if not exists t_character " +
                    "(_id integer primary key autoincrement, " +
                    "name text, " +
                    "summary text, " +
                    "cover text, " +
                    "file text, " +
                    "link text, " +
                    "manga_list text, " +
                    "manga_id text " +
                    "); ";


    private static final String DB_CREATE_POPULAR =
            "create table if not exists t_poplar" + MANGA_TEMPLATE;

    private static final String DB_CREATE_STATS = "create table if not exists t_stats " +
            "(_id integer primary key autoincrement, " +
            "kind int, " +
            "period long, " +
            "year int, " +
            "month int, " +
            "day int, " +
            "date int, " +
            "reserve text " +
            "); ";

    private static final String DB_CREATE_PARSERS =
            "create table if not exists t_parsers " +
                    "(_id integer primary key autoincrement, " +
                    "uri text, " +
                    "config_link text, " +
                    "dump_link text, " +
                    "parser_id long, " +
                    "title text, " +
                    "catalog text, " +
                    "folder text, " +
                    "logo text, " +
                    "is_mature int, " +
                    "lang text, " +
                    "prefs text, " +
                    "email text, " +
                    "reserve1 text, " +
                    "reserve2 text" +
                    "); ";


    public MangaWatcherDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The log text names manga_watcher.db, but the file actually opened is the name given to
        // the constructor.
        DebugUtils.Logging( 1, "DBAdapter", "Create db manga_watcher.db" );
        db.execSQL(DB_CREATE_MANGA);
        db.execSQL(DB_CREATE_CHAPTER);
        db.execSQL(DB_CREATE_CATEGORY);
        db.execSQL(DB_CREATE_CHARS);
        db.execSQL(DB_CREATE_POPULAR);
        db.execSQL(DB_CREATE_STATS);
        db.execSQL(DB_CREATE_PARSERS);
        // Indexes come after the tables because all three are built on t_chapter columns.
        createIndexes(db);
    }

    /**
     * Indexes chapters by manga_id, report_id and translators. Each statement has "if not exists",
     * so both onCreate and the later branch of onUpgrade can call this more than once.
     */
    void createIndexes(SQLiteDatabase db){
        db.execSQL("CREATE INDEX if not exists chapters_by_manga ON t_chapter(manga_id);");
        db.execSQL("CREATE INDEX if not exists chapters_hash ON t_chapter(report_id);");
        db.execSQL("CREATE INDEX if not exists chapters_sync ON t_chapter(translators);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DBAdapter", "Upgrading from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");


        // Versions below 23 get the full rebuild. From 23 on, existing tables keep their rows: for
        // example an upgrade from 25 only creates whichever of the four tables and three indexes
        // are still missing.
        if (oldVersion < 23) {
            upgradeFromLower(db);
        } else {
            if (oldVersion == 29) {
                // Only an upgrade from version 29 drops t_parsers, so it is recreated empty with
                // the current columns and its old rows are lost.
                db.execSQL("DROP TABLE IF EXISTS t_parsers");
            }
            db.execSQL(DB_CREATE_CHARS);
            db.execSQL(DB_CREATE_POPULAR);
            db.execSQL(DB_CREATE_STATS);
            db.execSQL(DB_CREATE_PARSERS);
            createIndexes(db);
        }
    }

    // Reads all manga, chapters and categories, recreates the tables and inserts them back
    void upgradeFromLower(SQLiteDatabase db){
            // Holds every manga, with its chapters attached, in memory for the whole rebuild.
            MangaItems mItems = new MangaItems();
            Cursor c = DBAdapter.getAllMangaCursorProc(db, false);
            MangaItem mItem;
            ChapterItem chItem;
            try {
                if (c.moveToFirst()) {
                    do {
                        mItem = MangaItemHelper.CreateMangaItemFromDb(c, false);
                        Log.i("DBAdapter","+Manga=" + mItem.Title + " ParserID=" + mItem.parserId );
                        Cursor cursor_ch = DBAdapter.getAllChaptersCursorProc(db, mItem.id);
                        try {
                            // Chapters dated no later than 60000 after the manga's StartDate are
                            // flagged isOldest. Example: StartDate 1000000 gives a limit of
                            // 1060000, so a chapter dated 1050000 is flagged and one dated 1070000
                            // is not.
                            long one_minute_from_start = mItem.StartDate + 60000L;
                            if (cursor_ch.moveToFirst()) {
                                do {
                                    chItem = ItemHelper.CreateChapterItemFromDb(cursor_ch, true);
                                    chItem.isOldest = chItem.date <= one_minute_from_start;

                                    // Parser 2048 chapters whose storeDir ends in "html/" are
                                    // removed through chItem.remove and left out of the rebuild.
                                    // The continue jumps to the while test, so the cursor still
                                    // advances.
                                    if (mItem.parserId == 2048L &&
                                            chItem.storeDir.endsWith("html/")) {
                                        chItem.remove(mItem.parserId);
                                        Log.v("DBAdapter","Remove Chapter:" + chItem.title  + "(" + mItem.Title + ")" );
                                        continue;
                                    }
                                    mItem.Chapters.add(chItem);
                                } while (cursor_ch.moveToNext());
                            }
                        } finally {
                            // Closes the chapter cursor even if building an item throws.
                            DBAdapter.closeCursor(cursor_ch);
                        }
                        mItems.add(mItem);
                    } while (c.moveToNext());
                }
            } finally {
                DBAdapter.closeCursor(c);
            }
            ArrayList<CategoryItem> catItems = new ArrayList<CategoryItem>();
            // Categories are read only when getCategoriesExist reports the table. Otherwise
            // catItems stays empty and nothing is reinserted at the end.
            boolean isCatExist = DBAdapter.getCategoriesExist(db);
            if ( isCatExist  ) {
                Cursor cursor = DBAdapter.getAllCateriesCursorProc(db, "_id");
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            catItems.add(new CategoryItem(cursor));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    DBAdapter.closeCursor(cursor);
                }
            }
            // The drops come only after every cursor has been read and closed. Dropping earlier
            // would lose the rows that are about to be copied back.
            db.execSQL("DROP TABLE IF EXISTS t_manga");
            db.execSQL("DROP TABLE IF EXISTS t_chapter");
            db.execSQL("DROP TABLE IF EXISTS t_category");

            // Recreates the three dropped tables. The other four create statements use "if not
            // exists", so tables that are already present are left alone.
            onCreate(db);

            for (int i = 0; i<mItems.size(); i++) {
                mItem = (MangaItem) mItems.get(i);
                // The id read from the old row is replaced with Long.MAX_VALUE before insertion,
                // so the old row id is not passed to insertMangaProc.
                mItem.id = Long.MAX_VALUE;
                mItem.setTitle( mItem.Title );

                for ( int j = 0; j < mItem.Chapters.size(); j++) {
                    chItem = (ChapterItem) mItem.Chapters.get(j);
                    chItem.id = Long.MAX_VALUE;
                    // A chapter that passes checkDownload for this parser gets its start and end
                    // times set. Any other chapter has its title passed back through setTitle.
                    if ( chItem.checkDownload( mItem.parserId ) ) {
                        chItem.setStartDt();
                        chItem.setEndDt();
                    } else {
                        chItem.setTitle( chItem.title );
                    }
                }
                // Chapters are not inserted separately here. The list is cleared after
                // insertMangaProc to release the memory it holds.
                DBAdapter.insertMangaProc(db,mItem);
                mItem.Chapters.clear();
            }
            mItems.clear();

            if ( isCatExist ){
                for ( CategoryItem item : catItems ){
                    // Each category is reinserted with its id overwritten by Long.MAX_VALUE, in
                    // the _id order it was read in.
                    item.id = Long.MAX_VALUE;
                    DBAdapter.insertCategoryProc(db,item);
                }
                catItems.clear();
            }
    }
}
