package org.welvovan.mangawatchman.backup;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.items.helper.ItemHelper;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;

/**
 * Backup of the library into BackupDir and its restore. The .backup2 form is written by
 * BackUpCommandsWriter: a "pref" record, one "category" record per category, and per manga a
 * "manga" record followed by its "chapter" records. The older .backup form is XML: an element
 * holding one element per preference (read by ApplicationEx.LoadPreferenceXML) and "manga"
 * elements with "chapter" children, all values in attributes.
 * A restore adds what is missing: mangas already in the library (same catalog link) are skipped,
 * categories are matched by title.
 */
public class BackUpClass {
	private static final String TAG = "BackUpClass";

	static final String RECORD_PREF = "pref";
	static final String RECORD_CATEGORY = "category";
	static final String RECORD_MANGA = "manga";
	static final String RECORD_CHAPTER = "chapter";
	static final String KEY_CATEGORY_ID = "_id";

	static final String[] CATEGORY_COLUMNS = {KEY_CATEGORY_ID, CategoryItem.KEY_TITLE, CategoryItem.KEY_GENRES,
			CategoryItem.KEY_ORDER, CategoryItem.KEY_DEFAULT};

	/**
	 * Writes preferences, categories and the mangas (rows as loaded, without chapters); the
	 * chapters are read from the database here when withChapters, and the read list of each manga
	 * is written when withReaded.
	 */
	public static boolean createBackUpCommands(String fileName, ApplicationEx app, MangaItems mangas, boolean withChapters, boolean withReaded) {
		// Stays non-null only while the file is open. The finally block then closes it after a
		// failure. After a normal close it is set to null, so it is not closed twice.
		BackUpCommandsWriter writer = null;
		try {
			writer = new BackUpCommandsWriter(fileName);

			writer.begin(RECORD_PREF);
			app.SavePreferenceInBackUp(writer);

			Cursor c = app.DBAdapter.getAllCategories();
			try {
				if (c.moveToFirst()) {
					do {
						CategoryItem category = new CategoryItem(c);
						ContentValues values = new ContentValues();
						category.SaveDB(values);
						writer.begin(RECORD_CATEGORY);
						// The backup's own id comes first. On restore, restoreCategory maps it to
						// the library id, and manga records refer to categories by it.
						writer.writeValue(KEY_CATEGORY_ID, String.valueOf(category.id));
						for (String key : CATEGORY_COLUMNS) {
							if (values.containsKey(key))
								writer.writeValue(key, values.getAsString(key));
						}
					} while (c.moveToNext());
				}
			} finally {
				DBAdapter.closeCursor(c);
			}

			for (int i = 0; i < mangas.size(); i++) {
				MangaItem manga = (MangaItem) mangas.get(i);
				// Chapters are also needed when only withReaded is set, because the read list is
				// built from them.
				if (withChapters || withReaded)
					MangaItemHelper.loadChaptersDB(manga, app.DBAdapter, true);
				writer.begin(RECORD_MANGA);
				MangaItemHelper.SaveInBackUp(manga, writer, withReaded);
				if (withChapters) {
					for (BaseChapterItem chapter : manga.Chapters) {
						writer.begin(RECORD_CHAPTER);
						ItemHelper.SaveChapterInBackUp((ChapterItem) chapter, writer);
					}
				}
				// Chapters of the whole library do not fit in memory at once.
				manga.Chapters.clear();
			}
			writer.close();
			writer = null;
			return true;
		} catch (Exception e) {
			Log.e(TAG, "createBackUpCommands: " + e);
			e.printStackTrace();
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Restores a .backup2 file. The mangas added are appended to restored when it is given;
	 * preferences are restored when withPrefs.
	 */
	public static boolean restoreBackUpCommands(String fileName, ApplicationEx app, ArrayList<MangaItem> restored, boolean withPrefs) {
		ArrayList<Record> records;
		try {
			// A file without the header, or with a malformed line, is refused before anything in
			// the library or preferences changes.
			records = readRecords(fileName);
		} catch (Exception e) {
			Log.e(TAG, "restoreBackUpCommands: " + e);
			return false;
		}

		try {
			// Maps backup category id to library category id. It is filled by the category
			// records, which the writer puts before every manga record.
			HashMap<Long, Long> categoryIds = new HashMap<Long, Long>();
			HashSet<String> existing = getMangaLinks(app);
			MangaItem manga = null;
			for (Record record : records) {
				if (record.name.equals(RECORD_PREF)) {
					if (withPrefs)
						restorePreferences(app, record);
				} else if (record.name.equals(RECORD_CATEGORY)) {
					restoreCategory(app, record, categoryIds);
				} else if (record.name.equals(RECORD_MANGA)) {
					// A manga is saved when the next manga record begins, so its chapters are
					// exactly the chapter records in between. The last manga is saved after the
					// loop.
					saveManga(app, manga, categoryIds, existing, restored);
					manga = new MangaItem();
					manga.LoadFromMap(record.values);
				} else if (record.name.equals(RECORD_CHAPTER) && manga != null) {
					ChapterItem chapter = new ChapterItem();
					chapter.loadFromMap(record.values);
					manga.Chapters.add(chapter);
				}
			}
			saveManga(app, manga, categoryIds, existing, restored);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "restoreBackUpCommands: " + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Restores an old XML .backup file. Its container names are not fixed: the preferences are the
	 * parent of the "pref..." leaf elements, and every "manga" element is a manga with its
	 * "chapter" elements.
	 */
	public static boolean restoreBackUpXML(String fileName, ApplicationEx app) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));

			NodeList all = doc.getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				Node node = all.item(i);
				// A preference is a leaf element such as <prefTag>...</prefTag>.
				if (node.getNodeName().toLowerCase(Locale.US).startsWith("pref") && ((Element) node).getElementsByTagName("*").getLength() == 0) {
					app.LoadPreferenceXML(node.getParentNode());
					break;
				}
			}

			HashSet<String> existing = getMangaLinks(app);
			NodeList mangas = doc.getElementsByTagName(RECORD_MANGA);
			for (int i = 0; i < mangas.getLength(); i++) {
				Element node = (Element) mangas.item(i);
				MangaItem manga = new MangaItem();
				manga.LoadXML(node);
				if (node.hasAttribute(MangaItem.KEY_CATEGORIES))
					manga.setCategoriesLine(node.getAttribute(MangaItem.KEY_CATEGORIES));
				NodeList chapters = node.getElementsByTagName(RECORD_CHAPTER);
				for (int j = 0; j < chapters.getLength(); j++) {
					ChapterItem chapter = new ChapterItem();
					ItemHelper.LoadChapterXML(chapter, chapters.item(j));
					manga.Chapters.add(chapter);
				}
				// The old form has no category records, so category ids are kept as they are.
				saveManga(app, manga, null, existing, null);
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "restoreBackUpXML: " + e);
			e.printStackTrace();
			return false;
		}
	}

	static void saveManga(ApplicationEx app, MangaItem manga, HashMap<Long, Long> categoryIds, HashSet<String> existing, ArrayList<MangaItem> restored) {
		if (manga == null)
			return;
		// A manga without a link is never treated as already present.
		if (manga.MangaLink != null && existing.contains(manga.MangaLink))
			return;
		if (categoryIds != null) {
			ArrayList<Long> categories = new ArrayList<Long>();
			// Ids missing from the map are dropped. Example: backup categories [3, 7] where only 3
			// was restored, as 12, give [12].
			for (Long id : manga.Categories) {
				Long newId = categoryIds.get(id);
				if (newId != null)
					categories.add(newId);
			}
			manga.Categories.clear();
			manga.Categories.addAll(categories);
		}
		// The read list marks the chapters that were read when no chapter records came with it.
		manga.syncReaded();
		app.DBAdapter.insertManga(manga);
		// Adding the link here makes a second copy of the same manga later in the file be skipped
		// too.
		existing.add(manga.MangaLink);
		// The chapters are only needed for the insert. The manga handed to restored keeps its
		// other fields without them.
		manga.Chapters.clear();
		if (restored != null)
			restored.add(manga);
	}

	static void restoreCategory(ApplicationEx app, Record record, HashMap<Long, Long> categoryIds) {
		// A category record without a numeric id throws here, and the whole restore returns false.
		long oldId = Long.parseLong(record.values.get(KEY_CATEGORY_ID));
		String title = record.values.get(CategoryItem.KEY_TITLE);

		Cursor c = app.DBAdapter.getAllCategories();
		try {
			if (c.moveToFirst()) {
				do {
					CategoryItem category = new CategoryItem(c);
					// Titles match ignoring case, and the first matching category wins. Nothing
					// new is inserted for it.
					if (category.Title != null && category.Title.equalsIgnoreCase(title)) {
						categoryIds.put(oldId, category.id);
						return;
					}
				} while (c.moveToNext());
			}
		} finally {
			DBAdapter.closeCursor(c);
		}

		// CategoryItem reads its genres only from a row, so the record is handed over as one.
		MatrixCursor row = new MatrixCursor(CATEGORY_COLUMNS);
		// A missing or non-numeric order or default becomes 0 through parseLong.
		row.addRow(new Object[]{oldId, title, record.values.get(CategoryItem.KEY_GENRES),
				parseLong(record.values.get(CategoryItem.KEY_ORDER)), parseLong(record.values.get(CategoryItem.KEY_DEFAULT))});
		row.moveToFirst();
		CategoryItem category = new CategoryItem(row);
		row.close();
		// Long.MAX_VALUE is the unset id of a row not stored yet. The id read back after
		// insertCategory is what the mangas are mapped to.
		category.id = Long.MAX_VALUE;
		category.Modify = true;
		app.DBAdapter.insertCategory(category);
		categoryIds.put(oldId, category.id);
		// The library's pages follow app.Categories, which changes on the main thread only.
		ApplicationEx.handler.post(new Runnable() {
			@Override
			public void run() {
				app.Categories.addCategory(category);
			}
		});
	}

	static void restorePreferences(ApplicationEx app, Record record) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
		SharedPreferences.Editor editor = pref.edit();
		for (String key : record.values.keySet()) {
			String value = record.values.get(key);
			// Store directories go through prefStore rather than the editor, and only when the
			// value is not null.
			if (key.equals(PrefsStoreHelper.KEY_PREF_STORE_DIRECTORIES)) {
				if (value != null) {
					app.prefStore.setMangaStoreDirectories(value);
					app.prefStore.saveMangaStoreDirectories();
				}
			} else if (record.booleans.contains(key)) {
				// Only "1" gives true; any other value, or null, gives false.
				editor.putBoolean(key, "1".equals(value));
			} else if (value != null) {
				editor.putString(key, value);
			}
		}
		editor.commit();
		// Runs after commit so the reinitialised preferences see the restored values.
		app.prefStore.initPreference();
	}

	static HashSet<String> getMangaLinks(ApplicationEx app) {
		HashSet<String> links = new HashSet<String>();
		Cursor c = app.DBAdapter.getAllMangaCursor(false);
		try {
			int column = c.getColumnIndex(MangaItem.KEY_MANGA_LINK);
			if (c.moveToFirst()) {
				do {
					links.add(c.getString(column));
				} while (c.moveToNext());
			}
		} finally {
			DBAdapter.closeCursor(c);
		}
		return links;
	}

	/**
	 * Returns 0 for null or for text that is not a number.
	 */
	static long parseLong(String value) {
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return 0;
		}
	}

	static class Record {
		final String name;
		final HashMap<String, String> values = new HashMap<String, String>();
		final HashSet<String> booleans = new HashSet<String>();

		Record(String name) {
			this.name = name;
		}
	}

	static ArrayList<Record> readRecords(String fileName) throws IOException {
		ArrayList<Record> records = new ArrayList<Record>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
		try {
			String line = reader.readLine();
			// The first line must equal HEADER exactly. An XML .backup file fails here.
			if (line == null || !line.equals(BackUpCommandsWriter.HEADER))
				throw new IOException("Not a backup file: " + fileName);
			Record record = null;
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0)
					continue;
				if (line.startsWith("[") && line.endsWith("]")) {
					record = new Record(line.substring(1, line.length() - 1));
					records.add(record);
					continue;
				}
				// A value line is at least a type character, a space and one key character, as in
				// "n k".
				if (record == null || line.length() < 3 || line.charAt(1) != ' ')
					throw new IOException("Bad backup line: " + line);
				char type = line.charAt(0);
				String rest = line.substring(2);
				if (type == BackUpCommandsWriter.TYPE_NULL) {
					// For a null line the rest of the line is the key. Keys are neither encoded
					// nor decoded.
					record.values.put(rest, null);
					continue;
				}
				// The split is at the first '=', so a key cannot hold '=' while the encoded value
				// may.
				int pos = rest.indexOf('=');
				if (pos < 0)
					throw new IOException("Bad backup line: " + line);
				String key = rest.substring(0, pos);
				record.values.put(key, URLDecoder.decode(rest.substring(pos + 1), "UTF-8"));
				// Any type character other than TYPE_NULL or TYPE_BOOLEAN is read as a string.
				if (type == BackUpCommandsWriter.TYPE_BOOLEAN)
					record.booleans.add(key);
			}
		} finally {
			reader.close();
		}
		return records;
	}
}
