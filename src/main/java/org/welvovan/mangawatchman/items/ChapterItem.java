/*
 * Represents one chapter: its read, bookmark and download state, plus a hash id that setLinkDir
 * and setHashId derive from linkDir. It moves that state between storage forms: Cursor rows
 * through loadDb, ContentValues through saveDb, string maps through saveInMap and loadFromMap,
 * JSON, and Parcels. The inherited modify flag marks unsaved changes. Setters and merges raise it,
 * and loadDb and saveDb clear it. mergeSameChapters folds duplicate entries of one chapter into
 * the earliest-dated one.
 */
package org.welvovan.mangawatchman.items;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;

public class ChapterItem extends BaseChapterItem implements Parcelable {

    //region keys for db
    public static final char KEY_SET_READ = 1;
    public static final char KEY_SET_DOWNLOAD = 2;

    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DATE = "date";
    /**
     * Column names are used as they stand; this one holds dateLong.
     */
    public static final String KEY_DATE_LONG = "translators";
    public static final String KEY_LINK_DIR = "dir";
    public static final String KEY_STORE_DIR = "store_dir";
    public static final String KEY_PAGES = "pages";
    public static final String KEY_IS_READ = "is_read";
    public static final String KEY_IS_BOOKMARK = "is_bookmark";
    public static final String KEY_IS_OLDEST = "is_favorite";
    public static final String KEY_PAGE_INDEX = "page_index";
    public static final String KEY_START_DT = "start_dt";
    public static final String KEY_END_DT = "end_dt";
    public static final String KEY_HASH_ID = "report_id";
    //endregion

    public static ChapterItem CreateChapterItem() {
        return new ChapterItem();
    }

    //region members
    public String hashId = "";//idLink
    public boolean isBookmark = false;
    public long dateLong = -1;

    //endregion

    public ChapterItem() {
    }

    //region chapter fondamental operations
    public void assign(ChapterItem source, char modKey) {
        // setRead resets dateLong to 0, so the check below keeps the source value only when it is
        // positive. A source dateLong of 500 gives 500, while -1 leaves 0.
        if (modKey == KEY_SET_READ) {
            this.setRead(source.isRead);
            this.pageIndex = source.pageIndex;
            if (this.dateLong < source.dateLong) {
                this.dateLong = source.dateLong;
            }
        } else if (modKey == KEY_SET_DOWNLOAD) {
            this.isDownloaded = source.isDownloaded;
            // Existing pages are kept, and the source pages are copied only into an empty list.
            if (this.pages.size() == 0) {
                this.pages.addAll(source.pages);
            }
        }
        this.modify = true;
    }

    public void setHashId(String strId) {
        // Short or null ids are replaced by a hash of the current linkDir and the item is marked
        // changed. For example "abc" has 3 characters and is recomputed, while a 4-character id is
        // kept as is.
        if (strId == null || strId.length() < 4) {
            this.hashId = GlobalStringUtils.StringToMD5(this.linkDir);
            this.modify = true;
        } else
            this.hashId = strId;
    }

    public void setBookmark(Boolean is) {
        this.modify = true;
        this.isBookmark = is;
    }

    public void setDateLong(long dateLong) {
        this.dateLong = dateLong;
        this.modify = true;
    }

    @Override
    public void setRead(Boolean read) {
        super.setRead(read);
        // Any read change zeroes dateLong, which assign relies on before copying the source value.
        this.dateLong = 0;
    }

    @Override
    public void setLinkDir(String dir) {
        super.setLinkDir(dir);
        // Keeps hashId tied to the link whenever the link is set through this method.
        this.hashId = GlobalStringUtils.StringToMD5(this.linkDir);
    }

    //endregion

    //#region downloading
    public Long startDt = 0L;
    public Long endDt = 0L;

    public void setStartDt() {
        this.modify = true;
        // A new download start clears endDt, so the next setEndDt records a fresh finish time.
        this.startDt = System.currentTimeMillis();
        this.endDt = 0L;
    }

    public void setEndDt() {
        // Only the first call after setStartDt stamps the time; later calls leave endDt untouched.
        if (this.endDt <= 0) {
            this.modify = true;
            this.endDt = System.currentTimeMillis();
        }
    }
    //#endregion

    @Override
    public BaseChapterItem getClone() {
        // Copies the fields this class adds on top of the base clone. setHashId recomputes the id
        // from the clone's linkDir if the stored one is shorter than 4 characters.
        ChapterItem result = (ChapterItem) super.getClone();
        result.isBookmark = this.isBookmark;
        result.startDt = this.startDt;
        result.endDt = this.endDt;
        result.setHashId(this.hashId);

        return result;
    }

