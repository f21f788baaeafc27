/*
 * Acts as the app-wide Application object: at process start it opens the database, builds the
 * helper, sync and parser objects, hands the parsers a platform adapter, loads library data and
 * schedules the update alarm. It also owns the storage paths under external storage, creating them
 * and emptying the cache and zip folders on each start when the media is writable. Settings
 * round-trip through backups: SavePreferenceInBackUp writes the in-memory static settings of many
 * classes, and LoadPreferenceXML writes them into the default SharedPreferences and reloads them
 * through prefStore. Image fetchers handed to activities are tracked weakly, so one cache entry
 * can be dropped from every live fetcher.
 */
package org.welvovan.mangawatchman.full;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;

import com.sonyericsson.zoom.ImageZoomView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.android.bitmap.ImageCache;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.android.bitmap.ImageWorker;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.IPlatformWrap;
import org.welvovan.common.autoupdate.AutoUpdater;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.HistoryLogActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.backup.BackUpCommandsWriter;
import org.welvovan.mangawatchman.cloud.FTHelper;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.fragments.LibraryFragment;
import org.welvovan.mangawatchman.fragments.MangaInfoFragment;
import org.welvovan.mangawatchman.helpers.AchievementHelper;
import org.welvovan.mangawatchman.helpers.GlobalDataHelper;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.helpers.StatListening;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.CategoryItems;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.DropboxParser2;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserItems;
import org.welvovan.mangawatchman.parser.ParserSDCard;
import org.welvovan.mangawatchman.parser.YandexDiskParser2;
import org.welvovan.mangawatchman.parser.content.ParserContentMyAnimeList;
import org.welvovan.mangawatchman.service.NetworkMonitorService;
import org.welvovan.mangawatchman.service.UpdatingAlarmService;
import org.welvovan.mangawatchman.sys.NotificationHelper;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Crash reports are set up through this annotation and sent as JSON once ACRA.init runs in
 * onCreate; the user is shown the crash_toast_text string.
 */
@ReportsCrashes(formKey= "",
        formUri = "http://bugreport.example/acra/report/empty",
        reportType = HttpSender.Type.JSON,
        resToastText = R.string.crash_toast_text
)
public class ApplicationEx extends Application
{
    private static final String TAG = "ApplicationEx";

    /**
     * These paths are static and built once, when the class loads, from the external storage root.
     * Each ends with a slash, so file names can be appended directly, as createNomediaFile does
     * with ".nomedia".
     */
    public static String SDCardDir = Environment.getExternalStorageDirectory().toString();
    public static String AppDir = SDCardDir + "/MangaWatcher/";
    public static String CacheDir = AppDir + "Cache/";
    public static String CoversDir = AppDir + "Covers/";
    public static String CharsDir = AppDir + "Characters/";
    public static String SyncDir = AppDir + "Sync/";
    public static String BackupDir = AppDir + "Backup/";

    /**
     * Unlike the folders above, ZipDir is not created through createDirIfNotExist in initProg; it
     * is made by the mkdirs call in clearZip.
     */
    public static String ZipDir = AppDir + "Zip/";

    /**
     * Extra storage folders, shared statically. initProg puts a .nomedia file in each, and
     * SavePreferenceInBackUp writes the whole list through ArrayList.toString, giving text of the
     * form "[a, b]".
     */
    public static ArrayList<String> AdditionalDirs = new ArrayList<String>();

	/**
	 * Opened in onCreate before any helper is built and closed in onTerminate.
	 */
	public DBAdapter		DBAdapter;
    public boolean          FirstDbLoaded = false;

	public static final String APP_PREF_NAME="APP_PREF";
    public static final String KEY_PREF_CATEGORY_INDEX="CategoryIndex";

