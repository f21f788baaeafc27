/*
 * Keeps the ordered list of every parser the app can use. init fills it with the built-in storage
 * and site parsers and then appends extension parsers stored in the database; it must run before
 * any lookup. addExtension and removeParser keep the list, the t_parsers table and the app's manga
 * data in step, and both notify parserDataSetObservable afterwards. Other code maps between a
 * parser's numeric parserId and its URI through the lookup methods, which scan the list in order
 * and return the first match.
 */
package org.welvovan.mangawatchman.parser;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;

import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.MangaItem;

public class ParserItems extends ArrayList<ParserClass> {
	/**
	 * Set to the current time by each addExtension call. It is static, so every instance shares
	 * it, and it stays 0 until the first extension is added.
	 */
	public static long LastExtentionAdded = 0;

	ApplicationEx app;
	public ParserItems(ApplicationEx app) {
		this.app = app;
	}
	
	/**
	 * List order is insertion order: storage parsers, then site parsers, then database extensions.
	 * ArrayList accepts duplicates, so a second call would add every parser again.
	 */
	public void init() {
		// These three instances are also kept in fields on app, so other code can reach them
		// directly as well as through this list.
		app.sdcardParser = new ParserSDCard(app.getString(R.string.sdcard_title), R.drawable.sdcard, ApplicationEx.ZipDir);
		app.dropboxParser = new DropboxParser2(app, R.drawable.dropbox);
		app.yandexDiskParser = new YandexDiskParser2(app, R.drawable.yandex_disk);

		this.add(app.sdcardParser);
		this.add(app.dropboxParser);
		this.add(app.yandexDiskParser);
		
		this.add(new ParserMangaFox(R.drawable.mangafox));
		this.add(new ParserMangaReader(R.drawable.mangareader));
		this.add(new MangaPandaParser(R.drawable.mangapanda));
		this.add(new ParserOurManga(R.drawable.ourmanga));
		this.add(new ParserGoodManga(R.drawable.goodmanga));
		
 		this.add(new ParserMangaAccess(R.drawable.starkana));
		this.add(new ParserBatoto(R.drawable.batoto));
		this.add(new MangaStreamParser(R.drawable.mangastream));

		this.add(new ParserAnimeA(R.drawable.animea));
		this.add(new ParserMangaHere(R.drawable.mangahere));
		
		this.add(new MyTakoyakiParser(0));
		this.add(new ParserHbrowser(R.drawable.hbrowse));
		
		this.add(new ParserMangaEdenEn(R.drawable.mangaeden));
		this.add(new ParserHentaiParadEn(R.drawable.mangaeden));
		this.add(new ParserMangaEdenIt(R.drawable.mangaeden));
		
		this.add(new ParserItaScan(R.drawable.itascan));
		this.add(new ParserManga24(R.drawable.manga24));
		this.add(new ParserReadManga(R.drawable.readmanga));
		this.add(new ParserAdultManga(R.drawable.adultmanga));
		this.add(new ParserAllHentai(R.drawable.allhentai));
		
		this.add(new MangachanParser(R.drawable.mangachan));
		this.add(new ParserAnimeStory(R.drawable.animestory));
		this.add(new ParserSubmanga(R.drawable.submanga));
		this.add(new PunchMangasParser(R.drawable.mangareader_com_br));
		this.add(new CentralDeMangasParser(R.drawable.centraldemangas));

		this.add(new ParserMeinManga(R.drawable.meinmanga));
		this.add(new MangaTubeParser(R.drawable.mangatube));
		
		this.add(new ParserMangaAr(R.drawable.manga_ar));
		this.add(new ParserTurkcraft(R.drawable.turkcraft));
		this.add(new ParserBacaManga(R.drawable.bacamanga));
		this.add(new ParserManga24h(R.drawable.manga24h));
		this.add(new NarutoKunHuParser(R.drawable.naruto_kun_hu));
		// Extensions are added last, so if one shares a parserId or URI with a built-in parser,
		// the lookups return the built-in one.
		loadExtentionsFromDb();
	}
	
	/**
	 * Adds every stored parser row. loadFromDb returns null for a row with a non-empty config, and
	 * that row is skipped.
	 */
	public void loadExtentionsFromDb() {
		Cursor c = app.DBAdapter.getAllParsers();
		try {
			if(c.moveToFirst()) {
				do {
					ParserClass parser = loadFromDb(c);
					if(parser != null) {
						this.add(parser);
					}
				}while(c.moveToNext());
			}
		}finally {
			// The cursor is closed in finally, even when loadFromDb throws part way through.
			DBAdapter.closeCursor(c);
		}
	}
	
