/*
 * Keeps the app's settings in memory and stores a few values of its own, using two preference
 * stores. initPreference reads the platform's default preferences into public static fields spread
 * across other classes. It then registers PreferenceChange so that any later edit to one of the
 * handled keys is copied into the same field. The named "app_prefs" store, reached through prefs
 * and the typed getters and setters, holds launch counters, the last seen version and the extra
 * manga directory list. ApplicationEx.AdditionalDirs is the shared directory list: it is filled by
 * parsing a stored string and saved back as its toString form.
 */
package org.welvovan.mangawatchman.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sonyericsson.zoom.ImageZoomView;

import org.welvovan.common.autoupdate.AutoUpdater;
import org.welvovan.mangawatchman.activity.HistoryLogActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.fragments.LibraryFragment;
import org.welvovan.mangawatchman.fragments.MangaInfoFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.service.NetworkMonitorService;
import org.welvovan.mangawatchman.service.UpdatingAlarmService;
import org.welvovan.mangawatchman.sys.NotificationHelper;

public class PrefsStoreHelper
{
	private static final String TAG = "PrefsStoreHelper";

	/**
	 * Handle to the named "app_prefs" store, opened once in the constructor; all the typed get/set
	 * helpers below use it, not the default preferences.
	 */
	private final SharedPreferences prefs;
	/**
	 * Application instance, used to open preference stores, to reach the launch counters and as
	 * the context passed to UpdatingAlarmService.
	 */
	final ApplicationEx app;
	private static final String APP_PREF_NAME = "app_prefs";

	// Public keys
	public static final String KEY_PREF_BRIGHTNESS = "prefBrightness";
	public static final String KEY_PREF_VERSION = "prefVersion";
	public static final String KEY_PREF_FEED_BACK = "prefFeedBack";
	public static final String KEY_PREF_CONATCT = "prefContact";
	public static final String KEY_PREF_ALLOW_DISQUS = "prefAllowDisqus";
	public static final String KEY_PREF_APP_DIRECTORY = "prefAppDirectory";
	public static final String KEY_PREF_STORE_DIRECTORIES = "prefStoreDirectories";
	public static final String KEY_PREF_ALLOW_READED_SYNC = "prefAllowReadedSync";
	public static final String KEY_PREF_ALLOW_MANGAS_SYNC = "prefAllowMangasSync";
	public static final String KEY_PREF_SYNC_SIGN_IN = "prefSyncSignIn";
	public static final String KEY_PREF_USE_NATURE_SORT = "prefUseNatureSort";
	public static final String KEY_PREF_TURN_OFF_HISTORY_CHANGE_LOG = "prefTurnOffHistoryChangeLog";
	public static final String KEY_PREF_LIBRARY_CLASSIC = "prefLibraryClassic";
	public static final String KEY_PREF_USE_CATEGORY_ALL_LIKE_UNSORT = "prefUseCategoryAllLikeUnsort";

	/**
	 * Keys for download and network settings, read from the default preferences and mirrored into
	 * ApplicationEx statics.
	 */
	public static final String KEY_PREF_USE_WIFI_ONLY = "prefUseOnlyWiFi";
	public static final String KEY_PREF_ALLOW_ROAMING = "prefAllowRoaming";
	public static final String KEY_PREF_DELETE_ADD_FROM_SD = "prefDeleteAddFromSD";
	public static final String KEY_PREF_DOWNLOAD_NEW = "prefDownloadNew";
	public static final String KEY_PREF_DELETE_AFTER_READ = "prefDeleteAfterRead";
	public static final String KEY_PREF_KEEP_DOWNLOADED = "prefKeepDownloadedChapterAfterRead";
	public static final String KEY_PREF_TAG = "prefTag";
	public static final String KEY_PREF_UPDATE_ON_STARTUP = "prefUpdateOnStartup";
	public static final String KEY_PREF_UPDATE_ONGOING = "prefUpdateOngoing";
	public static final String KEY_PREF_UPDATE_FREQUENCY = "prefUpdateFrequency";

