/*
 * Keeps a local manga library and its read chapters in step with a remote HTTP service for one
 * signed-in account. The login and a password digest are stored in default SharedPreferences and
 * sent with every request, as GET query or POST form parameters. Signing in, signing up or
 * clearing credentials saves them and then registers or unregisters the device with GCM.
 * doSyncMangas merges server mangas into a local list and uploads the missing ones, while
 * doSyncReaded and its helpers pull and push read chapters through DBAdapter. The make* methods
 * run these calls on AsyncTaskEx workers and report back through listeners.
 */
package org.welvovan.mangawatchman.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaWatcherSync {

	private static final String TAG = "MangaWatcherSync";
	
	/**
	 * Prefix for the preference keys, which become "<AccountName>_login" and "<AccountName>_pass".
	 */
	private static final String AccountName = "mw7.org";

	static final String BASE_URI = "http://sync.example:8080/pages/manga/";
	static final String REGISTRATION_URI = BASE_URI + "register";
	static final String AUTH_URI = BASE_URI + "auth/";
	
	static final String AUTH_SIGN_IN = AUTH_URI + "signin";
	static final String AUTH_SIGN_UP = AUTH_URI + "signup";
	
	static final String MANGAS_URI = BASE_URI + "mangas/";
	static final String READED_URI = BASE_URI + "readed/";
	
	static final String MANGAS_ADD = MANGAS_URI + "add";
	static final String MANGAS_DEL = MANGAS_URI + "remove";
	static final String MANGAS_GET = MANGAS_URI + "get";
	static final String READED_GET = READED_URI + "get";
	static final String READED_ARR = READED_URI + "array";

	/**
	 * Static, so shared by every instance; doSyncMangas needs the first, doSyncReaded and
	 * makeReadedQuick need the second, and doSyncReaded also picks its mode from the first.
	 */
	public static boolean PrefAllowMangasSync = false;
	public static boolean PrefAllowReadedSync = false;
	
	/**
	 * Set by saveAuth whenever credentials change and cleared when doSyncMangas starts a real
	 * sync.
	 */
	public boolean needMangasRefresh = false;
	
	/**
	 * Filled from GCMRegistrar by registerDevice and sent as reg_id; requests that encode it need
	 * registerDevice to have run first, since URLEncoder.encode throws on null.
	 */
	public String regId;
	public final String deviceId;
		
	/**
	 * Empty strings mean signed out; pass holds the encryptPass digest, never the typed password.
	 */
	String login = "";
	String pass = "";
	private ApplicationEx app;

	public MangaWatcherSync(ApplicationEx app) {
		deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		this.app = app;
		// app must be assigned before this call because loadAuth reads preferences through it.
		loadAuth();
		
	}
	
	public String getName() {
		return isAuth() ? login : "Unregistered";
	}
	
	/**
	 * Signed out with a leftover GCM id unregisters it; signed in with no id asks GCM for one;
	 * otherwise nothing changes.
	 */
	public void registerDevice(Context c) {
		regId = GCMRegistrar.getRegistrationId(c);
		if (!isAuth()) { // not aututificated			
			if (!regId.equals(""))
				unregisterDevice();
		} else {
			if (regId.equals("")) {
				GCMRegistrar.register(c, "YOUR_GCM_SENDER_ID");
			} else {
				Log.v(TAG, "Already registered");
			}
		}
	}
	
	public void unregisterDevice() {
		GCMRegistrar.unregister(app);
	}
	
	public boolean isAuth() {		
		return !"".equals(login) && !"".equals(pass); 
	}
	
	public void clearAuth() {
		// Goes through saveAuth, so the empty credentials are persisted and registerDevice then
		// unregisters any existing GCM id.
		saveAuth("","");
	}
	
	void loadAuth() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		login = prefs.getString(AccountName + "_login", "");
		pass = prefs.getString(AccountName + "_pass", "");
	}
	
	void saveAuth(String login, String pass) {
		// Marks that the manga list belongs to a different account and needs re-syncing.
		needMangasRefresh = true;
		this.login = login;
		this.pass = pass;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		SharedPreferences.Editor edit = prefs.edit();
		// commit writes the preferences synchronously before the GCM step below runs.
		edit.putString(AccountName + "_login", login).
		putString(AccountName + "_pass", pass).
		commit();
		
		registerDevice(app);
	}

	/**
	 * Hashes the password, calls the sign-up endpoint and returns false when no response arrives;
	 * a JSON reply whose status is not "ok" throws with the raw body, and a non-JSON body throws
	 * JSONException. Only on success are the hashed credentials saved.
	 */
	public boolean doSignUp(String login, String pass) throws Exception {
				
		boolean result = true;
		pass = encryptPass(login, pass);
		StringBuilder link = new StringBuilder(AUTH_SIGN_UP);
		addGetParam(link, "login", login);
		addGetParam(link, "pass", pass);

		String content = GlobalLinksUtils.getStringFromUri(link.toString());
		if (content == null) return false;
		
		JSONObject jobj = new JSONObject(content);
		if (!jobj.getString("status").equals("ok")) {
			throw new Exception(content);
		}
		saveAuth(login, pass);
		
		return result;
	}
	
	/**
	 * Same flow as doSignUp against the sign-in endpoint; on success the digest, not the typed
	 * password, is stored.
	 */
	public boolean doSignIn(String login, String pass) throws Exception {
				
		boolean result = true;
		pass = encryptPass(login, pass);
		StringBuilder link = new StringBuilder(AUTH_SIGN_IN);
		addGetParam(link, "login", login);
		addGetParam(link, "pass", pass);

		String content = GlobalLinksUtils.getStringFromUri(link.toString());
		if (content == null) return false;
		
		JSONObject jobj = new JSONObject(content);
		if (!jobj.getString("status").equals("ok")) {
			throw new Exception(content);
		}
		saveAuth(login, pass);
		
		return result;
	}

	/**
	 * Computes MD5(login + MD5(pass)), so the same password gives different digests for different
	 * logins.
	 */
	public static String encryptPass(String login, String pass) {
		return GlobalStringUtils.StringToMD5(login + GlobalStringUtils.StringToMD5(pass));
	}
		
	public void doRegistrationDevice(String deviceName, boolean register) {
		
		// Unregistration (register false) is still sent when signed out; registration is not. The
		// reply is ignored.
		if (!isAuth() && register) return;
		try {
			StringBuilder link = new StringBuilder(REGISTRATION_URI);
			addGetParam(link, "login", login);
			addGetParam(link, "pass", pass);
			addGetParam(link, "reg_id", regId);
			addGetParam(link, "device_id", deviceId);
			addGetParam(link, "register", String.valueOf(register));
			addGetParam(link, "name", deviceName);

			GlobalLinksUtils.getStringFromUri(link.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * POSTs the manga JSON and parses a reply of the form "OK::<number>"; an "OK" reply without
	 * exactly one "::" part gives 0, and a null or non-OK reply throws with that text as message.
	 */
	public long addManga(JSONObject manga) throws Exception {
		long result = 0;
		if (!isAuth()) return result;
		
		StringBuilder postData = new StringBuilder();
		addPostParam(postData, "login", login);
		addPostParam(postData, "pass", pass);
		addPostParam(postData, "reg_id", regId);
		addPostParam(postData, "content", manga.toString());

		String content = getUrlPostRequest(MANGAS_ADD, postData);
		if (content != null && content.startsWith("OK")) {
			String[] spl = content.split("::");
			if (spl.length==2) {
				// getUrlPostRequest ends each line with '\n', so for "OK::42\n" the split gives
				// "42\n" and trim yields 42.
				result = Long.valueOf(spl[1].trim());
			}
		} else
			throw new Exception(content);
		
		return result;
	}

    /**
     * Same reply handling as addManga, but sent as a GET with the manga link as parameter.
     */
    public long removeManga(String mangaLink) throws Exception {
		long result = 0;
		if (!isAuth()) return result;

		StringBuilder link = new StringBuilder(MANGAS_DEL);
		addGetParam(link, "login", login);
		addGetParam(link, "pass", pass);
		addGetParam(link, "reg_id", regId);
		addGetParam(link, "link", mangaLink);
		String content = GlobalLinksUtils.getStringFromUri(link.toString());
		if (content != null && content.startsWith("OK")) {
			String[] spl = content.split("::");
			if (spl.length==2) {
				result = Long.valueOf(spl[1].trim());
			}
		} else
			throw new Exception(content);
		
		return result;
	}
	
	/**
	 * Returns null when signed out, when no response arrives or when status is not "ok"; otherwise
	 * the items, possibly empty. Callers page by advancing offset by the count received until a
	 * page is empty, and a non-null mangaLink narrows the query to that manga.
	 */
	public ArrayList<JSONObject> getMangas(long last, int offset, String mangaLink) throws UnsupportedEncodingException, JSONException {
		ArrayList<JSONObject> result = null;

		if (!isAuth()) return result;
			
		StringBuilder link = new StringBuilder(MANGAS_GET);
		addGetParam(link, "login", login);
		addGetParam(link, "pass", pass);
		addGetParam(link, "offset", String.valueOf(offset));
		addGetParam(link, "last", String.valueOf(last));
		if (mangaLink != null) {
			addGetParam(link, "manga_link", mangaLink);
		}

		String content = GlobalLinksUtils.getStringFromUri(link.toString());
		if (content == null) return result;
		
		JSONObject jobj = new JSONObject(content);
		if (jobj.getString("status").equals("ok")) {
			result = new ArrayList<JSONObject>(); 
			
			JSONArray jitems = jobj.getJSONArray("items");	
			for (int i = 0; i < jitems.length(); i++) {
				JSONObject jsonObj = (JSONObject)jitems.get(i);
				result.add(jsonObj);
			}
		}
		
		return result;
	}
	
	public interface OnSyncMangasProcessListener {
		void onInsertManga(String message, MangaItem manga);
		void onRemoveManga(MangaItem manga);
	}
	
	/**
	 * Returns the mangas that were added or updated locally, an empty list when signed out or sync
	 * is disabled, and null on any failure.
	 */
	public ArrayList<MangaItem> doSyncMangas(ArrayList<MangaItem> oldMangas, OnSyncMangasProcessListener listener) {
		
		ArrayList<MangaItem> result = new ArrayList<MangaItem>();

		if (!isAuth() || !PrefAllowMangasSync) return result;
		
		needMangasRefresh = false;
		int offset = 0;
		try {
			ArrayList<JSONObject> newMangas = getMangas(0, offset, null);
			while (newMangas != null && newMangas.size() > 0) {
				offset += newMangas.size();
								
				for (JSONObject mangaObj : newMangas) { 
					MangaItem newManga = new MangaItem(mangaObj, app);
					// Server and local mangas are matched only by MangaLink.
					MangaItem oldManga = (MangaItem)MangaItems.getMangaByLink(oldMangas, newManga.MangaLink);
					if (oldManga == null) { // нет такой манги, добавим в библиотеку и в базу
						prepareMangaItem(newManga, app);
						if (listener != null) {
							listener.onInsertManga("Add new manga to Library " + newManga.Title, newManga);
							if (mangaObj.has("readed")) {								
								JSONArray jreaded = mangaObj.getJSONArray("readed");
								app.DBAdapter.updateReadedChapters(jreaded);
							}
						}
						result.add(newManga);
					} else if (oldManga.dateLong < newManga.dateLong) {
						// нужно апдейтнуть
						oldManga.Title = newManga.Title;
						oldManga.Author = newManga.Author;
						oldManga.Description = newManga.Description;
						oldManga.Status = newManga.Status;
						oldManga.ImageLink = newManga.ImageLink;
						oldManga.Mature = newManga.Mature;
						oldManga.setGenreLine(newManga.getGenreLine());
						oldManga.setDateLong(newManga.dateLong);
						if (listener != null) {
							listener.onInsertManga("Update manga from Library " + oldManga.Title, oldManga);
						}
						result.add(oldManga);
					}
				}
				newMangas = getMangas(0, offset, null);
			}
						
			// Те, которых нет в облаке: залить в облако
			
			for (MangaItem mangaItem : oldMangas) {
				// Upload pass: only mangas whose parser exists, allows sync and whose dateLong is
				// 0 are sent.
				ParserClass parser = app.Parsers.getParserByLocalId(mangaItem.parserId);
				if (parser != null) {
					if (parser.canSync) {
						if (mangaItem.dateLong == 0) { // в облаке нет такой, добавим в облако
						
							// добавим
							JSONObject obj = mangaItem.toJson(app);
							long lookLast = addManga(obj);
							// addManga returns 0 for an "OK" reply without a number, so it is
							// tried once more; a second 0 abandons the whole sync with null.
							if (lookLast==0) {
								lookLast = addManga(obj);
								if (lookLast==0)
									return null;
							}
							// Storing the server number makes dateLong non-zero, so the next sync
							// will not upload this manga again.
							mangaItem.setDateLong(lookLast);
							if (listener != null) {
								listener.onInsertManga("Upload manga to Remote Library " + mangaItem.Title, mangaItem);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Pushes read-chapter items in one POST; reply handling matches addManga.
	 */
	public long arrayReaded(JSONArray items) throws Exception {
		long result = 0;
		if (!isAuth()) return result;

		StringBuilder postData = new StringBuilder();
		addPostParam(postData, "login", login);
		addPostParam(postData, "pass", pass);
		addPostParam(postData, "reg_id", regId);
		addPostParam(postData, "items", items.toString());

		String content = getUrlPostRequest(READED_ARR, postData);
		if (content != null && content.startsWith("OK")) {
			String[] spl = content.split("::");
			if (spl.length==2) {
				result = Long.valueOf(spl[1].trim());
			}
		} else
			throw new Exception(content);
		
		return result;
	}
	
	/**
	 * Pages of at most 100 items; null when signed out, when no response arrives or when status is
	 * not "ok".
	 */
	public JSONArray getReaded(int offset, long last) throws UnsupportedEncodingException, JSONException {
		JSONArray result = null;
			if (isAuth()) {
			
			StringBuilder link = new StringBuilder(READED_GET);
			addGetParam(link, "login", login);
			addGetParam(link, "pass", pass);
			addGetParam(link, "count", "100");
			addGetParam(link, "offset", String.valueOf(offset));
			addGetParam(link, "last", String.valueOf(last));

			String content = GlobalLinksUtils.getStringFromUri(link.toString());
			if (content == null) return result;
			
			JSONObject jobj = new JSONObject(content);
			if (jobj.getString("status").equals("ok")) {
				result = jobj.getJSONArray("items");
			}
		}
		return result;
	}
	
	/**
	 * With manga sync enabled, pulls all read data and pushes every unsynced chapter; otherwise
	 * pulls read data only for known mangas and pushes chapters only for mangas already on the
	 * server (dateLong above 0). Errors are printed and swallowed.
	 */
	public void doSyncReaded(ApplicationEx app) {
		if (!isAuth() || !PrefAllowReadedSync) return;
		
		try {
			if (PrefAllowMangasSync) {
				fullReadedSync(app);
			
				Cursor c = app.DBAdapter.getChaptersUnsync(0);
				try {
					if (c.moveToFirst()) {
						
						// One ChapterItem is refilled from each cursor row.
						ChapterItem chapter = new ChapterItem();
						JSONArray readed = new JSONArray();
						do {
							chapter.loadDb(c, false);
							MangaItem manga = app.globalData.getMangaById(chapter.mangaId);
							// In a do-while, continue jumps to the condition, so moveToNext still
							// runs; chapters whose manga is not loaded are skipped.
							if (manga == null) continue;
							
							JSONObject obj = chapter.toJson();
							obj = obj.put("manga_link", manga.MangaLink);
							
							readed.put(obj);
						} while (c.moveToNext());
						
						if (readed.length() > 0) {
							long lookLast = arrayReaded(readed);
							// Every pushed item gets the server's returned number as date_long
							// before the rows are written back.
							if (lookLast > 0) {
								for (int i = 0; i < readed.length(); i++) {
									readed.getJSONObject(i).put("date_long", lookLast);										
								}
								app.DBAdapter.updateReadedChapters(readed);
							}
						}
					}
					
				} finally {
					DBAdapter.closeCursor(c);
				}
				
			} else {
				partialSync(app);
				
				// Reused across all mangas, refilled from each row.
				ChapterItem chapter = new ChapterItem();
				for (MangaItem manga : app.globalData.mangas1) {
					if (manga.dateLong > 0) {

						Cursor c = app.DBAdapter.getChaptersUnsync(manga.id);
						try {
							if (c.moveToFirst()) {
								
								JSONArray readed = new JSONArray();
								do {
									chapter.loadDb(c, false);
									JSONObject obj = chapter.toJson();
									obj = obj.put("manga_link", manga.MangaLink);
									
									readed.put(obj);
								} while (c.moveToNext());
								
								if (readed.length() != 0) {
									// Update to cloud and set readed_date as lookLast and save to db
									long lookLast = arrayReaded(readed);
									if (lookLast > 0) {
										for (int i = 0; i < readed.length(); i++) {
											readed.getJSONObject(i).put("date_long", lookLast);										
										}										
										app.DBAdapter.updateReadedChapters(readed);
									}
								}
							}
						} finally {
							DBAdapter.closeCursor(c);
						}
					}
				}
				
			}
 			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pages through every server manga and applies its read items only when the "catalog" link
	 * matches a manga already in the local library.
	 */
	public void partialSync(ApplicationEx app) throws JSONException, UnsupportedEncodingException {
		int offset = 0;
		String mangaLink;		
		ArrayList<JSONObject> newMangas = getMangas(0, offset, null); // Partial sync update only
		while (newMangas != null && newMangas.size() > 0) {
			offset += newMangas.size();
			
			for (JSONObject mangaObj : newMangas) {
				mangaLink = mangaObj.getString("catalog");
				MangaItem manga = (MangaItem) app.globalData.getMangaByLink(mangaLink);
				if (manga != null) {
					JSONArray readed = MangaItem.getReadedItems(mangaObj);									
					if (readed != null && readed.length() > 0) {
						app.DBAdapter.updateReadedChapters(readed);
					}
				}
			}
			newMangas = getMangas(0, offset, null); // Partial sync update only
		}
	}

	/**
	 * Asks the server for a single manga and applies the read items of the first match.
	 */
	public void partialSyncManga(ApplicationEx app, MangaItem mangaItem) throws JSONException, UnsupportedEncodingException {
		ArrayList<JSONObject> newMangas = getMangas(0, 0, mangaItem.MangaLink);
		if (newMangas != null && newMangas.size() != 0) {
			JSONObject obj = newMangas.get(0);

			JSONArray readed = MangaItem.getReadedItems(obj);										
				if (readed != null && readed.length() > 0) {
					app.DBAdapter.updateReadedChapters(readed);
			}
		}
		
	}
	
	/**
	 * lookLast is the newest local read date; when it is non-zero the loop condition fails after
	 * one page, so only that page is fetched. At 0 it pages until empty: 250 server items arrive
	 * as 100, 100 and 50, then an empty page breaks.
	 */
	private void fullReadedSync(ApplicationEx app) throws Exception {
		
		long lookLast;
		lookLast = app.DBAdapter.getChaptersMaxReadedDate();
		JSONArray readed;
		int offset = 0;
		do {
			readed = getReaded(offset, lookLast);
			if (readed == null || readed.length() == 0) break;
			offset += readed.length();
			app.DBAdapter.updateReadedChapters(readed);
		} while (lookLast == 0);
	}

	public interface OnSyncProcessListener {
		void onStartSync();
		void onProgressSync(Object value);
		void onEndSync(boolean success, long dateLong);
	}
	
	/**
	 * Unregisters the device on the server, clears local sync data for a snapshot of the mangas,
	 * then clears credentials; onEndSync always reports success.
	 */
	public void makeSignOut(final OnSyncProcessListener listener) {
		new AsyncTaskEx<Void, Void, Void>() {

			// Field initializer runs when the task is constructed on the calling thread, so the
			// background works on a snapshot.
			ArrayList<MangaItem> mangaCopy = new ArrayList<MangaItem>(app.globalData.mangas1);
			
			@Override
			protected void onPreExecute() {
				if (listener!=null) 
					listener.onStartSync();
				Toast.makeText(app, R.string.toast_logout, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// Must run before clearAuth because it sends the current login and pass, which
				// clearAuth empties.
				doRegistrationDevice("", false);
				
				app.DBAdapter.clearSync(mangaCopy);
				
				clearAuth();
				return null;				
			}
			@Override
			protected void onPostExecute(Void result) {
				if (listener!=null) 
					listener.onEndSync(true, 0);
			}
		}.execute();		
	}
	
	/**
	 * Works on a copy of the manga so the caller's object is not changed from the background
	 * thread.
	 */
	public void makeSyncThisManga(final MangaItem manga, final OnSyncProcessListener listener) {
		
		if (!isAuth()) return;
		
		if (listener!=null) listener.onStartSync();

		MangaItem copy = new MangaItem();
		copy.assign(manga);
		new AsyncTaskEx<MangaItem, Object, Long>() {
			
			@Override
			protected void onProgressUpdate(Object... values) {
				if (listener!=null && values.length > 0) 
					listener.onProgressSync(values[0]);
			}
			
			@Override
			protected Long doInBackground(MangaItem... params) {
				try {
					long lookLast;

					// Проверить на сервере сначала
					// Если на сервере нет такой, то
					// Добавить такую манагу
					// Если уже есть на сервере мангa, то
					// Получить ее данные
					// И обновить то, что прочитано(с какой-то датой)
					
					ArrayList<JSONObject> newMangas = getMangas(0, 0, params[0].MangaLink);
					// Absent on the server: upload it and take the number from the reply; present:
					// adopt its date_long and apply its read items.
					if (newMangas == null || newMangas.size() == 0) {
						lookLast = addManga(params[0].toJson(app));
					} else {
						JSONObject obj = newMangas.get(0);
						lookLast = obj.getLong("date_long");
						
						JSONArray readed = MangaItem.getReadedItems(obj);										
						if (readed != null && readed.length() > 0) {
							app.DBAdapter.updateReadedChapters(readed);
							publishProgress(true);
						}
					}
										
					// A non-positive value ends the task with null, reported as onEndSync(false,
					// 0).
					if (lookLast <= 0) return null;
						
					publishProgress(params[0]);
					
					params[0].setDateLong(lookLast);
					// The manga is stored locally with the server number before its chapters are
					// read back.
					app.DBAdapter.insertManga(params[0]);
					
					// Загрузить все данные о прочитанном								
					Cursor c = app.DBAdapter.getAllChaptersCursor(params[0].id);

					try {
						if (c.moveToFirst()) {
							JSONArray readed = new JSONArray();
							ChapterItem chapter = new ChapterItem();
	
							do {
								chapter.loadDb(c, false);
								// Sends chapters marked read and any chapter never synced
								// (dateLong 0).
								if (chapter.isRead || chapter.dateLong == 0) {
									JSONObject obj = chapter.toJson();
									obj = obj.put("manga_link", params[0].MangaLink);
									
									readed.put(obj);
								}
							} while (c.moveToNext());
							
							if (readed.length() > 0) {
								
								long readedLast = arrayReaded(readed);
								if (readedLast > 0) {
									for (int i = 0; i < readed.length(); i++) {
										readed.getJSONObject(i).put("date_long", readedLast);										
									}
									app.DBAdapter.updateReadedChapters(readed);
								}
							}
						}

					} finally {
						DBAdapter.closeCursor(c);
					}
					return lookLast;
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Long result) {			
				if (listener!=null) 
					if (result==null) 
						listener.onEndSync(false, 0);
					else
						listener.onEndSync(true, result);
			}
		}.execute(copy);
	}

	/**
	 * The JSON is built on the calling thread, where put can throw JSONException; the worker
	 * pushes that one item and records the returned number on the chapter by hashId.
	 */
	public void makeReadedQuick(final ChapterItem chapter,
			final String mangaLink) {
		
		if (!isAuth() || !PrefAllowReadedSync) return;
		
		try {			
			new AsyncTaskEx<JSONObject, Void, Void>() {

				@Override
				protected Void doInBackground(JSONObject... params) {
					try {
						JSONArray readed = new JSONArray();
						for (JSONObject jsonObject : params) {
							readed.put(jsonObject);							
						}
						
						long lookLast = arrayReaded(readed);
						if (lookLast > 0) {
							app.DBAdapter.updateReadedChapter(chapter.hashId, lookLast);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute(chapter.toJson().put("manga_link", mangaLink));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A failed removal yields null and is reported as onEndSync(false, 0); success reports the
	 * reply number.
	 */
	public void makeRemoveMangaQuick(final String mangaLink, final OnSyncProcessListener listener) {
		
		if (!isAuth()) return;
			 
		if (listener!=null) listener.onStartSync();

		new AsyncTaskEx<Void, Void, Long>() {
			
			@Override
			protected Long doInBackground(Void... params) {
				try {
					return removeManga(mangaLink);									
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Long result) {			
				if (listener!=null) 
					if (result==null) 
						listener.onEndSync(false, 0);
					else
						listener.onEndSync(true, result);
			}
		}.execute();

	}
	
	/**
	 * The first parameter gets "?" and later ones "&", judged by any "?" already present:
	 * ".../signin" becomes ".../signin?login=a&pass=b". value must not be null, since
	 * URLEncoder.encode throws on null.
	 */
	public static void addGetParam(StringBuilder link, String name, String value) throws UnsupportedEncodingException {
		if (link.indexOf("?")>=0) link.append("&"); else link.append("?");
		link.append(URLEncoder.encode(name,"UTF-8")).
			append('=').
			append(URLEncoder.encode(value, "UTF-8")); 
	}

	/**
	 * Builds a form body: "&" before every pair except the first, giving "login=a&pass=b".
	 */
	public static void addPostParam(StringBuilder link, String name, String value) throws UnsupportedEncodingException {
		if (link.length()>0) link.append("&");
		link.append(URLEncoder.encode(name,"UTF-8")).
			append('=').
			append(URLEncoder.encode(value, "UTF-8")); 
	}

	/**
	 * Setting doOutput makes the request a POST; the body was URL-encoded already, so the writer's
	 * default charset does not alter it. Response lines are joined with '\n', and any exception is
	 * printed and gives null.
	 */
	public static String getUrlPostRequest(String url, StringBuilder params) {
		String result = null;
		try {
			URL pageUrl = new URL(url);
			URLConnection conn = pageUrl.openConnection();
			conn.setDoOutput(true);
			
			// Send the POST params
			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(params.toString());
			writer.flush();
			
			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
			    sb.append(line).append('\n');
			}
			writer.close();
			rd.close();
			
			result = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;					
	}

	/**
	 * Does nothing when no parser matches; otherwise sets Directory to the parser directory plus
	 * Uniq plus "/", then lets the parser fill in the rest.
	 */
	public static void prepareMangaItem(MangaItem manga, ApplicationEx app) {
		ParserClass parser = app.Parsers.getParserByLocalId(manga.parserId);
		if (parser != null) {
			manga.Directory = parser.directory + manga.Uniq + "/";
			parser.getMangaComplete(manga, null);						
		}
	}

}
