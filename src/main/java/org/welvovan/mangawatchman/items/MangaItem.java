/*
 * Holds one manga record and converts it to and from XML attributes, a string map, JSON, a
 * database cursor and ContentValues, and an Android Parcel. The sync id, dateLong, the list
 * preferences and newChapterCount also live in the key-value params string. Every writer calls
 * saveParams to copy those fields into params before serializing, and every reader parses params
 * first and then calls loadParams to copy them back. Chapter read state arrives either as a JSON
 * array from fromJson or as a comma list of encoded chapter directories, and syncReaded applies it
 * once Chapters is filled. calcManga recounts new chapters against a three-day cutoff.
 */
package org.welvovan.mangawatchman.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.common.StringKeyValues;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class MangaItem extends BaseMangaItem implements Parcelable {
    public final static String KEY_PARSER_ID = "parser_id";
    public final static String KEY_TITLE = "title";
    public final static String KEY_GENRE = "genre";
    public final static String KEY_CATEGORIES = "categs";
    public final static String KEY_AUTHOR = "author";
    public final static String KEY_IMG_LINK = "image";
    public final static String KEY_DESCRIPTION = "description";
    public final static String KEY_DIRECTORY = "directory";
    public final static String KEY_MANGA_LINK = "catalog";
    public final static String KEY_UNIQ = "uniq";
    public final static String KEY_LAST_UPDATE = "last_update";
    public final static String KEY_START_DATE = "start_date";
    public final static String KEY_LAST_READ = "last_read";
    public final static String KEY_MATURE = "mature";
    public final static String KEY_RATING = "rating";
    public final static String KEY_STATUS = "status";
    public final static String KEY_READING_DIR = "reading_direction";

    /**
     * KEY_PARAMS is the map key and database column that holds the whole params string, so
     * serialized params are stored under "image_filename".
     */
    public final static String KEY_READED = "readed";
    public final static String KEY_PARAMS = "image_filename";

    public final static String PARAM_WIKI_LINK = "wiki";
    public final static String PARAM_PREF_VIEWER_KIND = "pref_viewer";

    public final static String PARAM_PREF_DOWNLOAD_NEW = "pref_download_new";
    public final static String PARAM_PREF_USE_LOCAL = "pref_use_local";

/**
 * Selectors for assignPartial that choose which group of fields is copied from another item.
 */
public final static char KEY_SET_ALL = 0;
public final static char KEY_SET_SYNC = 1;
public final static char KEY_SET_STAT1 = 2;
public final static char KEY_SET_UPDATE = 3;
public final static char KEY_SET_READ = 4;

    /**
     * Sync id, mirrored in params under "_id" by saveParams and loadParams.
     */
    public String _id;
    private final static String PARAM_SYNC_ID = "_id";

    /**
     * Mirrored in params under "date_long"; loadParams falls back to 0 when that entry does not
     * parse as a long.
     */
    public long dateLong;
    public final static String PARAM_DATE_LONG = "date_long";

    public final static String PARAM_NEW_CHAPTERS = "new_chapt";

    public Long LastRead = 0L;
    public boolean prefSortDown;
    public final static String PARAM_PREF_SORT_DOWN = "pref_sort";

    public boolean prefUnread;
    public final static String PARAM_PREF_UNREAD = "pref_unred";

    public boolean prefRead;
    public final static String PARAM_PREF_READ = "pref_read";

    public boolean prefDownloaded;
    public final static String PARAM_PREF_DOWNLOAD = "pref_downl";

    public boolean prefBookmarks;
    public final static String PARAM_PREF_BOOKMARKS = "pref_bookm";

    public final static String PARAM_PREF_DELETE_READ = "pref_del_readed";

    /**
     * Category ids, serialized by getCategoriesLine as a comma-separated list such as "4,7".
     */
    public ArrayList<Long> Categories = new ArrayList<>();

    /**
     * Chapter linkDirs decoded by setReadedChapters; syncReaded uses them only when readedItems is
     * null.
     */
    public HashSet<String> readedChapters = new HashSet<>();

    public StringKeyValues params = new StringKeyValues();

    /**
     * Read-state array set by fromJson; when non-null it takes priority over readedChapters in
     * syncReaded.
     */
    JSONArray readedItems;

    public static MangaItem CreateMangaItem() {
        return new MangaItem();
    }

    public MangaItem() {
    }

    public MangaItem(org.json.JSONObject value, ApplicationEx app) throws JSONException, UnsupportedEncodingException {
        fromJson(value, app);
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal when both have the same non-null id, or when their catalog links
        // match ignoring case, so items with different ids but links "A/x" and "a/X" compare
        // equal.
        if (!(o instanceof MangaItem)) {
            return false;
        }
        MangaItem item = (MangaItem) o;
        return (id != null && id.equals(item.id)) || MangaLink.equalsIgnoreCase(item.MangaLink);
    }

    public String getCoverFileForCache() {
        // For parserId 3 and Uniq "abc" this gives the cache directory followed by "3_abc.jpg".
        return ApplicationEx.CacheDir + parserId + "_" + Uniq + ".jpg";
    }

    public void setLastRead(Long value) {
        LastRead = value;
        modify = true;
    }

    public String getCategoriesLine() {
        StringBuilder str = new StringBuilder("");
        // An empty list yields "", which setCategoriesLine turns back into an empty list because
        // Long.valueOf("") throws.
        for (long id : Categories) {
            if (str.length() != 0) {
                str.append(",");
            }
            str.append(id);
        }

        return str.toString();
    }

    public void setCategoriesLine(String value) {
        Categories.clear();
        if (value != null) {
            try {
                // Parsing stops at the first non-numeric entry and keeps the ids read before it,
                // so "4,x,7" leaves [4].
                String[] values = value.split(",");
                for (String val : values) {
                    Categories.add(Long.valueOf(val));
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    public void syncReaded() {
        if (readedItems != null) {
            try {
                // A JSONException on any entry ends the loop, leaving later entries unapplied;
                // entries whose hash matches no chapter are skipped.
                for (int i = 0; i < readedItems.length(); i++) {
                    JSONObject item = readedItems.getJSONObject(i);
                    ChapterItem chp = getChapterByHash(Chapters, item.getString("hash"));
                    if (chp != null) {
                        chp.setDateLong(item.getLong(PARAM_DATE_LONG));
                        chp.setRead(item.getBoolean("is_read"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (readedChapters != null) {
                // This path only marks chapters read and never clears the flag on chapters missing
                // from the set.
                for (BaseChapterItem chapterItem : Chapters) {
                    if (readedChapters.contains(chapterItem.linkDir)) {
                        chapterItem.setRead(true);
                    }
                }
            }
        }
    }

    public String getReadedChapters() {
        StringBuilder str = new StringBuilder();
        try {
            for (BaseChapterItem chapterItem : Chapters) {
                if (chapterItem.isRead) {
                    if (str.length() != 0) {
                        str.append(',');
                    }
                    // Each linkDir is URL-encoded so a comma inside it cannot split the list;
                    // "a,b" becomes "a%2Cb".
                    str.append(URLEncoder.encode(chapterItem.linkDir, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str.toString();
    }

    public void setReadedChapters(String value) {
        readedChapters.clear();
        try {
            // An empty value gives a set holding one empty string.
            String[] values = value.split(",");
            for (String val : values) {
                readedChapters.add(URLDecoder.decode(val, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public boolean calc() {
        return calcManga(this, Chapters);
    }

    public void setDateLong(long value) {
        dateLong = value;
        modify = true;
    }

    public String getWiki() {
        String value = params.getParam(PARAM_WIKI_LINK);

        // An empty stored value means no wiki link (null), while the stored marker "0" stands for
        // an explicitly empty link ("").
        if (value.length() == 0) {
            value = null;
        } else if ("0".equals(value)) {
            value = "";
        }
        return value;
    }

    public void setWiki(String value) {
        // A null value is ignored, and an empty string is stored as "0" so getWiki can tell it
        // apart from an unset link.
        if (value != null) {
            if (value.length() == 0) {
                value = "0";
            }

            params.setParam(PARAM_WIKI_LINK, value);
            modify = true;
        }
    }

    public void setPrefs(boolean prefSortDown, boolean prefUnred, boolean prefRead, boolean prefDownl, boolean prefBookm) {
        if (this.prefSortDown != prefSortDown) {
            this.prefSortDown = prefSortDown;
            modify = true;
        }
        if (this.prefUnread != prefUnred) {
            this.prefUnread = prefUnred;
            modify = true;
        }
        if (this.prefRead != prefRead) {
            this.prefRead = prefRead;
            modify = true;
        }
        if (this.prefDownloaded != prefDownl) {
            this.prefDownloaded = prefDownl;
            modify = true;
        }
        if (this.prefBookmarks != prefBookm) {
            this.prefBookmarks = prefBookm;
            modify = true;
        }
        // saveParams runs whenever modify is true, including when it was set before this call and
        // none of these five flags changed.
        if (modify) {
            saveParams();
        }
    }

    /**
     * A full copy: params are copied through their string form, then loadParams rebuilds the
     * fields from them. The prefs therefore come from the source's params string, not from its
     * fields; the sync id and dateLong are then copied from the source's fields.
     */
    @Override
    public void assign(BaseMangaItem value) {
        super.assign(value);
        if (value != null) {
            MangaItem Manga = (MangaItem)value;
            LastRead = Manga.LastRead;
            params.fromString(Manga.params.toString());
            Categories.clear();
            Categories.addAll(Manga.Categories);
            loadParams();
            _id = Manga._id;
            dateLong = Manga.dateLong;
            modify = true;
        }
    }

    public void assignPartial(MangaItem value, char keySet) {
        // Copying from itself is skipped entirely, including the modify flag.
        if (value !=this) {
            if(keySet == KEY_SET_ALL ) {
                assign(value);
            } else if(keySet == KEY_SET_SYNC) {
                dateLong = value.dateLong;
            } else if(keySet == KEY_SET_STAT1) {
                LastRead = value.LastRead;
                // The source writes its fields into its own params first, so the copied string
                // carries its current prefs, sync id and counts; this changes the source's params.
                value.saveParams();
                params.fromString(value.params.toString());
                loadParams();
            } else if(keySet == KEY_SET_UPDATE || keySet == KEY_SET_READ) {
                LastUpdate = value.LastUpdate;
                // loadParams then reads the new-chapter entry from params, which after
                // value.saveParams holds this same count.
                newChapterCount = value.newChapterCount;
                value.saveParams();
                params.fromString(value.params.toString());
                loadParams();
            }

            // A keySet matching no branch copies nothing but still marks the item modified.
            modify = true;
        }
    }

    public boolean hasBookmark() {
        for (BaseChapterItem chapterItem : Chapters) {
            // Each chapter is cast to ChapterItem; the scan stops at the first bookmarked chapter.
            if (((ChapterItem)chapterItem).isBookmark) {
                return true;
            }
        }
        return false;
    }

    public void LoadXML(org.w3c.dom.Node node) {
        if (node != null) {
            modify = true;
            org.w3c.dom.NamedNodeMap attrs = node.getAttributes();
            // Every attribute is read unconditionally and numeric ones are parsed directly, so the
            // node must carry all of them in valid form.
            parserId = Long.parseLong(attrs.getNamedItem(KEY_PARSER_ID).getNodeValue());
            setTitle(attrs.getNamedItem(KEY_TITLE).getNodeValue());
            setAuthor(attrs.getNamedItem(KEY_AUTHOR).getNodeValue());
            setDescription(attrs.getNamedItem(KEY_DESCRIPTION).getNodeValue());
            Directory = attrs.getNamedItem(KEY_DIRECTORY).getNodeValue();
            ImageLink = attrs.getNamedItem(KEY_IMG_LINK).getNodeValue();
            // Unlike LoadFromMap, this method does not call loadParams, so the fields mirrored in
            // params keep their previous values.
            params.fromString(attrs.getNamedItem(KEY_PARAMS).getNodeValue());
            MangaLink = attrs.getNamedItem(KEY_MANGA_LINK).getNodeValue();
            Uniq = attrs.getNamedItem(KEY_UNIQ).getNodeValue();
            LastUpdate = Long.parseLong(attrs.getNamedItem(KEY_LAST_UPDATE).getNodeValue());
            StartDate = Long.parseLong(attrs.getNamedItem(KEY_START_DATE).getNodeValue());
            LastRead = Long.parseLong(attrs.getNamedItem(KEY_LAST_READ).getNodeValue());
            Mature = Integer.parseInt(attrs.getNamedItem(KEY_MATURE).getNodeValue());
            Rating = Integer.parseInt(attrs.getNamedItem(KEY_RATING).getNodeValue());
            Status = Integer.parseInt(attrs.getNamedItem(KEY_STATUS).getNodeValue());
            ReadIsRightToLeft = attrs.getNamedItem(KEY_READING_DIR).getNodeValue().equals("1");
            setGenreLine(attrs.getNamedItem(KEY_GENRE).getNodeValue());
        }
    }

    public void LoadFromMap(java.util.HashMap<String, String> map) {
        parserId = Long.parseLong(map.get(KEY_PARSER_ID));
        // Text fields go through decodeUrl to undo the encodeUrl applied by SaveInMap.
        Title = platformWrap.decodeUrl(map.get(KEY_TITLE));
        Author = platformWrap.decodeUrl(map.get(KEY_AUTHOR));
        Description = platformWrap.decodeUrl(map.get(KEY_DESCRIPTION));
        Directory = map.get(KEY_DIRECTORY);
        ImageLink = map.get(KEY_IMG_LINK);
        params.fromString(map.get(KEY_PARAMS));
        MangaLink = map.get(KEY_MANGA_LINK);
        Uniq = map.get(KEY_UNIQ);
        LastUpdate = Long.parseLong(map.get(KEY_LAST_UPDATE));
        StartDate = Long.parseLong(map.get(KEY_START_DATE));
        LastRead = Long.parseLong(map.get(KEY_LAST_READ));
        Mature = Integer.parseInt(map.get(KEY_MATURE));
        Rating = Integer.parseInt(map.get(KEY_RATING));
        Status = Integer.parseInt(map.get(KEY_STATUS));
        ReadIsRightToLeft = map.get(KEY_READING_DIR).equals("1");
        setGenreLine(map.get(KEY_GENRE));
        // Categories and the read list are optional keys; SaveInMap writes categories but no
        // KEY_READED entry.
        if (map.containsKey(KEY_CATEGORIES)) {
            setCategoriesLine(map.get(KEY_CATEGORIES));
        }
        if (map.containsKey(KEY_READED)) {
            setReadedChapters(map.get(KEY_READED));
        }
        // Must run after params.fromString so the mirrored fields come from the freshly loaded
        // string.
        loadParams();
    }

    public void SaveInMap(java.util.HashMap<String, String> map) throws java.io.IOException {
        // Runs first so the params string written below reflects the current field values.
        saveParams();

        map.put(KEY_PARSER_ID, String.valueOf(parserId));
        map.put(KEY_TITLE, platformWrap.encodeUrl(Title));
        map.put(KEY_AUTHOR, platformWrap.encodeUrl(Author));
        map.put(KEY_DESCRIPTION, platformWrap.encodeUrl(Description));
        map.put(KEY_DIRECTORY, Directory);
        map.put(KEY_IMG_LINK, ImageLink);
        map.put(KEY_PARAMS, params.toString());
        map.put(KEY_MANGA_LINK, MangaLink);
        map.put(KEY_UNIQ, Uniq);
        map.put(KEY_LAST_UPDATE, String.valueOf(LastUpdate));
        map.put(KEY_START_DATE, String.valueOf(StartDate));
        map.put(KEY_LAST_READ, String.valueOf(LastRead));
        map.put(KEY_MATURE, String.valueOf(Mature));
        map.put(KEY_RATING, String.valueOf(Rating));
        map.put(KEY_STATUS, String.valueOf(Status));
        map.put(KEY_READING_DIR, ReadIsRightToLeft ? "1" : "0");
        map.put(KEY_GENRE, getGenreLine());
        map.put(KEY_CATEGORIES, getCategoriesLine());
    }

    private void loadParams() {
        _id = params.getParam(PARAM_SYNC_ID);
        dateLong = GlobalTypeUtils.getLongDef(params.getParam(PARAM_DATE_LONG), 0L);

        prefSortDown = params.getParam(PARAM_PREF_SORT_DOWN, false);
        prefUnread = params.getParam(PARAM_PREF_UNREAD, false);
        prefRead = params.getParam(PARAM_PREF_READ, false);
        prefDownloaded = params.getParam(PARAM_PREF_DOWNLOAD, false);
        prefBookmarks = params.getParam(PARAM_PREF_BOOKMARKS, false);
        // The current count is the default, so a params string without this entry leaves
        // newChapterCount unchanged.
        newChapterCount = params.getParam(PARAM_NEW_CHAPTERS, newChapterCount);
    }

    private void saveParams() {
        params.setParam(PARAM_SYNC_ID, _id);
        params.setParam(PARAM_DATE_LONG, dateLong);
        params.setParam(PARAM_PREF_SORT_DOWN, prefSortDown);
        params.setParam(PARAM_PREF_UNREAD, prefUnread);
        params.setParam(PARAM_PREF_READ, prefRead);
        params.setParam(PARAM_PREF_DOWNLOAD, prefDownloaded);
        params.setParam(PARAM_PREF_BOOKMARKS, prefBookmarks);
        params.setParam(PARAM_NEW_CHAPTERS, newChapterCount);
    }

    public void fromJson(org.json.JSONObject object, ApplicationEx app) throws JSONException, UnsupportedEncodingException {
        // A parser URI is preferred over a raw id and is mapped to this installation's local
        // parser id through app.Parsers.
        if (object.has("parser_uri")) {
            String parserId = object.getString("parser_uri");
            this.parserId = app.Parsers.getParserUriToLocalId(parserId);
        } else {
            this.parserId = object.getLong(KEY_PARSER_ID);
        }

        // Title, author and Uniq are URL-decoded as UTF-8, while ImageLink and MangaLink are taken
        // as stored.
        Title = URLDecoder.decode(object.getString(KEY_TITLE), "utf-8");
        Author = URLDecoder.decode(object.getString(KEY_AUTHOR), "utf-8");
        ImageLink = object.getString(KEY_IMG_LINK);
        MangaLink = object.getString(KEY_MANGA_LINK);
        Uniq = URLDecoder.decode(object.getString(KEY_UNIQ), "utf-8");
        Mature = object.getInt(KEY_MATURE);
        Rating = object.getInt(KEY_RATING);
        Status = object.getInt(KEY_STATUS);
        ReadIsRightToLeft = object.getBoolean(KEY_READING_DIR);
        setGenreLine(object.getString(KEY_GENRE));
        // Goes through setDateLong, so a freshly parsed item is always marked modified.
        setDateLong(object.getLong(PARAM_DATE_LONG));

        // Kept for a later syncReaded, which needs Chapters to be loaded first.
        readedItems = getReadedItems(object);
    }

    public org.json.JSONObject toJson(ApplicationEx app) throws JSONException {
        // Numeric fields are written as strings; fromJson reads them back with getInt, which
        // org.json accepts for numeric strings.
        org.json.JSONObject object = new JSONObject()
            .put(KEY_PARSER_ID, String.valueOf(parserId))
            .put("parser_uri", app.Parsers.getParserIdToUri(parserId))
            .put(KEY_TITLE, platformWrap.encodeUrl(Title))
            .put(KEY_AUTHOR, platformWrap.encodeUrl(Author))
            .put(KEY_IMG_LINK, ImageLink)
            .put(KEY_MANGA_LINK, MangaLink)
            .put(KEY_UNIQ, Uniq)
            .put(KEY_MATURE, String.valueOf(Mature))
            .put(KEY_RATING, String.valueOf(Rating))
            .put(KEY_STATUS, String.valueOf(Status))
            .put(KEY_READING_DIR, ReadIsRightToLeft)
            .put(KEY_GENRE, getGenreLine());

        return object;
    }

    static String fromHtml(String str) {
        // Null becomes "" before Html.fromHtml, which turns markup and entities into plain text,
        // for example "&amp;" into "&".
        if (str == null) {
            str = "";
        }
        return Html.fromHtml(str).toString();
    }

    public void loadDb(android.database.Cursor Cursor, boolean light) {
        if (Cursor == null) return;
        try {
            // Columns are read by fixed position, and in light mode column 8 (description) is
            // skipped so Description keeps its old value.
            id =  Cursor.getLong(0);
            parserId =  Cursor.getLong(1);
            Title = fromHtml(Cursor.getString(2));
            Author = fromHtml(Cursor.getString(3));
            if (!light) {
                Description = fromHtml(Cursor.getString(8));
            }
            // The directory name goes through ChapterItem.escapeFileName before use.
            Directory = ChapterItem.escapeFileName(Cursor.getString(4));
            params.fromString(Cursor.getString(6));
            // loadParams runs right after params is parsed, so _id, dateLong and the prefs come
            // from column 6.
            loadParams();
            ImageLink = Cursor.getString(7);
            MangaLink = Cursor.getString(5);
            Uniq = Cursor.getString(9);
            LastUpdate =  Cursor.getLong(10);
            StartDate =  Cursor.getLong(11);

            // Shorter cursors load fewer fields: 13 or fewer columns stop before LastRead, 14 to
            // 17 add only LastRead and Mature, 18 adds rating through genre, and 19 or more also
            // load categories.
            int count = Cursor.getColumnCount();
            // An early return here still runs the finally block, but it skips the directory
            // override below.
            if (count <= 13) return;
            LastRead = Cursor.getLong(12);
            Mature = Cursor.getInt(13);

            if (count <= 17) return;
            Rating = Cursor.getInt(14);
            Status = Cursor.getInt(15);
            ReadIsRightToLeft = Cursor.getInt(16) == 1;

            setGenreLine(Cursor.getString(17));

            if (count < 19) return;
            setCategoriesLine(Cursor.getString(18));

        } finally {
            // Clears the modified flag on every exit, including early returns and exceptions, so
            // loading from the database never counts as a change.
            this.setNoModify();
        }

        // For the SD-card parser the catalog link doubles as the directory; this runs only when
        // the cursor has at least 19 columns.
        if (parserId == ParserSDCard.ID) {
            Directory = MangaLink;
        }
    }

    public void saveDb(android.content.ContentValues Value) {
        if (Value == null) return;

        // Params are rebuilt before being stored under "image_filename", and the item is marked
        // unmodified as soon as its values are handed over.
        saveParams();
        setNoModify();

        Value.put("parser_id", parserId);
        Value.put("title", Title);
        Value.put("author", Author);
        Value.put("description", Description);
        Value.put("directory", Directory);
        Value.put("image", ImageLink);
        Value.put("image_filename", params.toString());
        Value.put("catalog", MangaLink);
        Value.put("uniq", Uniq);
        Value.put("last_update", LastUpdate);
        Value.put("start_date", StartDate);
        Value.put("last_read", LastRead);
        Value.put("mature", Mature);
        Value.put("rating", Rating);
        Value.put("status", Status);
        Value.put("reading_direction", ReadIsRightToLeft ? 1 : 0);
        Value.put("genre", getGenreLine());
        Value.put("categs", getCategoriesLine());
    }

    public void loadChapters(ApplicationEx app) {
        // The cursor is closed in the finally block even if the helper throws.
        android.database.Cursor Cursor = app.DBAdapter.getAllChaptersCursor(id);
        try {
            org.welvovan.mangawatchman.items.helper.MangaItemHelper.loadChapters(this, Cursor, true);
        } finally {
            DBAdapter.closeCursor(Cursor);
        }
    }

    public static ChapterItem getChapterByHash(java.util.ArrayList<? extends BaseChapterItem> chapters, String hashId) {
        // Linear scan that returns the first chapter with an equal hashId, or null; each element
        // is cast to ChapterItem.
        for (int i=0; i<chapters.size(); i++) {
            ChapterItem chapter = (ChapterItem)chapters.get(i);
            if (chapter.hashId.equals(hashId)) {
                return chapter;
            }
        }
        return null;
    }

    public static ChapterItem getChapterById(java.util.ArrayList<? extends BaseChapterItem> chapters, long id) {
        for (int i=0; i<chapters.size(); i++) {
            ChapterItem chapter = (ChapterItem)chapters.get(i);
            // Ids compare as primitive longs, and the first match wins.
            if (chapter.id == id) {
                return chapter;
            }
        }
        return null;
    }

    public static final Creator<MangaItem> CREATOR = new Creator<MangaItem>() {
        @Override
        public MangaItem[] newArray(int size) {
            return new MangaItem[size];
        }

        @Override
        public MangaItem createFromParcel(Parcel src) {
            MangaItem manga = new MangaItem();
            // Fields are read in exactly the order writeToParcel writes them; changing one side
            // requires the same change on the other.
            try {
                manga.id = src.readLong();
                manga.parserId = src.readLong();
                manga.Title = src.readString();
                manga.Author = src.readString();
                manga.Description = src.readString();
                manga.Directory = src.readString();
                manga.ImageLink = src.readString();
                manga.params.fromString(src.readString());
                manga.MangaLink = src.readString();
                manga.Uniq = src.readString();
                manga.LastUpdate = src.readLong();
                manga.StartDate = src.readLong();
                manga.LastRead = src.readLong();
                manga.Mature = src.readInt();
                manga.Rating = src.readInt();
                manga.Status = src.readInt();
                manga.ReadIsRightToLeft = src.readInt() == 1;
                manga.setGenreLine(src.readString());
                manga.setCategoriesLine(src.readString());
            } finally {
                manga.setNoModify();
            }

            // Runs after params is read so the mirrored fields are rebuilt; it assigns fields
            // directly and leaves the unmodified state intact.
            manga.loadParams();
            return manga;
        }
    };

    public static JSONArray getReadedItems(JSONObject object) throws JSONException {
        if (object.has(MangaItem.KEY_READED)) {
            String chapters = object.getString(MangaItem.KEY_READED);
            // Only the literal "[ ]" counts as no data; "[]" parses to an empty array, which makes
            // syncReaded take the JSON path with nothing to apply.
            if (!chapters.equals("[ ]")) {
                return new JSONArray(chapters);
            }
        }
        return null;
    }

    public static long getOneDayAgo() {
        // The cutoff is three days before now: 3600 * 24 * 3 * 1000 = 259,200,000 ms, which fits
        // in an int.
        return System.currentTimeMillis() - (3600 * 24 * 3) * 1000; // 3 days ago
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        // Params are refreshed first so the parcel carries the current sync id, date and prefs
        // inside the params string.
        saveParams();

        dest.writeLong(id);
        dest.writeLong(parserId);
        dest.writeString(Title);
        dest.writeString(Author);
        dest.writeString(Description);
        dest.writeString(Directory);
        dest.writeString(ImageLink);
        dest.writeString(params.toString());
        dest.writeString(MangaLink);
        dest.writeString(Uniq);
        dest.writeLong(LastUpdate);
        dest.writeLong(StartDate);
        dest.writeLong(LastRead);
        dest.writeInt(Mature);
        dest.writeInt(Rating);
        dest.writeInt(Status);
        dest.writeInt(ReadIsRightToLeft ? 1 : 0);
        dest.writeString(getGenreLine());
        dest.writeString(getCategoriesLine());
    }

    public static MangaItem getMangaById(long id, java.util.ArrayList<MangaItem> list) {
        for (MangaItem manga : list) {
            // The long argument is boxed, so this uses Long.equals on the item's id.
            if (manga.id.equals(id)) {
                return manga;
            }
        }
        return null;
    }

    public static MangaItem getMangaByLink(String link, java.util.ArrayList<MangaItem> list) {
        for (MangaItem manga : list) {
            // Exact, case-sensitive match, unlike equals, which ignores case when comparing links.
            if (manga.MangaLink.equals(link)) {
                return manga;
            }
        }
        return null;
    }

    public static boolean calcManga(MangaItem manga, java.util.ArrayList<? extends BaseChapterItem> ChapterItems) {
        boolean bModify = false;
        // An empty chapter list returns false and leaves newChapterCount unchanged.
        if(ChapterItems.size() != 0) {

            int newChapterCountTemp = manga.newChapterCount;
            manga.newChapterCount = 0;
            long oneDayAgo = getOneDayAgo();
            for (int i=0; i<ChapterItems.size(); i++) {
                ChapterItem chapterItem = (ChapterItem)ChapterItems.get(i);

                if(chapterItem.isChapterNew(oneDayAgo)) {
                    manga.newChapterCount++;
                }
            }
            // Returns true only when the recount differs: a stored 2 with three chapters now new
            // gives 3 and true. The modify flag is not touched here.
            if (newChapterCountTemp != manga.newChapterCount) {
                bModify = true;
            }
        }

        return  bModify;
    }

}