    /**
     * Global settings held in static fields. SavePreferenceInBackUp reads these in-memory values,
     * not SharedPreferences, so a backup captures whatever was last loaded into them.
     */
    public static boolean 	PrefUseWiFiConnectionOnly=false;
    public static boolean   PrefDownloadNewChapter=false;
    public static boolean   PrefDeleteAfterReadChapter=false;
    public static boolean   PrefDeleteAddFromSD=false;
    /**
     * Besides going into the editor, this field is also assigned directly by LoadPreferenceXML
     * while a backup is restored.
     */
    public static String   	prefKeepDownloaded="none";
    /**
     * Passed to AppUtils.getConnectionStatus by getCanDownload.
     */
    public static boolean   PrefAllowRoamingInternet=true;
	
	public ParserItems Parsers;
	public ParserContentMyAnimeList ParserContent = new ParserContentMyAnimeList();

    public CategoryItem homeCategory = new CategoryItem(Long.valueOf(0L), "");
    public CategoryItems Categories = new CategoryItems();

    public PrefsStoreHelper prefStore;
    public GlobalDataHelper globalData;

    public StatListening    statListening;
    public AchievementHelper achievementHelper;
    public AutoUpdater autoUpdater;

    public long AppLoadCount=0;
    public long AppLoadAfterUpdateCount=0;

    public static String VersionApp = "";

    public MangaWatcherSync mw7sync;
    
    /**
     * Built as a field initializer, so it exists when the object is constructed, ahead of
     * onCreate.
     */
    public FTHelper ftHelper=new FTHelper(this);

    public ParserSDCard sdcardParser;
    public DropboxParser2 dropboxParser;
    public YandexDiskParser2 yandexDiskParser;

    /**
     * Weak references, so the list does not keep a fetcher alive after the activity that asked for
     * it lets go. checkFetchers removes the cleared entries.
     */
    private  ArrayList<WeakReference<ImageFetcher>> fetchers = new ArrayList<WeakReference<ImageFetcher>>();

    /**
     * A Handler made with the no-argument constructor binds to the looper of the thread that
     * creates it, here the thread that first loads this class.
     */
    public final static Handler handler = new Handler();

    @Override
    public void onCreate()
    {
    	// ACRA is started before any other setup so that a crash later in onCreate can still be
    	// reported.
    	super.onCreate();
        //initialize ACRA
        ACRA.init(this);

    	Log.i(TAG,"###App create###");

    	// The database is opened before the helpers that take this Application are constructed.
    	DBAdapter=new DBAdapter(this); 
        DBAdapter.open();
        prefStore = new PrefsStoreHelper(this);

        globalData = new GlobalDataHelper(this);
        statListening = new StatListening(this);
        achievementHelper = new AchievementHelper(this);

        mw7sync = new MangaWatcherSync(this);

        VersionApp = AppUtils.getVersionApp(this);

    	// Each static platformWrap hook is assigned after ParserItems is constructed but before
    	// Parsers.init(), initAppProc and globalData.loadItems run. platformWrap is an instance
    	// field initialized at construction, so it is never null at this point.
    	Parsers=new ParserItems(this);
    	ParserClass.AppDirectory=AppDir;
        ParserClass.platformWrap = platformWrap;
        MangaItem.platformWrap = platformWrap;
        ChapterItem.platformWrap = platformWrap;

    	Parsers.init();
    	// Defaults and stored settings are loaded, and the folders prepared, before the device is
    	// registered and library data is loaded.
    	initAppProc();
     
        mw7sync.registerDevice(this);

        //Loading Categories, Manga, and Chapters data
        globalData.loadItems();

        //refresh service
        UpdatingAlarmService.refreshUpdateRepeating(this, true);

        autoUpdater = new AutoUpdater(this);

        // AppLoadCount is only logged here; nothing in this class changes it.
        Log.i(TAG, "###Application MW### AppLoadCount=" + String.valueOf(AppLoadCount));
    }

