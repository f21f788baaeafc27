/*
 * MainActivity is the app's main screen. It hosts a FragmentTabHost with a hidden tab strip, so
 * users move between the library, search, catalogs, download queue, recent updates and settings
 * through a slide-out drawer menu instead of tabs. Drawer clicks are turned from drawable ids into
 * tab tags, and the action bar title follows the current tab through a tag-to-title map that is
 * filled while the tabs are built. Options menu commands start other activities or background
 * tasks for backup, restore, duplicate-chapter repair and cloud sync, and each task shows and
 * hides the shared progress dialog that also drives the static IsBusy flag. The achievement
 * broadcast receiver is registered in onResume and unregistered in onPause, so it listens only
 * while the screen is in front.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.autoupdate.AutoUpdater;
import org.welvovan.common.view.ActionMenuItem;
import org.welvovan.common.wrap.WrapMethods;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.backup.BackUpClass;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.fragments.CatalogsFragment;
import org.welvovan.mangawatchman.fragments.DownloadQueueFragment;
import org.welvovan.mangawatchman.fragments.LibraryFragment;
import org.welvovan.mangawatchman.fragments.RecentChaptersFragment;
import org.welvovan.mangawatchman.fragments.SearchFragment;
import org.welvovan.mangawatchman.fragments.SettingsFragment;
import org.welvovan.mangawatchman.fragments.SlideMenuFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.items.helper.MangaItemsHelper;
import org.welvovan.mangawatchman.service.UpdatingAlarmService;

public class MainActivity extends ActionBarActivity {
    public static final String KEY_TAB_INDICATE_NAME = "tab_ind_name";
    public static final String KEY_TAB_INDICATE_VALUE = "tab_ind_value";
    public static final String TAB_INDICATE_MESSAGE = "_tab_ind_";
    /**
     * These tags name the tabs in the FragmentTabHost and also serve as keys into tagToTitle, so
     * each tag must match one passed to addTabHost.
     */
    public static final String TAB_LIBRARY = "tab_lib";
    public static final String TAB_SEARCH = "tab_search";
    public static final String TAB_RECIEVE_UPDATE = "tab_upd";
    public static final String TAB_DOWNLOAD_QUEUE = "tab_que";
    public static final String TAB_CATALOGS = "tab_cat";
    public static final String TAB_SETTINGS = "tab_set";
    public static final String TAG = "MainActivity";

    /**
     * Merges duplicate chapters of every manga in the library and rewrites them in the database.
     */
    private static final class CheckAndFixTask extends AsyncTaskEx<Void, Void, Void> {

        /**
         * A snapshot of the global manga list is copied when the task is constructed, so the
         * background loop walks its own list rather than the shared one.
         */
        private ArrayList<BaseMangaItem> mangas = new ArrayList<>();
        private final ApplicationEx mApp;
        private final OnProcessListener listener;

        /**
         * onStart fires here, on the constructing thread and before execute, so the caller's
         * progress dialog is already up when the background work begins.
         */
        public CheckAndFixTask(ApplicationEx app, OnProcessListener listener) {
            this.mApp = app;
            this.listener = listener;
            mangas.addAll(app.globalData.mangas1);
            if (listener != null) listener.onStart();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // One MangaItem is reused for every library entry and refilled on each pass by assign
            // and loadChapters, so its Chapters list always belongs to the current entry.
            MangaItem manga = new MangaItem();
            for(BaseMangaItem base:mangas) {
                manga.assign(base);
                manga.loadChapters(mApp);
                ArrayList<ChapterItem> chapters = new ArrayList<>();
                ArrayList<BaseChapterItem> sameChapters = new ArrayList<>();
                for(int i=0; i<manga.Chapters.size(); i++) {
                    ChapterItem chapter = (ChapterItem)manga.Chapters.get(i);
                    // Each group is seeded with the current chapter, so a size above one means
                    // getSameChapters found at least one matching chapter.
                    sameChapters.clear();
                    sameChapters.add(chapter);
                    // The index returned becomes i, so after the loop's i++ the scan resumes past
                    // the gathered group. For example, a chapter at index 3 whose call returns 5
                    // makes the next pass start at 6, and three entries collapse into one.
                    i = MangaItemHelper.getSameChapters(chapter, i, manga.Chapters, sameChapters);
                    if (sameChapters.size() > 1) {
                        chapter = (ChapterItem) ChapterItem.mergeSameChapters(sameChapters);
                    }
                    chapter.id = Long.MAX_VALUE;
                    chapters.add(chapter);
                }
                // The database is rewritten only when a merge shrank the list: 120 stored chapters
                // containing two duplicate pairs become 118, so the old rows are removed and the
                // 118 are inserted. An unchanged count leaves the database untouched.
                if (manga.Chapters.size() != chapters.size()) {
                    mApp.DBAdapter.removeMangaChapters(manga.id);
                    mApp.DBAdapter.insertChapters(chapters, manga.id);
                }
                // Logs the chapter count before and after the merge for each manga, whether or not
                // a rewrite happened.
                Log.d(TAG, "Fix: "+base.Title+" was: "+manga.Chapters.size()+" now: "+chapters.size());
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation reports completed=false, so the listener can close its dialog without
            // treating the run as finished.
            if (listener != null)
                listener.onFinish(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A normal finish reports completed=true to the same listener that received onStart in
            // the constructor.
            if (listener != null)
                listener.onFinish(true);
        }
    }

    /**
     * Callback pair used by CheckAndFixTask: onStart is called from its constructor, and onFinish
     * is called once from either onPostExecute or onCancelled.
     */
    public interface OnProcessListener {
        void onStart();
        void onFinish(boolean completed);
    }

    /**
     * Set true whenever LoadingUIProc shows the progress dialog and false when it hides it, so
     * other code can see that a long operation is running.
     */
    public static boolean IsBusy = false;
    FragmentActivity mActivity;
    private FragmentTabHost tabHost;
    private BackuperAsyncTask backuper;
    private RestorerAsyncTask restorer;
    private CheckAndFixTask fixTask;
    /**
     * Arms the two-press exit on the back key. It is set by the first back press and cleared by
     * switchContent and by every tab change, so a second press after navigating starts over.
     */
    private boolean mOneBack;
    /**
     * Created with "lib_page_change"; onCreate also adds the achievement GRANT action, and the
     * receiver acts only on GRANT.
     */
    IntentFilter filter = new IntentFilter("lib_page_change");
    public static final int OPEN_DIALOG_CODE = 4352;

    private ActionBar actionBar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    View drawerPanel;
    /**
     * Evaluated once when the class loads. It gates the rotation check in onCreate.
     */
    static boolean preHoneycomb = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    /**
     * Filled by addTabHost with each tab's localized title and read whenever the action bar title
     * must follow the current tab or the drawer closes.
     */
    HashMap<String, String> tagToTitle = new HashMap<>();
    String currentTabId;
    ApplicationEx mApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mApp = (ApplicationEx) getApplication();
        mOneBack = false;
        // -1 matches no Surface rotation constant, so when the rotation is not read the fullscreen
        // branch below never fires.
        int rotate = -1;
        if (preHoneycomb) {
            if (AppUtils.getVersionSDK() >= 8) {
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                rotate = WrapMethods.getRotation(display);
            } else {
                rotate = -1;
            }
        }
        setContentView(R.layout.main2);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Fullscreen is forced only on phones in landscape rotation (90 or 270), and only when the
        // rotation was read on pre-Honeycomb SDK 8 or later.
        if (!AppUtils.isTablet(this) && (rotate == Surface.ROTATION_270 || rotate == Surface.ROTATION_90)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        drawerPanel = findViewById(R.id.left_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Opening the drawer shows the app name, and closing it restores the current tab's title
        // from tagToTitle.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.library) {
            @Override
            public void onDrawerClosed(View view) {
                actionBar.setTitle(tagToTitle.get(currentTabId));
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                actionBar.setTitle(R.string.app_name);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        if (savedInstanceState != null)
            menuFragm = (SlideMenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu_frame);

        // When no existing menu fragment was found, a new one is created and put into the
        // sliding_menu_frame container.
        if (menuFragm == null) {
            menuFragm = new SlideMenuFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.sliding_menu_frame, menuFragm).commit();
        }

        // Page items in the slide menu switch tabs by mapping the clicked drawable id to a tab
        // tag. Action items are wrapped in an ActionMenuItem and routed through
        // onOptionsItemSelected, so the menu and the options menu share one dispatch.
        menuFragm.setOnMenuClickListener(new SlideMenuFragment.OnSlideMenuClickListener() {
            @Override
            public void onPageItemClick(int id, int itemId) {
                switchContent(getItemIdToTabStr(id));
            }

            @Override
            public void onActionItemClick(int id, int itemId) {
                onOptionsItemSelected(new ActionMenuItem(id));
            }
        });

        // Starts on the library tab unless a saved state supplies the tab under "currentTab".
        String currentTab = TAB_LIBRARY;
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getString("currentTab");
        }
        // initTabs must run before switchContent, because switchContent uses tabHost and the
        // titles that initTabs records.
        initTabs();
        switchContent(currentTab);
        showHistoryLogIfNeeded();
        checkUpdate();
        // Adding the action here still takes effect, because the filter is registered only later
        // in onResume.
        filter.addAction("org.welvovan.mangawatchman.achieves.GRANT");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void showHistoryLogIfNeeded() {
        // A load count of zero is treated as the first launch after an update. The count is
        // incremented even when the log is turned off, so the log appears at most once.
        if(mApp.AppLoadAfterUpdateCount == 0) {
            // Show history log
            if(!HistoryLogActivity.PrefTurnOffHistoryChangeLog) {
                startActivity(new Intent(getApplicationContext(), HistoryLogActivity.class));
            }
            mApp.prefStore.IncPrefAppLoadCount1();
        }
    }

    private void checkUpdate() {
        // When a newer version is found, a yes/no dialog with a "don't ask again" checkbox
        // appears. Both buttons save the inverted checkbox as the allow-check preference, and only
        // the yes button downloads the APK.
        mApp.autoUpdater.asyncCheckNewVersion(true, new AutoUpdater.OnFoundNewVersionListener() {
            @Override
            public void foundNewVersion(final AutoUpdater.ApkHref apk) {
                final CheckBox dontAskAgain = new CheckBox(mActivity);
                dontAskAgain.setText(getString(R.string.dont_ask_again));
                AppUtils.showYesNoDialog(mActivity, getString(R.string.dlg_found_new_version_title),
                        String.format(getString(R.string.dlg_found_new_version_text), apk.getVersion()),
                        dontAskAgain, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mApp.autoUpdater.setPrefAllowCheckNewVersion(!dontAskAgain.isChecked());
                                mApp.autoUpdater.asyncDownloadApk(mActivity, apk);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mApp.autoUpdater.setPrefAllowCheckNewVersion(!dontAskAgain.isChecked());
                            }
                        });
            }
        });
    }

    private SlideMenuFragment menuFragm;

    /**
     * Maps a slide-menu item's drawable id to its tab tag. An unmatched id returns the empty
     * string, which selects no tab.
     */
    String getItemIdToTabStr(int id) {
        String tab = "";
        switch (id) {
            case R.drawable.ic_home_white:
                tab = TAB_LIBRARY;
                break;
            case R.drawable.ic_recent_white:
                tab = TAB_RECIEVE_UPDATE;
                break;
            case R.drawable.ic_download_white:
                tab = TAB_DOWNLOAD_QUEUE;
                break;
            case R.drawable.ic_catalogs_white:
                tab = TAB_CATALOGS;
                break;
            case R.drawable.ic_search_white:
                tab = TAB_SEARCH;
                break;
            case R.drawable.ic_settings_white:
                tab = TAB_SETTINGS;
                break;
        }
        return tab;
    }

    /**
     * Records the tab and disarms the back-exit, then selects the tab, updates the title and
     * closes the drawer. It assumes initTabs has already set up tabHost.
     */
    public void switchContent(String tab) {
        currentTabId = tab;
        mOneBack = false;
        tabHost.setCurrentTabByTag(tab);
        actionBar.setTitle(tagToTitle.get(tab));
        mDrawerLayout.closeDrawer(drawerPanel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so achievement broadcasts are heard only
        // while this activity is in the foreground.
        registerReceiver(msgReceiver, filter);

        // Any achievement granted while the screen was away is shown on return before a fresh
        // background calculation starts.
        if (mApp.achievementHelper.anyNotShowed) {
            mApp.achievementHelper.showAchievement(MainActivity.this);
        }
        mApp.achievementHelper.asyncCalc();
    }

    BroadcastReceiver msgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context msgContext, Intent msgIntent) {
            String action = msgIntent.getAction();
            // Only the GRANT action acts. It shows pending achievements the same way onResume
            // does.
            if ("org.welvovan.mangawatchman.achieves.GRANT".equals(action)) {
                if (mApp.achievementHelper.anyNotShowed)
                    mApp.achievementHelper.showAchievement(mActivity);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(msgReceiver);
    }

    /**
     * Sets up the tab host to host fragments in realtabcontent and hides the tab widget, so the
     * drawer is the only way to change tabs. The recent-updates tab gets "all_recent"=true as its
     * fragment argument.
     */
    private void initTabs() {
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        if (tabHost.getTabWidget() != null) {
            tabHost.getTabWidget().setVisibility(View.GONE);
        }
        addTabHost(TAB_LIBRARY, R.string.library, LibraryFragment.class);
        addTabHost(TAB_SEARCH, R.string.search, SearchFragment.class);
        addTabHost(TAB_CATALOGS, R.string.catalogs, CatalogsFragment.class);
        addTabHost(TAB_DOWNLOAD_QUEUE, R.string.download_queue, DownloadQueueFragment.class);
        final Bundle args = new Bundle();
        args.putBoolean("all_recent", true);
        addTabHost(TAB_RECIEVE_UPDATE, R.string.recieve_update, RecentChaptersFragment.class, args);
        addTabHost(TAB_SETTINGS, R.string.settings, SettingsFragment.class);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Any tab change disarms the back-exit and retitles the action bar from
                // tagToTitle.
                mOneBack = false;
                actionBar.setTitle(tagToTitle.get(tabId));
            }
        });
        actionBar.setTitle(tagToTitle.get(TAB_LIBRARY));
    }

    private void addTabHost(String strTab, int resTitle, Class<? extends Fragment> cls) {
        addTabHost(strTab, resTitle, cls, null);
    }

    private void addTabHost(String strTab, int resTitle, Class<? extends Fragment> cls,
            Bundle args) {
        // The localized title is stored in tagToTitle and also used as the hidden tab's indicator.
        String title = getString(resTitle);
        tagToTitle.put(strTab, title);
        TabHost.TabSpec tab = tabHost.newTabSpec(strTab)
                .setIndicator(title);
        tabHost.addTab(tab, cls, args);
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    } 

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Only key-up events are intercepted, so key-down events always go straight to the
        // framework.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // An open drawer consumes the back press: it closes, and false is returned without
                // calling super.
                if (mDrawerLayout.isDrawerOpen(drawerPanel)) {
                    mDrawerLayout.closeDrawer(drawerPanel);
                    return handled;
                }

                // First back press: from any other tab it jumps to the library, shows the
                // press-again toast and arms mOneBack. A second press with no navigation between
                // finishes the activity. For example, back on Search goes to Library, and back
                // again exits.
                if (!mOneBack) {
                    String tabTag = tabHost.getCurrentTabTag();
                    if (!tabTag.equals(TAB_LIBRARY)) {
                        switchContent(TAB_LIBRARY);
                        menuFragm.setSelectedById(R.drawable.ic_home_white);
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.press_back_once_more),
                            Toast.LENGTH_SHORT).show();
                    mOneBack = true;
                    return handled;
                } else {
                    // After finish the event still falls through to super.dispatchKeyEvent below.
                    finish();
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                // The hardware search key jumps to the search tab and highlights its menu item,
                // then the event still goes to super.
                if (!tabHost.getCurrentTabTag().equals(TAB_SEARCH)) {
                    switchContent(TAB_SEARCH);
                    menuFragm.setSelectedById(R.drawable.ic_search_white);
                }
            }
        }
        handled = super.dispatchKeyEvent(event);
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The drawer toggle gets the first chance, so the home button opens or closes the drawer
        // before the switch runs.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return handled;
        }
        ApplicationEx app = (ApplicationEx) getApplication();
        switch (item.getItemId()) {
            case R.id.mi_open_file:
                Intent i = new Intent();
                i.setClass(this.getApplicationContext(), OpenFileActivity.class);
                // The result is handled in onActivityResult under OPEN_DIALOG_CODE.
                startActivityForResult(i, OPEN_DIALOG_CODE);
                break;
            case R.id.mi_backup_archive:
                backupArchive();
                break;
            case R.id.mi_restore_archive:
                restoreArchive();
                break;
            case R.id.mi_update_all:
                UpdatingAlarmService.updatingNow(app);
                break;
            case R.id.mi_auth_mw7:
                startActivity(new Intent(getApplicationContext(), SyncActivity.class));
                break;
            case R.id.mi_sync_readed:
                // Sync runs only when already authorized. The two true arguments make
                // SyncLibraryTask sync both the manga list and the read chapters.
                if(app.mw7sync.isAuth()) {
                    new SyncLibraryTask(mActivity).execute(true, true);
                }
                break;
            case R.id.mi_edit_categories:
                Intent intent = new Intent(getApplicationContext(), CategoryEditActivity.class);
                startActivity(intent);
                break;
            case R.id.mi_profile:
                intent = new Intent(getApplicationContext(), ProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.mi_check_and_fix:
                checkAndFix();
                break;
            case R.id.mi_exit:
                this.finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    void checkAndFix() {
        // fixTask is assigned only here, so the repair runs at most once for the lifetime of this
        // activity instance, and later menu presses do nothing.
        if (fixTask == null) {
            fixTask = new CheckAndFixTask(mApp, new OnProcessListener(){
                @Override
                public void onStart() {
                    LoadingUIProc(true, "Check duplicate chapters may take few minutes...");
                }

                @Override
                public void onFinish(boolean completed) {
                    LoadingUIProc(false, "");
                }
            });
            fixTask.execute();
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful open-file result is used. Its store_dir, pages and page_index (default
        // 0) extras open the chosen page in WatchActivity.
        if(resultCode == RESULT_OK) {
            if (requestCode == OPEN_DIALOG_CODE) {
                String dir = data.getStringExtra("store_dir");
                String pages = data.getStringExtra("pages");
                int index = data.getIntExtra("page_index", 0);
                WatchActivity.ShowWatchChapter(this, index, dir, pages, "", "", false);
            }
        }
    }

    // Backup / Restore archive
    static final String BACKUP1_EXT = ".backup";
    /**
     * Restore picks the parser by extension: .backup is read as XML and .backup2 as commands. New
     * backups are always written as .backup2.
     */
    static final String BACKUP2_EXT = ".backup2";

    /**
     * Runs the backup off the UI thread. The progress dialog is shown through publishProgress, and
     * a result dialog reports success or failure.
     */
    private class BackuperAsyncTask extends AsyncTaskEx<String, Void, Boolean> {
        @Override
        protected void onProgressUpdate (Void... values) {
            super.onProgressUpdate(values);
            LoadingUIProc(true, getString(R.string.process_backup));
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            // Calling publishProgress at the very start makes onProgressUpdate show the dialog on
            // the UI thread, since doInBackground cannot touch views.
            publishProgress();
            ApplicationEx app = (ApplicationEx) getApplication();
            MangaItems mangas = new MangaItems();
            // The manga list is reloaded from the database rather than taken from memory, so the
            // backup reflects stored data.
            MangaItemsHelper.loadItemsDB(mangas, app.DBAdapter, app.Parsers, false);
            boolean result = BackUpClass.createBackUpCommands(params[0], app, mangas, true, true);
            System.gc();
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            LoadingUIProc(false, "");
        }
        
        @Override
        protected void onPostExecute (Boolean result) {
            super.onPostExecute(result);
            LoadingUIProc(false, "");
            // The boolean from createBackUpCommands chooses between the complete and fail
            // messages.
            AppUtils.ShowOkDialog(MainActivity.this, getString(result ? R.string.msg_backup_proc_complete : R.string.msg_backup_proc_fail));
        }
    }
    
    private class RestorerAsyncTask extends AsyncTaskEx<String, Void, Boolean> {
        @Override
        protected void onProgressUpdate (Void... values) {
            super.onProgressUpdate(values);
            LoadingUIProc(true, getString(R.string.process_restore));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            publishProgress();
            ApplicationEx app = (ApplicationEx) getApplication();
            boolean result = false;
            // A path with neither extension leaves the result false, so the fail message is shown.
            if (params[0].endsWith(BACKUP1_EXT)) {
                result = BackUpClass.restoreBackUpXML(params[0], app);
            } else if (params[0].endsWith(BACKUP2_EXT)) {
                result = BackUpClass.restoreBackUpCommands(params[0], app, null, true);
            }
            return result;
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            LoadingUIProc(false, "");
        }

        @Override
        protected void onPostExecute (Boolean result) {
            super.onPostExecute(result);
            LoadingUIProc(false, "");
            ApplicationEx app = (ApplicationEx) getApplication();
            // The global list is reloaded even after a failed restore, before the result dialog
            // appears.
            app.globalData.loadItems();
            AppUtils.ShowOkDialog(MainActivity.this, getString(result ? 
                  R.string.msg_restore_proc_complete : R.string.msg_restore_proc_fail));
        }
    }
    

    private void backupArchive() {
        // Set an EditText view to get user input
        final EditText ed = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_backup_archive);
        builder.setView(ed);
        builder.setPositiveButton(R.string.const_Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The typed name is appended to BackupDir, and .backup2 is added unless it is
                // already there. For example, "mylib" becomes BackupDir+"mylib.backup2", and an
                // empty name gives BackupDir+".backup2".
                String fn = ApplicationEx.BackupDir + ed.getText().toString();
                if (!fn.endsWith(BACKUP2_EXT)) {
                    fn = fn + BACKUP2_EXT;
                }
                backuper = new BackuperAsyncTask();
                backuper.execute(fn);
            }
        });

        builder.setNegativeButton(R.string.const_No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    private void restoreArchive() {
        // Chose archive
        File backup_dir = new File(ApplicationEx.BackupDir);
        // Only regular files ending in either backup extension are listed; the name is lowercased
        // with Locale.US, so the match ignores case.
        File[] currentFiles = backup_dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (f != null && !f.isDirectory()) {
                    String fn = f.getName().toLowerCase(Locale.US);
                    return (fn.endsWith(BACKUP1_EXT) || fn.endsWith(BACKUP2_EXT));
                }
                return false;
            }
        });

        ArrayList<File> files = new ArrayList<>();
        // listFiles may return null, for example when the directory does not exist. That case
        // yields an empty list and an empty chooser.
        if (currentFiles != null) {
            Collections.addAll(files, currentFiles);
        }

        final ArrayList<String> list = new ArrayList<>();
        // Files are ordered by GlobalFilesUtils.FileComparatorByDate before their names are
        // copied, so the dialog order matches the sorted list.
        Collections.sort(files, GlobalFilesUtils.FileComparatorByDate);
        for (File f : files) {
            list.add(f.getName());
        }
        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_restore_archive);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The clicked index refers to items, which holds only file names, so BackupDir is
                // prefixed again to form the full path.
                String fn = ApplicationEx.BackupDir + items[item];
                restorer = new RestorerAsyncTask();
                restorer.execute(fn);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private ProgressDialog progressDialog;
    boolean progressDialogShowed = false;
    /**
     * Showing always dismisses any previous dialog and creates a new one, so repeated show calls
     * leave a single dialog. Hiding acts only if a show came first, so extra hide calls from
     * onCancelled or onPostExecute do nothing. Exceptions from dismiss are printed and swallowed.
     */
    public void LoadingUIProc(Boolean value, String text) {
        if (value) {
            IsBusy = true;
            progressDialogShowed = true;
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(text);
            progressDialog.show();
        } else if (progressDialogShowed) {
            IsBusy = false;
            progressDialogShowed = false;
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Syncs the library with the cloud account in the background. params[0] syncs the manga list
     * and params[1] syncs read chapters, and a missing argument counts as false.
     */
    public static class SyncLibraryTask extends AsyncTaskEx<Boolean, String, Boolean> {
        Activity activity;
        ApplicationEx app;
        ProgressDialog dialog;
        public SyncLibraryTask(Activity activity) {
            this.activity = activity;
            this.app = (ApplicationEx)activity.getApplication();
        }

        @Override
        protected void onPreExecute() {
            // The dialog field is cleared when the dialog is cancelled or dismissed, so later
            // progress messages and onPostExecute skip a dialog that is gone.
            dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.msg_sync_proc));
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    dialog = null;
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dlg) {
                    dialog = null;
                }
            });
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (dialog != null) {
                dialog.setMessage(values[0]);
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // null rather than false signals that downloading is not allowed, and onPostExecute
            // shows the error toast for it.
            if(!ApplicationEx.getCanDownload(app)) {
                return null;
            }

            boolean result = true;
            if(params.length > 0 && params[0]) {
                MangaItems items = new MangaItems();
                ArrayList<MangaItem> list = new ArrayList<>();
                // Library items are loaded with the true flag and each is cast to MangaItem, which
                // doSyncMangas requires.
                MangaItemsHelper.loadItemsDB(items, app.DBAdapter, app.Parsers, true);
                for (BaseMangaItem item:items) {
                    list.add((MangaItem)item);
                }
                // The sync callbacks run on the background thread. They insert or remove database
                // rows as the cloud list dictates, and each change is reported as a progress
                // message.
                list = app.mw7sync.doSyncMangas(list, new MangaWatcherSync.OnSyncMangasProcessListener() {
                    @Override
                    public void onInsertManga(String msg, MangaItem manga) {
                        publishProgress(msg);
                        app.DBAdapter.insertManga(manga);
                    }

                    @Override
                    public void onRemoveManga(MangaItem manga) {
                        publishProgress("Removing manga from Library " + manga.Title);
                        app.DBAdapter.removeManga(manga.id);
                        manga.Remove();
                    }
                });
                // A null list from doSyncMangas turns the overall result false, and the
                // read-chapter step below still runs.
                result &= list != null;
            }
            if(params.length > 1 && params[1]) {
                publishProgress("Synchronization of readed chapters...");
                app.mw7sync.doSyncReaded(app);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (dialog != null) {
                dialog.dismiss();
            }
            // null shows the error toast, true reloads the global list and confirms the sync, and
            // false only closes the dialog with no message.
            if(result == null) {
                Toast.makeText(app, "Sync completed by an error!", Toast.LENGTH_LONG).show();
            } else if (result) {
                // Reloading to library
                app.globalData.loadItems();
                Toast.makeText(app, "Mangas Synced!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