	/**
	 * Writes the parser's fields as a t_parsers row and stores the id returned by insertParser
	 * back on p before adding it to the list, so the row id is already set on p when listeners are
	 * notified.
	 */
	public void addExtension(ExtensionParser p) {
		ContentValues values = new ContentValues();
		values.put("uri",p.contentUri);
		values.put("parser_id",p.parserId);
		values.put("title",p.title);
		values.put("catalog",p.catalog);
		values.put("folder",p.folderName);
		values.put("logo",p.logo);
		// The flag is stored as 1 or 0; loadFromDb reads it back as true only when the column
		// equals 1.
		values.put("is_mature", p.isAdultContent?1:0);
		values.put("lang", p.getLanguage());
		values.put("prefs", p.prefs);
		values.put("email", p.email);
		p.id = app.DBAdapter.insertParser(p.id, values);
		LastExtentionAdded = System.currentTimeMillis();
		add(p);
		app.globalData.parserDataSetObservable.notifyChanged();
	}
	
	/**
	 * Deletes the parser row, then each manga row with the same parser_id. A manga is removed from
	 * the database only when it is also found in memory. Finally the first list entry with p's
	 * parserId is removed, which need not be p itself.
	 */
	public void removeParser(ParserClass p) {
		app.DBAdapter.db.delete("t_parsers", "parser_id=" + p.parserId, null);
		Cursor c = app.DBAdapter.db.query("t_manga", new String[]{"_id"}, "parser_id=" + p.parserId, null, null, null, null);
		try {
			if(c.moveToFirst()) {
				do {
					long mangaId = c.getLong(0);
					MangaItem manga = app.globalData.getMangaById(mangaId);
					if(manga != null) {
						app.globalData.removeManga(manga);
						app.DBAdapter.removeManga(mangaId);
					}
				}while(c.moveToNext());
			}
		} finally {
			DBAdapter.closeCursor(c);
		}
		this.remove(getParserByLocalId(p.parserId));
		app.globalData.parserDataSetObservable.notifyChanged();
	}

    /**
     * Reads columns by fixed position, so it depends on the column order of the getAllParsers
     * query: 0 is the row id, 1 the URI and 2 the config.
     */
    ParserClass loadFromDb(Cursor c) {
    	String uri = c.getString(1);
    	String config = c.getString(2);
    	// column 3 is read but not used
    	c.getString(3);
    	long localId = c.getLong(4);
    	String title = c.getString(5);
    	String catalog = c.getString(6);
    	String folder = c.getString(7);
    	String logo = c.getString(8);
    	boolean isMature = c.getInt(9) == 1;
    	String language = c.getString(10);
    	String prefs = c.getString(11);
    	String email = c.getString(12);
    	ExtensionParser parser = null;
    	if(GlobalStringUtils.isEmpty(config)) {
    		parser = new ExtensionParser(app, uri, title, catalog, folder, logo, language, localId);
    		parser.isAdultContent = isMature;
			// Keeps the row id, so a later insertParser call receives this parser's existing id.
			parser.id = c.getLong(0);
			parser.prefs = prefs;
			parser.email = email;

    	}
        return parser;
    }
	
	/**
	 * Linear scan that returns the first parser with this id, or null.
	 */
	public ParserClass getParserByLocalId(long parserId) {
		for(ParserClass pc : this) {
			if(pc.parserId == parserId) {
				return pc;
			}
		}
		return null;
	}
	
	public ParserClass getParserByGlobalUri(String uri) {
		for(ParserClass pc : this) {
			// The URI comparison ignores case.
			if(pc.getParserUri().equalsIgnoreCase(uri)) {
				return pc;
			}
		}
		return null;
	}
	
	public String getParserIdToUri(long parserId) {
		ParserClass p = getParserByLocalId(parserId);
		return p != null?p.getParserUri():null;
	}
	
	public long getParserUriToLocalId(String uri) {
		ParserClass p = getParserByGlobalUri(uri);
		// Returns 0 for an unknown URI, so callers cannot tell "not found" from a parser whose id
		// is 0.
		return p != null?p.parserId:0;
	}
}