    /**
     * Order matters: setDefaultValues must fill in XML defaults before prefStore.initPreference
     * reads the settings, and initProg runs after that.
     */
    void initAppProc()
    {
    	Log.i(TAG,"Init App proc");
        //initialize default preferences
        PreferenceManager.setDefaultValues(this, R.xml.preference, false);
        prefStore.initPreference();

        initProg();
    }

    @Override
    public void onTerminate()
    {
		super.onTerminate();
        Log.i(TAG,"Terminate");
		// Closes the database opened in onCreate.
		DBAdapter.close();
    }

    /**
     * Builds a new fetcher each call: thumbnails use the image_thumbnail_size dimension, disk
     * caching goes to CoversDir, and the memory cache gets 40 percent of app memory. The cache is
     * tied to the activity's fragment manager. Dead entries are pruned first, then the new fetcher
     * is tracked weakly so removeFromCache can reach it.
     */
    public ImageFetcher getImageFetcher1(FragmentActivity context)
    {
        checkFetchers();

        int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, CoversDir);
        cacheParams.setMemCacheSizePercent(this, 0.4f); // Set memory cache to 40% of app memory
        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        ImageFetcher mImageFetcher = new ImageFetcher(this, ImageWorker.onImageViewWrapper, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.transparent);
        mImageFetcher.addImageCache(context.getSupportFragmentManager(), cacheParams);

