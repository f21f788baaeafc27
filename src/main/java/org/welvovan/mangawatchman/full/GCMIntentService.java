package org.welvovan.mangawatchman.full;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;

public class GCMIntentService extends GCMBaseIntentService {
	public static final String KEY_IS_READ = "is_read";
	public static final String KEY_DATE_LONG = "date_long";
	public static final String KEY_HASH = "hash";
	public static final String MES_ARRAY_READED = "array.users_readed";
	public static final String MES_ADD_MANGA = "add.users_mangas";
	public static final String MES_REMOVE_MANGA = "remove.users_mangas";
	/**
	 * GCM sender id.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCMBaseIntentService", "onError=" + errorId);
	}

	@Override
	protected void onMessage(final Context context, final Intent intent) {
		final String message = intent.getStringExtra("message");
		final ApplicationEx app = (ApplicationEx) context.getApplicationContext();
		if (message != null && app != null) {
			ApplicationEx.handler.post(new Runnable() {
				@Override
				public void run() {
					Log.i("GCMBaseIntentService", "onMessage=" + message);
					new AsyncTaskEx<Void, Void, Boolean>() {
						JSONArray items;
						private MangaItem manga;

						@Override
						protected Boolean doInBackground(Void... args) {
							try {
								if (message.equals(MES_ADD_MANGA)) {
									if (!MangaWatcherSync.PrefAllowMangasSync)
										return false;

									JSONObject obj = new JSONObject(intent.getStringExtra("object"));
									Log.i("GCMBaseIntentService", "onMessage=" + obj);
									try {
										if (app.DBAdapter.hasManga(obj.getString("catalog")))
											return false;
										manga = new MangaItem(obj, app);
										if (manga.parserId == 0l || manga.parserId == Long.MAX_VALUE)
											return false;
										MangaWatcherSync.prepareMangaItem(manga, app);

										app.DBAdapter.insertManga(manga);

									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}

								} else if (message.equals(MES_REMOVE_MANGA)) {
									JSONObject obj = new JSONObject(intent.getStringExtra("object"));

									Log.i("GCMBaseIntentService", "onMessage=" + obj);

									manga = (MangaItem) app.globalData.getMangaByLink(obj
											.getString("catalog"));
									if (manga == null)
										return false;
									if (MangaWatcherSync.PrefAllowMangasSync) {
										app.DBAdapter.removeManga(manga.id);
									} else {
										/* keep the manga, only reset its date */
										manga.setDateLong(0l);
										app.DBAdapter.insertManga(manga);
										manga = null;
									}

								} else if (message.equals(MES_ARRAY_READED)) {
									if (!MangaWatcherSync.PrefAllowReadedSync)
										return false;

									items = new JSONArray(intent.getStringExtra("object"));
									app.DBAdapter.updateReadedChapters(items);
								} else
									return false;

								return true;

							} catch (Exception e) {
								e.printStackTrace();
							}

							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {

							if (result != null && result) {
								if (message.equals(MES_ADD_MANGA)) {

									if (manga != null)
										app.globalData.setManga(manga, '\u0001');

								} else if (message.equals(MES_REMOVE_MANGA)) {
									if (manga != null)
										app.globalData.removeManga(manga);

								} else if (message.equals(MES_ARRAY_READED)) {

									if (items != null)
										try {
											for (int i = 0; i < items.length(); i++) {
												JSONObject json = items.getJSONObject(i);
												ChapterItem cur = app.globalData.getRecentChapterByHash(json
														.getString(KEY_HASH));
												if (cur != null) {
													cur.dateLong = GlobalTypeUtils.getLongDef(json.getString("date_long"),
															cur.dateLong);
													cur.isRead = GlobalTypeUtils.getBoolDef(json.getString(KEY_IS_READ),
															cur.isRead);
												}
											}

										} catch (JSONException e) {
											e.printStackTrace();
										}

									/* notify update all recent data list */
									app.globalData.recentDataSetObservable.notifyChanged();
									app.sendBroadcast(new Intent("DOWNLOAD_FINISH"));
								}

							}

						}
					}.execute();
				}
			});
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i("GCMBaseIntentService", "onRegistered=" + regId);
		ApplicationEx app = (ApplicationEx) context.getApplicationContext();
		assert app != null;
		app.mw7sync.regId = regId;
		app.mw7sync.doRegistrationDevice(android.os.Build.MODEL, true);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i("GCMBaseIntentService", "onUnregistered=" + regId);
		ApplicationEx app = (ApplicationEx) context.getApplicationContext();
		assert app != null;
		app.mw7sync.regId = "";
	}

}