	public static final String KEY_PREF_USING_NAVIGATIONS = "prefUsingNavigations";
	public static final String KEY_PREF_USING_LANGUAGES = "prefUsingLanguages";
	public static final String KEY_PREF_SHOW_ADULT_CONTENT = "prefShowAdultContent";
	public static final String KEY_PREF_ADULT_CONTENT_SECRET = "prefAdultContentSecret";
	public static final String KEY_PREF_ADULT_PASSWORD = "prefAdultPassword";
	public static final String KEY_PREF_USE_SOUND_NOTIFICATION = "prefUseSoundNotification";


	/**
	 * Keys for the reader screen, mostly mirrored into WatchActivity statics; the stored key
	 * string does not always match the constant name, so use the constant and never the literal.
	 */
	public static final String KEY_PREF_USE_ARROWS_BUTTONS = "prefUseArrowsButtons";
	public static final String KEY_PREF_USE_VOLUME_BUTTONS = "prefUseVolumeButtons";
	public static final String KEY_PREF_LANDSCAPE_ORIENT = "prefLandscapeOrientation";
	public static final String KEY_PREF_AUTO_ROTATE = "prefAutoRotate";
	public static final String KEY_PREF_USE_TAPPING = "prefInvisibleArrows";
	public static final String KEY_PREF_ZOOM_PAGE = "prefZoomPage";
	public static final String KEY_PREF_ZOOM_CTRLS = "prefZoomCtrls";
	public static final String KEY_PREF_SHOW_PAGE_NUMBER = "prefShowNumber";
	public static final String KEY_PREF_BACKGROUND_COLOR = "prefReadingBackgroundColor";
	public static final String KEY_PREF_LOCAK_SCREEN_MODE = "prefLockScreenMode";
	public static final String KEY_PREF_SHOW_STATUS_BAR = "prefShowStatusBar";
	public static final String KEY_PREF_USE_TRACKPAD = "prefUseTrackPad";
	public static final String KEY_PREF_USE_FLIPPING = "prefUseFlipping";
	public static final String KEY_PREF_READING_DIR = "prefReadingDirection";
	public static final String KEY_PREF_SHOW_BACK_BUTTONS = "prefShowBackButtons";
	public static final String KEY_PREF_SCALE_MODE = "prefScaleMode";
	public static final String KEY_PREF_READER_KIND = "prefReaderKind";
	public static final String KEY_PREF_ALLOW_ONEFINGER_ZOOM = "prefAllowOneFingerZoom";
	public static final String KEY_PREF_TOGGLE_TAP_MODE = "prefToggleTapMode";
	public static final String KEY_PREF_ALLOW_STAT_COUNT = "prefAllowStatCount";
	public static final String KEY_PREF_ALLOW_AUTO_PAUSE_DOWNLOADING = "PrefAllowAutoPauseDownloading";
	public static final String KEY_PREF_ALLOW_CHECK_NEW_VERSION = "prefAllowCheckNewVersion";


	/**
	 * Bookkeeping keys kept in the named "app_prefs" store rather than in the default preferences.
	 */
	public static final String KEY_PREF_APP_LAST_VERSION = "AppLastVersion";
	public static final String KEY_PREF_APP_LOAD_COUNT = "AppLoadCount";
	public static final String KEY_PREF_APP_LOAD_AFTER_UPDATE_COUNT = "AppLoadAfterUpdateCount";


	/**
	 * Value list that matches KEY_PREF_SCALE_MODE by name; this class stores the chosen string as
	 * is and never checks it against this array.
	 */
	public final static String[] SCALE_MODE_VAL = {"none", "fit_width", "fit_height", "fit_page"};
	public final static String[] KEEP_DOWNLOADED = {"none", "one", "three", "five", "ten"};


	/**
	 * Shared tag value that initPreference and the listener overwrite; until initPreference runs
	 * it holds this literal.
	 */
	public static String PrefSocialTag = "#mangawatcher";
	
	/**
	 * Fallbacks used only until initPreference has run, since each later read uses the current
	 * value as its default.
	 */
	public static String PrefUsingLanguages = "";
	public static boolean PrefShowAdultContent = true;
	