    //region functional methods
    public boolean isChapterNew(long dayEarlier) {
        // A chapter counts as new only when it is not marked oldest, is unread, and has a date at
        // or after the given cutoff.
        return !this.isOldest && this.date >= dayEarlier && !this.isRead;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("hash", this.hashId);
        result.put("link", this.linkDir);
        result.put("is_read", this.isRead);
        return result;
    }
    //endregion


    //region operatopns with db
    public void saveAfterDownloadDB(HashMap<String, String> values) {
        // String-valued variant of saveAfterDownloadDb that also carries the hash id; a null map
        // is ignored.
        if (values != null) {
            values.put(KEY_PAGES, this.getPages());
            values.put(KEY_START_DT, String.valueOf(startDt));
            values.put(KEY_END_DT, String.valueOf(endDt));
            values.put(KEY_HASH_ID, this.hashId);
        }
    }

    public void loadDb(Cursor cursor, boolean withPages) {
        if (cursor != null) {
            this.id = cursor.getLong(0);
            this.mangaId = cursor.getLong(1);
            this.title = cursor.getString(2);
            String sLut = cursor.getString(3);

            // Falls back to the current dateLong when the stored text does not parse as a long.
            this.dateLong = GlobalTypeUtils.getLongDef(sLut, this.dateLong);

            this.linkDir = cursor.getString(4);
            this.storeDir = escapeFileName(cursor.getString(5));
            this.setPages(cursor.getString(6));
            // Without pages, only whether pages existed is remembered, so saveDb will not
            // overwrite the stored page list.
            if (!withPages) {
                this.isHasPages = this.pages.size() > 0;
                this.pages.clear();
            }
            this.date = cursor.getLong(7);
            this.isRead = Boolean.parseBoolean(cursor.getString(8));
            this.isBookmark = Boolean.parseBoolean(cursor.getString(9));
            this.isOldest = Boolean.parseBoolean(cursor.getString(10));
            // Called before the optional columns, so a hash recomputed by setHashId below still
            // marks the item as changed.
            setNoModify();

            // trailing columns are read only when the cursor provides them
            int columnsCount = cursor.getColumnCount();
            // At least 12 columns are needed for the page index and 15 for the download times and
            // hash, and older, narrower queries skip them.
            if (columnsCount >= 12) {
                this.pageIndex = cursor.getInt(11);
                if (columnsCount >= 15) {
                    this.startDt = cursor.getLong(12);
                    this.endDt = cursor.getLong(13);
                    this.setHashId(cursor.getString(14));
                }
            }
        }
    }

    public void saveDb(ContentValues values, long uniqPageId) {
        if (values != null) {
            // Writing the row counts as saving, so the change flag is cleared here.
            this.setNoModify();
            this.mangaId = uniqPageId;
            values.put("manga_id", uniqPageId);
            values.put(KEY_TITLE, this.title);
            values.put(KEY_DATE_LONG, this.dateLong);
            values.put(KEY_DATE, this.date);

            values.put(KEY_STORE_DIR, this.storeDir);
            values.put(KEY_LINK_DIR, this.linkDir);

            // When loadDb dropped the pages, isHasPages is true and the pages column is left out
            // to keep the stored list.
            if (!this.isHasPages)
                values.put(KEY_PAGES, this.getPages());
            // Booleans are stored as "true"/"false" text, which Boolean.parseBoolean in loadDb
            // reads back.
            values.put(KEY_IS_READ, String.valueOf(this.isRead));
            values.put(KEY_IS_BOOKMARK, String.valueOf(this.isBookmark));
            values.put(KEY_IS_OLDEST, String.valueOf(this.isOldest));
            values.put(KEY_PAGE_INDEX, this.pageIndex);
            values.put(KEY_START_DT, this.startDt);
            values.put(KEY_END_DT, this.endDt);
            values.put(KEY_HASH_ID, this.hashId);
        }
    }

    public void saveAfterDownloadDb(ContentValues values) {
        if (values != null) {
            values.put(KEY_PAGES, this.getPages());
            values.put(KEY_START_DT, this.startDt);
            values.put(KEY_END_DT, this.endDt);
        }
    }

    public void saveInMap(HashMap<String, String> bundle) {
        // The title is URL-encoded and booleans become "1"/"0". id, mangaId, dateLong and hashId
        // are not included.
        bundle.put(KEY_TITLE, platformWrap.encodeUrl(this.title));
        bundle.put(KEY_DATE, String.valueOf(this.date));
        bundle.put(KEY_STORE_DIR, this.storeDir);
        bundle.put(KEY_LINK_DIR, this.linkDir);
        bundle.put(KEY_PAGES, getPages());
        bundle.put(KEY_IS_READ, this.isRead ? "1" : "0");
        bundle.put(KEY_IS_BOOKMARK, this.isBookmark ? "1" : "0");
        bundle.put(KEY_IS_OLDEST, this.isOldest ? "1" : "0");
        bundle.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
        bundle.put(KEY_START_DT, String.valueOf(startDt));
        bundle.put(KEY_END_DT, String.valueOf(endDt));
    }