        fetchers.add(new WeakReference<ImageFetcher>(mImageFetcher));
        return  mImageFetcher;
    }

    /**
     * Removes one entry from every fetcher that is still alive, so a changed image is not served
     * stale from any screen's cache. Collected fetchers are skipped.
     */
    public void removeFromCache(String data)
    {
        checkFetchers();

        for (WeakReference<ImageFetcher> f:fetchers)
        {
            if (f!=null && f.get()!=null)
                f.get().removeFromCache(data);
        }
    }

    /**
     * Walks from the end so that remove(i) shifts only entries already visited; a forward loop
     * would skip the element after each one removed.
     */
    void checkFetchers()
    {
        //Clear collected Null
        for(int i=fetchers.size()-1;i>=0;i--)
        {
            WeakReference<ImageFetcher> f = fetchers.get(i);
            if (f==null || f.get()==null) fetchers.remove(i);
        }
    }

    /**
     * Writes one element of the form <key>value</key> with an empty namespace; the boolean
     * overload stores the value as "true" or "false".
     */
    void savePref(XmlSerializer serializer,String key,String value) throws IllegalArgumentException, IllegalStateException, IOException
    {
        serializer.startTag("", key);
        serializer.text(value);
        serializer.endTag("", key);
    }
    void savePref(XmlSerializer serializer,String key,boolean value) throws IllegalArgumentException, IllegalStateException, IOException
    {
        savePref(serializer,key,String.valueOf(value));
    }

    /**
     * Maps true to "1" and false to "0".
     */
    String boolToStr(boolean b)
    {
        return b ? "1":"0";
    }

    /**
     * Each element name written here matches one that LoadPreferenceXML recognizes, so every
     * setting saved can be restored. Values come from static fields across many classes, so they
     * must already be loaded, which initPreference does at startup.
     */
    public void SavePreferenceInBackUp(BackUpCommandsWriter xmlWriter) throws IOException
    {
        xmlWriter.writeValue("prefUseOnlyWiFi", PrefUseWiFiConnectionOnly);
        xmlWriter.writeValue("prefTurnOffHistoryChangeLog", HistoryLogActivity.PrefTurnOffHistoryChangeLog);
        xmlWriter.writeValue("prefDownloadNew", PrefDownloadNewChapter);
        xmlWriter.writeValue("prefDeleteAfterRead", PrefDeleteAfterReadChapter);
        xmlWriter.writeValue("prefDeleteAddFromSD", PrefDeleteAddFromSD);
        xmlWriter.writeValue("prefKeepDownloadedChapterAfterRead", prefKeepDownloaded);

        xmlWriter.writeValue("prefTag", prefStore.PrefSocialTag);

        xmlWriter.writeValue("prefAllowReadedSync", MangaWatcherSync.PrefAllowReadedSync);
        xmlWriter.writeValue("prefAllowMangasSync", MangaWatcherSync.PrefAllowMangasSync);
        xmlWriter.writeValue("prefAllowStatCount", StatListening.PrefAllowStatCount);

        xmlWriter.writeValue("prefLibraryClassic", MangaShelveAdapter.PrefLibraryClassic);

        xmlWriter.writeValue("prefAllowDisqus", MangaInfoFragment.PrefAllowDisqus);

        //Read manga
        xmlWriter.writeValue("prefInvisibleArrows", WatchActivity.PrefUseTapping);
        xmlWriter.writeValue("prefUseFlipping", WatchActivity.PrefUseFlipping);
        xmlWriter.writeValue("prefUseVolumeButtons", WatchActivity.PrefUseVolumeButtons);
        xmlWriter.writeValue("prefUseTrackPad", WatchActivity.PrefUseTrackPad);
        xmlWriter.writeValue("prefUseArrowsButtons", WatchActivity.PrefUseArrowsButtons);
        xmlWriter.writeValue("prefShowStatusBar", WatchActivity.PrefShowStatusBar);
        xmlWriter.writeValue("prefAllowOneFingerZoom", ImageZoomView.PrefAllowOneFingerZoom);

        xmlWriter.writeValue("prefToggleTapMode", WatchActivity.PrefToggleTapMode);
        xmlWriter.writeValue("prefAutoRotate", WatchActivity.PrefAutoRotate);
        xmlWriter.writeValue("prefLandscapeOrientation", WatchActivity.PrefLandscapeOrientation);
        xmlWriter.writeValue("prefZoomCtrls", WatchActivity.PrefZoomCtrls);
        xmlWriter.writeValue("prefShowNumber", WatchActivity.PrefShowPageNum);
        xmlWriter.writeValue("prefScaleMode", WatchActivity.PrefScaleMode);
        xmlWriter.writeValue("prefReaderKind", WatchActivity.PrefReaderKind);
        xmlWriter.writeValue("prefReadingBackgroundColor", WatchActivity.PrefBackgroundColor);
        xmlWriter.writeValue("prefReadingDirection", WatchActivity.PrefReadingDir);
        xmlWriter.writeValue("prefLockScreenMode", WatchActivity.PrefLockScreenMode);

        xmlWriter.writeValue("prefUseSoundNotification", NotificationHelper.PrefUseSoundNotification);
        xmlWriter.writeValue("PrefAllowAutoPauseDownloading", NetworkMonitorService.PrefAllowAutoPauseDownloading);

        xmlWriter.writeValue("prefUpdateOnStartup", UpdatingAlarmService.PrefUpdateOnStartup);
        xmlWriter.writeValue("prefUpdateOngoing", UpdatingAlarmService.PrefUpdateOngoing);
        xmlWriter.writeValue("prefUpdateFrequency", UpdatingAlarmService.PrefUpdateFrequency);

        // The store folders go out as the list's toString text, not one element per folder.
        xmlWriter.writeValue("prefStoreDirectories", AdditionalDirs.toString());

        xmlWriter.writeValue("prefUsingLanguages", PrefsStoreHelper.PrefUsingLanguages);
        xmlWriter.writeValue("prefShowAdultContent", PrefsStoreHelper.PrefShowAdultContent);

        xmlWriter.writeValue("prefAllowCheckNewVersion", AutoUpdater.PrefAllowCheckNewVersion);

        xmlWriter.writeValue("prefUseCategoryAllLikeUnsort", LibraryFragment.PrefUseCategoryAllLikeUnsort);

        xmlWriter.writeValue("prefUseNatureSort", MangaItem.UseNatureSort);
    }

    /**
     * Returns the text of the element's first child, or an empty string when the element has no
     * child or the child's value is null, so callers never see null.
     */
    String loadPrefString(Node item)
    {
        String res;
        if (item.getFirstChild()!=null)
            res = item.getFirstChild().getNodeValue();
        else
            res="";

        if (res==null) res="";

        return res;
    }
    /**
     * True only when the first child's text parses as "true", case ignored. A missing child or any
     * other text, such as "1", gives false.
     */
    boolean loadPrefBoolean(Node item)
    {
        return item.getFirstChild()!=null && Boolean.parseBoolean(item.getFirstChild().getNodeValue());
    }

    /**
     * Restores settings from a backup element. Each child is matched by name and copied into the
     * default SharedPreferences. Unknown names, including whitespace text nodes, are skipped.
     * After the single commit, initPreference reloads the static fields from the stored values.
     */
    public void LoadPreferenceXML(Node pref_item)
    {
        NodeList items = pref_item.getChildNodes();

        // Writes are batched in one editor and committed once after the loop, so a restore lands
        // together rather than key by key.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();

        for(int i=0;i<items.getLength();i++)
        {
            Node item = items.item(i);
            String key = item.getNodeName();

            if (key.equals("prefUseOnlyWiFi"))
                editor.putBoolean("prefUseOnlyWiFi",loadPrefBoolean(item));
            else if (key.equals("prefDownloadNew"))
                editor.putBoolean("prefDownloadNew",loadPrefBoolean(item));
            else if (key.equals("prefDeleteAfterRead"))
                editor.putBoolean("prefDeleteAfterRead",loadPrefBoolean(item));
            else if (key.equals("prefDeleteAddFromSD"))
                editor.putBoolean("prefDeleteAddFromSD",loadPrefBoolean(item));
            else if (key.equals("prefKeepDownloadedChapterAfterRead"))
                editor.putString("prefKeepDownloadedChapterAfterRead",prefKeepDownloaded = loadPrefString(item));
            else if (key.equals("prefTag"))
                editor.putString("prefTag",loadPrefString(item));
            else if (key.equals("prefAllowStatCount"))
                editor.putBoolean("prefAllowStatCount",loadPrefBoolean(item));
            else if (key.equals("prefLibraryClassic"))
                editor.putBoolean("prefLibraryClassic",loadPrefBoolean(item));
            else if (key.equals("prefInvisibleArrows"))
                editor.putBoolean("prefInvisibleArrows",loadPrefBoolean(item));
            else if (key.equals("prefUseFlipping"))
                editor.putBoolean("prefUseFlipping",loadPrefBoolean(item));
            else if (key.equals("prefUseVolumeButtons"))
                editor.putBoolean("prefUseVolumeButtons",loadPrefBoolean(item));
            else if (key.equals("prefUseTrackPad"))
                editor.putBoolean("prefUseTrackPad",loadPrefBoolean(item));
            else if (key.equals("prefUseArrowsButtons"))
                editor.putBoolean("prefUseArrowsButtons",loadPrefBoolean(item));
            else if (key.equals("prefToggleTapMode"))
                editor.putBoolean("prefToggleTapMode",loadPrefBoolean(item));
            else if (key.equals("prefAutoRotate"))
                editor.putBoolean("prefAutoRotate",loadPrefBoolean(item));
            else if (key.equals("prefLandscapeOrientation"))
                editor.putBoolean("prefLandscapeOrientation",loadPrefBoolean(item));
            else if (key.equals("prefZoomCtrls"))
                editor.putBoolean("prefZoomCtrls",loadPrefBoolean(item));
            else if (key.equals("prefShowNumber"))
                editor.putBoolean("prefShowNumber",loadPrefBoolean(item));
            else if (key.equals("prefScaleMode"))
                editor.putString("prefScaleMode",loadPrefString(item));
            else if (key.equals("prefReaderKind"))
                editor.putString("prefReaderKind",loadPrefString(item));
            else if (key.equals("prefLockScreenMode"))
                editor.putBoolean("prefLockScreenMode", loadPrefBoolean(item));
            else if (key.equals("prefUseSoundNotification"))
                editor.putBoolean("prefUseSoundNotification", loadPrefBoolean(item));
            else if (key.equals("PrefAllowAutoPauseDownloading"))
                editor.putBoolean("PrefAllowAutoPauseDownloading", loadPrefBoolean(item));
            else if (key.equals("prefUpdateOngoing"))
                editor.putBoolean("prefUpdateOngoing", loadPrefBoolean(item));
            else if (key.equals("prefUpdateFrequency"))
                editor.putString("prefUpdateFrequency", loadPrefString(item));
            else if (key.equals("prefStoreDirectories"))
            {
                // Store folders skip the editor and are set and saved through prefStore right
                // away, before the commit below.
                prefStore.setMangaStoreDirectories(loadPrefString(item));
                prefStore.saveMangaStoreDirectories();
            }
            else if (key.equals("prefUsingLanguages")) editor.putString("prefUsingLanguages",loadPrefString(item));
            else if (key.equals("prefTurnOffHistoryChangeLog"))
                editor.putBoolean("prefTurnOffHistoryChangeLog", loadPrefBoolean(item));
            else if (key.equals("prefAllowReadedSync"))
                editor.putBoolean("prefAllowReadedSync", loadPrefBoolean(item));
            else if (key.equals("prefAllowMangasSync"))
                editor.putBoolean("prefAllowMangasSync", loadPrefBoolean(item));
            else if (key.equals("prefAllowOneFingerZoom"))
                editor.putBoolean("prefAllowOneFingerZoom", loadPrefBoolean(item));
            else if (key.equals("prefReadingBackgroundColor"))
                editor.putString("prefReadingBackgroundColor", loadPrefString(item));
            else if (key.equals("prefReadingDirection"))
                editor.putString("prefReadingDirection", loadPrefString(item));
            else if (key.equals("prefUpdateOnStartup"))
                editor.putBoolean("prefUpdateOnStartup", loadPrefBoolean(item));
            else if (key.equals("prefShowAdultContent"))
                editor.putBoolean("prefShowAdultContent", loadPrefBoolean(item));
            else if (key.equals("prefAllowCheckNewVersion"))
                editor.putBoolean("prefAllowCheckNewVersion", loadPrefBoolean(item));
            else if (key.equals("prefUseCategoryAllLikeUnsort"))
                editor.putBoolean("prefUseCategoryAllLikeUnsort", loadPrefBoolean(item));
            else if (key.equals("prefAllowDisqus"))
                editor.putBoolean("prefAllowDisqus", loadPrefBoolean(item));
            else if (key.equals("prefShowStatusBar"))
                editor.putBoolean("prefShowStatusBar", loadPrefBoolean(item));
            else if (key.equals("prefUseNatureSort"))
                editor.putBoolean("prefUseNatureSort", loadPrefBoolean(item));
        }

        // commit is synchronous, so the values are on disk before initPreference reads them back.
        editor.commit();

        //Reload preference
        prefStore.initPreference();
    }
    
    /**
     * Kept in the private APP_PREF file, apart from the default preferences, so LoadPreferenceXML
     * and SavePreferenceInBackUp never touch it. Returns -1 until a value has been saved.
     */
    public int getCategoryIndex()
    {
          SharedPreferences mySharedPreferences = getSharedPreferences(APP_PREF_NAME, ApplicationEx.MODE_PRIVATE);
          return mySharedPreferences.getInt(KEY_PREF_CATEGORY_INDEX, -1);
    }
     
    /**
     * commit writes the value synchronously before returning.
     */
    public void setCategoryIndex(int value)
    {
          SharedPreferences mySharedPreferences = getSharedPreferences(APP_PREF_NAME, ApplicationEx.MODE_PRIVATE);
          SharedPreferences.Editor editor = mySharedPreferences.edit();
          editor.putInt(KEY_PREF_CATEGORY_INDEX, value);
          editor.commit();
    }

    /**
     * Empties the folder by deleting it and then recreating it. Because mkdirs also builds missing
     * parents, it works even when AppDir is gone.
     */
    public static void clearCache()
    {
        GlobalFilesUtils.deleteDirectory(new File(CacheDir));
        File f = new File(CacheDir);
        f.mkdirs();
    }

    /**
     * Same delete-and-recreate step as clearCache, applied to ZipDir.
     */
    public static void clearZip()
    {
        GlobalFilesUtils.deleteDirectory(new File(ZipDir));
        File f = new File(ZipDir);
        f.mkdirs();
    }
    			
    /**
     * Prepares the storage folders only when external storage is mounted for reading and writing.
     * In that case it creates them, adds .nomedia markers and empties the cache and zip folders on
     * every start.
     */
    private void initProg()
    {
    	Log.i(TAG,"-start-init");
        boolean mExternalStorageWriteable,mExternalStorageReadable;
        String state = Environment.getExternalStorageState();
            
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
        	mExternalStorageReadable = mExternalStorageWriteable = true;
        } 
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // We can only read the media
        	mExternalStorageReadable = true;
        	mExternalStorageWriteable = false;
        } 
        else 
        {  
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
        	mExternalStorageReadable = mExternalStorageWriteable = false;
        }

        // Trace: mounted gives readable and writable, so (0|0) is 0 and err is 0. Read-only gives
        // (0|1), which is 1, so err is 1. Any other state gives (1|1), so err is 1. Only a
        // writable mount lets setup run.
        int err = ((((mExternalStorageReadable ? 0 : 1) | 
                    (mExternalStorageWriteable? 0 : 1)) == 0) ? 0: 1);

        if (err==0)
        {
        	Log.i(TAG,"-init-dir-");
        	
        	GlobalFilesUtils.createDirIfNotExist(AppDir);
        	GlobalFilesUtils.createDirIfNotExist(CacheDir);
        	GlobalFilesUtils.createDirIfNotExist(CharsDir);
            GlobalFilesUtils.createDirIfNotExist(BackupDir);
            GlobalFilesUtils.createDirIfNotExist(SyncDir);

            // A .nomedia file in a folder keeps Android's media scanner from indexing its images
            // into the gallery.
            createNomediaFile(AppDir);

            //Create .nomedia files in additional directories
            for(String dir:AdditionalDirs)
            {
                // addPathSlash is applied because createNomediaFile appends ".nomedia" straight to
                // the path; without a trailing slash the file would be made beside the folder
                // rather than inside it.
                createNomediaFile(GlobalLinksUtils.addPathSlash(dir));
            }

        	clearCache();
            clearZip();
        }
    }

    /**
     * The dir argument must end with a path separator. An existing file is left alone, and a
     * failure to create it is only logged, so startup continues.
     */
    void createNomediaFile(String dir)
    {
        File nomediaFile = new File(dir + ".nomedia");
        if (!nomediaFile.exists())
        {
            Log.d(TAG, "CREATE NOMEDIA FILE --> " + dir+".nomedia");
            try
            {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Allows downloads when the connection status is 3 or 0, and also when it is 2 unless the
     * Wi-Fi-only setting is on. For example, status 2 with PrefUseWiFiConnectionOnly true returns
     * false.
     */
    static public boolean getCanDownload(Context context)
    {
        int stat = AppUtils.getConnectionStatus(context, PrefAllowRoamingInternet);
        // status codes as returned by AppUtils.getConnectionStatus
        return stat == 3 || stat == 0 ||
                (!PrefUseWiFiConnectionOnly && stat == 2);
    }

    /**
     * A per-manga setting overrides the global one, and the global value is also the fallback when
     * the manga lacks the parameter. With a null manga the global value is returned.
     */
    static public boolean getPrefDeleteAfterReadChapter(MangaItem manga)
    {
        return manga==null ? PrefDeleteAfterReadChapter : manga.params.getParam("pref_del_readed", PrefDeleteAfterReadChapter);
    }

    /**
     * Same per-manga override with global fallback as getPrefDeleteAfterReadChapter, using the
     * "pref_download_new" parameter.
     */
    static public boolean getPrefDownloadNewChapter(MangaItem manga)
    {
        return manga==null ? PrefDownloadNewChapter : manga.params.getParam("pref_download_new", PrefDownloadNewChapter);
    }

    /**
     * Adapter that gives the parser and item classes Android services (assets, HTML, logging, URL
     * coding, JSON) through IPlatformWrap; onCreate assigns it to their static platformWrap
     * fields.
     */
    public IPlatformWrap platformWrap = new IPlatformWrap()
    {
        @Override
        public InputStream getInputStream(String catalog)
        {
            // Returns null when the asset cannot be opened, so callers must check the stream; the
            // caller owns it and must close it.
            InputStream src = null;

            AssetManager assetManager = getAssets();
            //open the asset with the given name
            try
            {
                src = assetManager.open(catalog);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return src;
        }

        @Override
        public String getFromHtml(String value)
        {
            // Html.fromHtml parses the markup and toString keeps only the text, so tags are
            // dropped and entities decoded.
            return Html.fromHtml(value).toString();
        }

        @Override
        public void log(int lvl, String tag, String msg)
        {
            // The level argument is ignored; every message is logged at debug level.
            Log.d(tag, msg);
        }

        @Override
        public String encodeUrl(String value)
        {
            String s="";
            try {
                // URLEncoder uses form encoding, so a space becomes "+". UTF-8 is a required
                // charset, so the catch only guards the checked exception, leaving the
                // empty-string result.
                s=URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return s;
        }

        @Override
        public String decodeUrl(String value)
        {
            String s="";
            try {
                // Reverses encodeUrl, so "+" turns back into a space. A malformed percent sequence
                // throws IllegalArgumentException, which this catch does not handle.
                s=URLDecoder.decode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return s;
        }

        @Override
        public MangaItem getMangaFromJson(String s)
        {
            // Example input:
            // {"status":"ok","description":"d","chapters":[{"title":"t","link":"l","dir":"x"}]}
            // gives a manga with description "d" and one chapter. A status of "error" returns
            // null. A missing status, description, chapters, or any chapter field throws
            // JSONException, which also returns null, so one bad chapter voids the whole result.
            try {
                MangaItem manga = null;

                JSONObject obj=new JSONObject(s);
                String st = obj.getString("status");
                if (st==null || !st.equals("error")) {
                    manga = MangaItem.CreateMangaItem();
                    manga.Description=obj.getString("description");

                    JSONArray arr=obj.getJSONArray("chapters");
                    if (arr!=null)
                    {
                        for(int i=0;i<arr.length();i++)
                        {
                            JSONObject o=arr.getJSONObject(i);
                            ChapterItem item=ChapterItem.CreateChapterItem();
                            item.setTitle(o.getString("title"));
                            item.setLinkDir(o.getString("link"));
                            item.setStoreDir( o.getString("dir"));
                            manga.Chapters.add(item);
                        }
                    }
                }
                return manga;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public String getPagesFromJson(String s)
        {
            // Returns the "pages" value as raw text for the caller to parse. It returns null when
            // status is "error" or when status or pages is missing or the input is not valid JSON.
            try {
                JSONObject obj=new JSONObject(s);
                String st = obj.getString("status");
                if (st==null || !st.equals("error")) {
                    return obj.getString("pages");
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        // Factories that let code written against BaseChapterItem and BaseMangaItem get this app's
        // ChapterItem and MangaItem subclasses.
        @Override
        public BaseChapterItem createChapterItem() {
            return new ChapterItem();
        }

        @Override
        public BaseMangaItem createMangaItem() {
            return new MangaItem();
        }
    };
}