	/**
	 * Kept in a field so a strong reference lives as long as this helper, which matters because
	 * SharedPreferences does not keep listeners alive by itself.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener PreferenceChange = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		// Runs for every changed key in the default store; keys not listed in the chain below are
		// logged and otherwise ignored.
		public void onSharedPreferenceChanged(SharedPreferences pref, String key)
		{
			Log.i(TAG, "Preference Chenged! key=" + key);
			if (key.equals(KEY_PREF_USE_WIFI_ONLY))
			{
				// Each branch passes the current static as the default, so a key that was removed
				// leaves the in-memory value as it was instead of resetting it.
				ApplicationEx.PrefUseWiFiConnectionOnly = pref.getBoolean(key, ApplicationEx.PrefUseWiFiConnectionOnly);
			}
			else if (key.equals(KEY_PREF_ALLOW_ROAMING))
			{
				ApplicationEx.PrefAllowRoamingInternet = pref.getBoolean(key, ApplicationEx.PrefAllowRoamingInternet);
			}
			else if (key.equals(KEY_PREF_DOWNLOAD_NEW))
			{
				ApplicationEx.PrefDownloadNewChapter = pref.getBoolean(key, ApplicationEx.PrefDownloadNewChapter);
			}
			else if (key.equals(KEY_PREF_DELETE_AFTER_READ))
			{
				ApplicationEx.PrefDeleteAfterReadChapter = pref.getBoolean(key, ApplicationEx.PrefDeleteAfterReadChapter);
			}
			else if (key.equals(KEY_PREF_DELETE_ADD_FROM_SD))
			{
				ApplicationEx.PrefDeleteAddFromSD = pref.getBoolean(key, ApplicationEx.PrefDeleteAddFromSD);
			}
			else if (key.equals(KEY_PREF_KEEP_DOWNLOADED))
			{
				ApplicationEx.prefKeepDownloaded = pref.getString(key, ApplicationEx.prefKeepDownloaded);
			}
			else if (key.equals(KEY_PREF_TAG))
			{
				// Unlike most branches, the default here is a fixed literal, so removing the key
				// sets the tag back to "#mangawatcher" and not to its previous value.
				PrefSocialTag = pref.getString(key, "#mangawatcher");
			}
			else if (key.equals(KEY_PREF_TURN_OFF_HISTORY_CHANGE_LOG))
			{
				HistoryLogActivity.PrefTurnOffHistoryChangeLog = pref.getBoolean(key, HistoryLogActivity.PrefTurnOffHistoryChangeLog);
			}
			else if (key.equals(KEY_PREF_ALLOW_STAT_COUNT))
			{
				StatListening.PrefAllowStatCount = pref.getBoolean(key, StatListening.PrefAllowStatCount);
			}
			else if (key.equals(PrefsStoreHelper.KEY_PREF_LIBRARY_CLASSIC))
			{
				MangaShelveAdapter.PrefLibraryClassic = pref.getBoolean(key, MangaShelveAdapter.PrefLibraryClassic);
			}
			else if (key.equals(KEY_PREF_ALLOW_READED_SYNC))
			{
				MangaWatcherSync.PrefAllowReadedSync = pref.getBoolean(key, MangaWatcherSync.PrefAllowReadedSync);
			}
			else if (key.equals(KEY_PREF_ALLOW_MANGAS_SYNC))
			{
				MangaWatcherSync.PrefAllowMangasSync = pref.getBoolean(key, MangaWatcherSync.PrefAllowMangasSync);
			}
			else if (key.equals(KEY_PREF_ALLOW_DISQUS))
			{
				MangaInfoFragment.PrefAllowDisqus = pref.getBoolean(key, MangaInfoFragment.PrefAllowDisqus);
			}

			else if (key.equals(KEY_PREF_USE_TAPPING))
			{
				WatchActivity.PrefUseTapping = pref.getBoolean(key, WatchActivity.PrefUseTapping);
			}
			else if (key.equals(KEY_PREF_USE_FLIPPING))
			{
				WatchActivity.PrefUseFlipping = pref.getBoolean(key, WatchActivity.PrefUseFlipping);
			}
			else if (key.equals(KEY_PREF_USE_VOLUME_BUTTONS))
			{
				WatchActivity.PrefUseVolumeButtons = pref.getBoolean(key, WatchActivity.PrefUseVolumeButtons);
			}
			else if (key.equals(KEY_PREF_USE_TRACKPAD))
			{
				WatchActivity.PrefUseTrackPad = pref.getBoolean(key, WatchActivity.PrefUseTrackPad);
			}
			else if (key.equals(KEY_PREF_USE_ARROWS_BUTTONS))
			{
				WatchActivity.PrefUseArrowsButtons = pref.getBoolean(key, WatchActivity.PrefUseArrowsButtons);
			}
			else if (key.equals(KEY_PREF_SHOW_STATUS_BAR))
			{
				WatchActivity.PrefShowStatusBar = pref.getBoolean(key, WatchActivity.PrefShowStatusBar);
			}
			else if (key.equals(KEY_PREF_ALLOW_ONEFINGER_ZOOM))
			{
				ImageZoomView.PrefAllowOneFingerZoom = pref.getBoolean(key, ImageZoomView.PrefAllowOneFingerZoom);
			}
			else if (key.equals(KEY_PREF_TOGGLE_TAP_MODE))
			{
				WatchActivity.PrefToggleTapMode = pref.getBoolean(key, WatchActivity.PrefToggleTapMode);
			}
			else if (key.equals(KEY_PREF_AUTO_ROTATE))
			{
				WatchActivity.PrefAutoRotate = pref.getBoolean(key, WatchActivity.PrefAutoRotate);
			}
			else if (key.equals(KEY_PREF_LANDSCAPE_ORIENT))
			{
				WatchActivity.PrefLandscapeOrientation = pref.getBoolean(key, WatchActivity.PrefLandscapeOrientation);
			}
			else if (key.equals(KEY_PREF_ZOOM_CTRLS))
			{
				WatchActivity.PrefZoomCtrls = pref.getBoolean(key, WatchActivity.PrefZoomCtrls);
			}
			else if (key.equals(KEY_PREF_SHOW_PAGE_NUMBER))
			{
				WatchActivity.PrefShowPageNum = pref.getBoolean(key, WatchActivity.PrefShowPageNum);
			}
			else if (key.equals(KEY_PREF_SCALE_MODE))
			{
				WatchActivity.PrefScaleMode = pref.getString(key, WatchActivity.PrefScaleMode);
			}
			else if (key.equals(KEY_PREF_READER_KIND))
			{
				WatchActivity.PrefReaderKind = pref.getString(key, WatchActivity.PrefReaderKind);
			}
			else if (key.equals(KEY_PREF_BACKGROUND_COLOR))
			{
				WatchActivity.PrefBackgroundColor = pref.getString(key, WatchActivity.PrefBackgroundColor);
			}
			else if (key.equals(KEY_PREF_READING_DIR))
			{
				WatchActivity.PrefReadingDir = pref.getString(key, WatchActivity.PrefReadingDir);
			}
			else if (key.equals(KEY_PREF_LOCAK_SCREEN_MODE))
			{
				WatchActivity.PrefLockScreenMode = pref.getBoolean(key, WatchActivity.PrefLockScreenMode);
			}
			else if (key.equals(KEY_PREF_USE_SOUND_NOTIFICATION))
			{
				NotificationHelper.PrefUseSoundNotification = pref.getBoolean(key, NotificationHelper.PrefUseSoundNotification);
			}
			else if (key.equals(KEY_PREF_ALLOW_AUTO_PAUSE_DOWNLOADING))
			{
				NetworkMonitorService.PrefAllowAutoPauseDownloading = pref.getBoolean(key, NetworkMonitorService.PrefAllowAutoPauseDownloading);
			}
			
			else if (key.equals(KEY_PREF_UPDATE_ON_STARTUP))
			{
				// The static is assigned before refreshUpdateRepeating runs, so the refresh sees
				// the new value; swapping these two lines would make it use the old one.
				UpdatingAlarmService.PrefUpdateOnStartup = pref.getBoolean(key, UpdatingAlarmService.PrefUpdateOnStartup);
				UpdatingAlarmService.refreshUpdateRepeating(app, false);
			}
			else if (key.equals(KEY_PREF_UPDATE_ONGOING))
			{
				UpdatingAlarmService.PrefUpdateOngoing = pref.getBoolean(key, UpdatingAlarmService.PrefUpdateOngoing);
			}
			else if (key.equals(KEY_PREF_UPDATE_FREQUENCY))
			{
				UpdatingAlarmService.PrefUpdateFrequency = pref.getString(key, UpdatingAlarmService.PrefUpdateFrequency);
				// Same order rule as for the startup flag: the new frequency string must be stored
				// before the refresh is called.
				UpdatingAlarmService.refreshUpdateRepeating(app, false);
			}
			
			else if (key.equals(KEY_PREF_USING_LANGUAGES))
			{
				PrefUsingLanguages = pref.getString(key, PrefUsingLanguages);
			}
			else if (key.equals(KEY_PREF_SHOW_ADULT_CONTENT))
			{
				PrefShowAdultContent = pref.getBoolean(key, PrefShowAdultContent);
			}
			else if (key.equals(KEY_PREF_ALLOW_CHECK_NEW_VERSION))
			{
				AutoUpdater.PrefAllowCheckNewVersion = pref.getBoolean(key, AutoUpdater.PrefAllowCheckNewVersion);
			}
			else if (key.equals(KEY_PREF_USE_CATEGORY_ALL_LIKE_UNSORT))
			{
				LibraryFragment.PrefUseCategoryAllLikeUnsort = pref.getBoolean(key, LibraryFragment.PrefUseCategoryAllLikeUnsort);
			}
			else if (key.equals(KEY_PREF_USE_NATURE_SORT))
			{
				// Reads KEY_PREF_USE_NATURE_SORT by constant, which is the same string as key in
				// this branch.
				MangaItem.UseNatureSort = pref.getBoolean(KEY_PREF_USE_NATURE_SORT, MangaItem.UseNatureSort);
			}
		}
	};


	/**
	 * Opens only the named store; nothing is loaded into the statics until initPreference is
	 * called.
	 */
	public PrefsStoreHelper(ApplicationEx app1) {
		app = app1;
		this.prefs = app.getSharedPreferences(APP_PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads from the named "app_prefs" store, so values set through the settings screen's default
	 * preferences are not visible here.
	 */
	public String getPrefString(String name, String def) {
		return prefs.getString(name, def);
	}

	public void setPrefString(String name, String value) {
		SharedPreferences.Editor editorPrefs = prefs.edit();
		// A null value deletes the key, so a later getPrefString returns the caller's default, for
		// example getPrefString(name, "x") gives "x".
		if (value == null) {
			editorPrefs.remove(name);
		} else {
			editorPrefs.putString(name, value);
		}
		// commit writes synchronously and blocks the calling thread until the store is written;
		// its boolean result is not checked.
		editorPrefs.commit();
	}

	public boolean getPrefBool(String name, boolean def) {
		return prefs.getBoolean(name,  def);
	}

	/**
	 * Same write pattern as setPrefString, but null cannot occur for a primitive, so there is no
	 * removal branch.
	 */
	public void setPrefBool(String name, boolean value) {
		SharedPreferences.Editor editorPrefs = prefs.edit();
		editorPrefs.putBoolean(name, value);
		editorPrefs.commit();
	}

	public int getPrefInt(String name, int def) {
		return prefs.getInt(name, def);
	}

	public void setPrefInt(String name, int value) {
		SharedPreferences.Editor editorPrefs = prefs.edit();
		editorPrefs.putInt(name, value);
		editorPrefs.commit();
	}

	public long getPrefLong(String name, long def) {
		return prefs.getLong(name, def);
	}

	public void setPrefLong(String name, long value) {
		SharedPreferences.Editor editorPrefs = prefs.edit();
		editorPrefs.putLong(name, value);
		editorPrefs.commit();
	}

	/**
	 * Deletes the key whatever its type; a later getter for it returns the default passed in.
	 */
	public void removePref(String name) {
		SharedPreferences.Editor editorPrefs = prefs.edit();
		editorPrefs.remove(name);
		editorPrefs.commit();
	}

	/**
	 * A null argument leaves AdditionalDirs unchanged; any other value replaces its whole content.
	 */
	public void setMangaStoreDirectories(String s) {
		if(s != null) {
			Log.d(TAG, "setManga=" + s);
			// Clearing first makes the parsed list replace the current entries; without it every
			// load would append duplicates.
			ApplicationEx.AdditionalDirs.clear();
			// The value is a List.toString() form: "[dir1, dir2, ...]"
			String[] strings = s.replace("[", "").replace("]", "").split(", ");
			// Example: "[/sdcard/a, /sdcard/b]" loses its brackets, becoming "/sdcard/a,
			// /sdcard/b", and splits into two paths; "[]" becomes a single empty string, which the
			// check below drops, leaving the list empty.
			for (String ss : strings) {
				if (!ss.equals("")) {
					ApplicationEx.AdditionalDirs.add(ss);
				}
			}
		}
	}

	/**
	 * Writes the toString form that setMangaStoreDirectories parses, so the two methods must keep
	 * the same "[a, b]" format.
	 */
	public void saveMangaStoreDirectories() {
		// Opens the store by the same name as prefs, so the value lands where IncPrefAppLoadCount1
		// reads it back.
		SharedPreferences mySharedPreferences = app.getSharedPreferences(APP_PREF_NAME, Activity.MODE_PRIVATE);		
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(KEY_PREF_STORE_DIRECTORIES, ApplicationEx.AdditionalDirs.toString());
	    editor.commit();
	    Log.d(TAG, ApplicationEx.AdditionalDirs.toString());
	}

	/**
	 * Meant to run once at startup; calling it again would register the same listener again and
	 * increment the launch counter a second time.
	 */
	public void initPreference()
    {
		// Settings live in the default preferences, separate from the named store held in prefs.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
		// Registered before the reads below, so a change made while they run is also applied by
		// the listener.
		pref.registerOnSharedPreferenceChangeListener(PreferenceChange);
		// Runs first, which also loads AdditionalDirs from the named store before any setting is
		// read.
		IncPrefAppLoadCount1();
		
		// Each line keeps the field's current value when the key has never been stored, so the
		// field initialisers in the owning classes act as the defaults.
		ApplicationEx.PrefUseWiFiConnectionOnly = pref.getBoolean(KEY_PREF_USE_WIFI_ONLY, ApplicationEx.PrefUseWiFiConnectionOnly); 
		ApplicationEx.PrefDownloadNewChapter = pref.getBoolean(KEY_PREF_DOWNLOAD_NEW, ApplicationEx.PrefDownloadNewChapter); 
		ApplicationEx.PrefAllowRoamingInternet = pref.getBoolean(KEY_PREF_ALLOW_ROAMING, ApplicationEx.PrefAllowRoamingInternet);
		ApplicationEx.PrefDeleteAfterReadChapter = pref.getBoolean(KEY_PREF_DELETE_AFTER_READ, ApplicationEx.PrefDeleteAfterReadChapter);
		ApplicationEx.PrefDeleteAddFromSD = pref.getBoolean(KEY_PREF_DELETE_ADD_FROM_SD, ApplicationEx.PrefDeleteAddFromSD);
		ApplicationEx.prefKeepDownloaded = pref.getString(KEY_PREF_KEEP_DOWNLOADED, ApplicationEx.prefKeepDownloaded);

		// The default here is a different literal from the one the listener uses, so the tag an
		// unset key gets depends on which path reads it.
		PrefSocialTag = pref.getString(KEY_PREF_TAG, "#readerapp.example");
		StatListening.PrefAllowStatCount = pref.getBoolean(KEY_PREF_ALLOW_STAT_COUNT, StatListening.PrefAllowStatCount);

		MangaShelveAdapter.PrefLibraryClassic = pref.getBoolean(KEY_PREF_LIBRARY_CLASSIC, MangaShelveAdapter.PrefLibraryClassic);
		MangaWatcherSync.PrefAllowMangasSync = pref.getBoolean(KEY_PREF_ALLOW_MANGAS_SYNC, MangaWatcherSync.PrefAllowMangasSync);
		MangaWatcherSync.PrefAllowReadedSync = pref.getBoolean(KEY_PREF_ALLOW_READED_SYNC, MangaWatcherSync.PrefAllowReadedSync);
		MangaInfoFragment.PrefAllowDisqus = pref.getBoolean(KEY_PREF_ALLOW_DISQUS, MangaInfoFragment.PrefAllowDisqus);
		
		HistoryLogActivity.PrefTurnOffHistoryChangeLog = pref.getBoolean(KEY_PREF_TURN_OFF_HISTORY_CHANGE_LOG, HistoryLogActivity.PrefTurnOffHistoryChangeLog);

		WatchActivity.PrefUseTapping = pref.getBoolean(KEY_PREF_USE_TAPPING, WatchActivity.PrefUseTapping);
		WatchActivity.PrefUseFlipping = pref.getBoolean(KEY_PREF_USE_FLIPPING, WatchActivity.PrefUseFlipping);
		WatchActivity.PrefUseVolumeButtons = pref.getBoolean(KEY_PREF_USE_VOLUME_BUTTONS, WatchActivity.PrefUseVolumeButtons);
		WatchActivity.PrefUseTrackPad = pref.getBoolean(KEY_PREF_USE_TRACKPAD, WatchActivity.PrefUseTrackPad);
		WatchActivity.PrefUseArrowsButtons = pref.getBoolean(KEY_PREF_USE_ARROWS_BUTTONS, WatchActivity.PrefUseArrowsButtons);
		WatchActivity.PrefBackgroundColor = pref.getString(KEY_PREF_BACKGROUND_COLOR, WatchActivity.PrefBackgroundColor);
		WatchActivity.PrefReadingDir = pref.getString(KEY_PREF_READING_DIR, WatchActivity.PrefReadingDir);
		WatchActivity.PrefShowStatusBar = pref.getBoolean(KEY_PREF_SHOW_STATUS_BAR, WatchActivity.PrefShowStatusBar);
		ImageZoomView.PrefAllowOneFingerZoom = pref.getBoolean(KEY_PREF_ALLOW_ONEFINGER_ZOOM, ImageZoomView.PrefAllowOneFingerZoom);
		WatchActivity.PrefToggleTapMode = pref.getBoolean(KEY_PREF_TOGGLE_TAP_MODE, WatchActivity.PrefToggleTapMode);
		WatchActivity.PrefAutoRotate = pref.getBoolean(KEY_PREF_AUTO_ROTATE, WatchActivity.PrefAutoRotate);
		WatchActivity.PrefLandscapeOrientation = pref.getBoolean(KEY_PREF_LANDSCAPE_ORIENT, WatchActivity.PrefLandscapeOrientation);
		WatchActivity.PrefZoomCtrls = pref.getBoolean(KEY_PREF_ZOOM_CTRLS, WatchActivity.PrefZoomCtrls);
		WatchActivity.PrefShowPageNum = pref.getBoolean(KEY_PREF_SHOW_PAGE_NUMBER, WatchActivity.PrefShowPageNum);
		WatchActivity.PrefScaleMode = pref.getString(KEY_PREF_SCALE_MODE, WatchActivity.PrefScaleMode);
		WatchActivity.PrefReaderKind = pref.getString(KEY_PREF_READER_KIND, WatchActivity.PrefReaderKind);
		WatchActivity.PrefLockScreenMode = pref.getBoolean(KEY_PREF_LOCAK_SCREEN_MODE, WatchActivity.PrefLockScreenMode);
				
		WatchActivity.PrefBackgroundColor = pref.getString(KEY_PREF_BACKGROUND_COLOR, WatchActivity.PrefBackgroundColor);
		WatchActivity.PrefReadingDir = pref.getString(KEY_PREF_READING_DIR, WatchActivity.PrefReadingDir);
		NotificationHelper.PrefUseSoundNotification = pref.getBoolean(KEY_PREF_USE_SOUND_NOTIFICATION, NotificationHelper.PrefUseSoundNotification);
		NetworkMonitorService.PrefAllowAutoPauseDownloading = pref.getBoolean(KEY_PREF_ALLOW_AUTO_PAUSE_DOWNLOADING, NetworkMonitorService.PrefAllowAutoPauseDownloading);
		
		// These three fields are only assigned here; refreshUpdateRepeating is called only from
		// the listener, when one of these keys changes later.
		UpdatingAlarmService.PrefUpdateOnStartup = pref.getBoolean(KEY_PREF_UPDATE_ON_STARTUP, UpdatingAlarmService.PrefUpdateOnStartup);
		UpdatingAlarmService.PrefUpdateOngoing = pref.getBoolean(KEY_PREF_UPDATE_ONGOING, UpdatingAlarmService.PrefUpdateOngoing);
		UpdatingAlarmService.PrefUpdateFrequency = pref.getString(KEY_PREF_UPDATE_FREQUENCY, UpdatingAlarmService.PrefUpdateFrequency);
		
		// Reassigns this class's own statics, which replace the fallbacks declared at the top.
		PrefUsingLanguages = pref.getString(KEY_PREF_USING_LANGUAGES, PrefUsingLanguages);
		PrefShowAdultContent = pref.getBoolean(KEY_PREF_SHOW_ADULT_CONTENT, PrefShowAdultContent);
		AutoUpdater.PrefAllowCheckNewVersion = pref.getBoolean(KEY_PREF_ALLOW_CHECK_NEW_VERSION, AutoUpdater.PrefAllowCheckNewVersion);
		LibraryFragment.PrefUseCategoryAllLikeUnsort = pref.getBoolean(KEY_PREF_USE_CATEGORY_ALL_LIKE_UNSORT, LibraryFragment.PrefUseCategoryAllLikeUnsort);
		MangaItem.UseNatureSort = pref.getBoolean(KEY_PREF_USE_NATURE_SORT, MangaItem.UseNatureSort);
    }

	/**
	 * Counts launches in the named store and restores the saved directory list; all edits are
	 * written together by the single commit at the end.
	 */
	public void IncPrefAppLoadCount1() {
		SharedPreferences mySharedPreferences = app.getSharedPreferences(APP_PREF_NAME, Activity.MODE_PRIVATE);
		// Stored values win; the in-memory counters are used only when a key is absent.
		app.AppLoadCount = mySharedPreferences.getLong(KEY_PREF_APP_LOAD_COUNT, app.AppLoadCount);
		app.AppLoadAfterUpdateCount = mySharedPreferences.getLong(KEY_PREF_APP_LOAD_AFTER_UPDATE_COUNT, app.AppLoadAfterUpdateCount);
		// Falls back to an empty string when no version has been saved yet.
		String lastVersion = mySharedPreferences.getString(KEY_PREF_APP_LAST_VERSION, "");

		Log.i(TAG, "IncPrefAppLoadCount " + lastVersion);

		SharedPreferences.Editor editor = mySharedPreferences.edit();
		// The total launch count grows on every call, whatever the version.
		app.AppLoadCount++;
		editor.putLong(KEY_PREF_APP_LOAD_COUNT, app.AppLoadCount);
		// Example: stored "1.2" with VersionApp "1.2" and a count of 4 gives 5; with VersionApp
		// "1.3" the versions differ and the count goes back to 0.
		if (ApplicationEx.VersionApp.equals(lastVersion))
		{
			app.AppLoadAfterUpdateCount++;
		} else
		{
			app.AppLoadAfterUpdateCount = 0;
		}
		// The current version is saved so the next launch compares against it.
		editor.putString(KEY_PREF_APP_LAST_VERSION, ApplicationEx.VersionApp);
		editor.putLong(KEY_PREF_APP_LOAD_AFTER_UPDATE_COUNT, app.AppLoadAfterUpdateCount);
		// The fallback is the current list's toString, so with no stored key the list is parsed
		// from its own text and keeps the same entries after being cleared.
		setMangaStoreDirectories(mySharedPreferences.getString(KEY_PREF_STORE_DIRECTORIES, ApplicationEx.AdditionalDirs.toString()));
		// Commits the launch count, version and after-update count at once; the directory list is
		// only read here and not written back.
		editor.commit();
	}
}