    public void loadFromMap(HashMap<String, String> b) {
        this.title = platformWrap.decodeUrl(b.get(KEY_TITLE));
        // Every key written by saveInMap must be present. A missing number key makes the parse
        // throw NumberFormatException, and a missing flag key throws NullPointerException at
        // equals.
        this.date = Long.parseLong(b.get(KEY_DATE));
        this.storeDir = b.get(KEY_STORE_DIR);
        this.linkDir = b.get(KEY_LINK_DIR);
        this.setPages(b.get(KEY_PAGES));
        this.isRead = b.get(KEY_IS_READ).equals("1");
        this.isBookmark = b.get(KEY_IS_BOOKMARK).equals("1");
        this.isOldest = b.get(KEY_IS_OLDEST).equals("1");
        this.pageIndex = Integer.parseInt(b.get(KEY_PAGE_INDEX));
        this.startDt = Long.parseLong(b.get(KEY_START_DT));
        this.endDt = Long.parseLong(b.get(KEY_END_DT));
    }

    public static BaseChapterItem mergeSameChapters(ArrayList<BaseChapterItem> chapters) {
        BaseChapterItem result = null;
        // An empty list gives null and a single item is returned unchanged; otherwise the list
        // itself is sorted by ascending date.
        if (chapters.size() < 1) {
            result = null;
        } else if (chapters.size() == 1) {
            result = chapters.get(0);
        } else {
            Collections.sort(chapters, chapterComparator);
            // The earliest-dated entry is the base, and every later entry is cast to ChapterItem
            // and merged into it.
            ChapterItem current = (ChapterItem) chapters.get(0);
            for (int ii = 1; ii < chapters.size(); ii++) {
                ChapterItem checked = (ChapterItem) chapters.get(ii);

                //merging chapters
                if (!current.isRead && checked.isRead)
                    current.setRead(true);
                if (!current.isBookmark && checked.isBookmark)
                    current.setBookmark(true);

                // When links differ ignoring case, the later entry's title and link win, so the
                // latest-dated differing entry decides.
                if (!current.linkDir.equalsIgnoreCase(checked.linkDir)) {
                    current.title = checked.title;
                    current.linkDir = checked.linkDir;
                    current.modify = true;
                }
                // Pages come from the first later entry that has any, and only while the base has
                // none.
                if (current.pages.size() == 0 && checked.pages.size() > 0) {
                    current.clearPages();
                    current.pages.addAll(checked.pages);
                    current.modify = true;
                }
            }
            result = current;
        }
        return result;
    }


    static class ChapterComparator implements Comparator<BaseChapterItem> {
        @Override
        public int compare(BaseChapterItem o1, BaseChapterItem o2) {
            // Orders by date ascending; Long comparison avoids the overflow a subtraction could
            // cause.
            return Long.valueOf(o1.date).compareTo(o2.date);
        }
    }

    static private ChapterComparator chapterComparator = new ChapterComparator();

    //#endregion

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel field by field.
        dest.writeLong(this.id);
        dest.writeLong(this.mangaId);
        dest.writeString(this.title);
        dest.writeLong(this.dateLong);
        dest.writeLong(this.date);
        dest.writeString(this.storeDir);
        dest.writeString(this.linkDir);
        dest.writeString(this.getPages());
        // Booleans travel as ints; only 1 reads back as true.
        dest.writeInt(this.isRead ? 1 : 0);
        dest.writeInt(this.isBookmark ? 1 : 0);
        dest.writeInt(this.isOldest ? 1 : 0);
        dest.writeInt(this.pageIndex);
        dest.writeLong(this.startDt);
        dest.writeLong(this.endDt);
        dest.writeString(this.hashId);
    }

    public static Parcelable.Creator<ChapterItem> CREATOR = new Parcelable.Creator<ChapterItem>() {
        @Override
        public ChapterItem[] newArray(int size) {
            return new ChapterItem[size];
        }

        @Override
        public ChapterItem createFromParcel(Parcel in) {
            ChapterItem result = new ChapterItem();
            result.id = in.readLong();
            result.mangaId = in.readLong();
            result.title = in.readString();
            result.dateLong = in.readLong();
            result.date = in.readLong();
            result.storeDir = in.readString();
            result.linkDir = in.readString();
            result.setPages(in.readString());
            result.isRead = (in.readInt() == 1);
            result.isBookmark = (in.readInt() == 1);
            result.isOldest = (in.readInt() == 1);
            result.pageIndex = in.readInt();
            result.startDt = in.readLong();
            result.endDt = in.readLong();
            // hashId is assigned directly, so an empty or short value is not recomputed here.
            result.hashId = in.readString();
            return result;
        }
    };

}
