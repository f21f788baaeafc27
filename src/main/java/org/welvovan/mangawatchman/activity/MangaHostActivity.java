/*
 * Shows one manga on a host screen. It reads manga_id and title from the intent's data Uri, starts
 * a loader for that manga, and builds either a two-tab TabHost or a three-page ViewPager,
 * depending on which of the two the inflated layout contains. When the loader delivers, the manga
 * goes to whichever of the info, chapters and characters fragments were found by tag, and the
 * hidden tab host is shown again. The static openManga and openMangaFromService start an
 * ACTION_VIEW intent with a show-manga Uri, from an activity with an optional thumbnail animation
 * or from any context in a new task.
 */
package org.welvovan.mangawatchman.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.adapters.MangaCategoryAdapter;
import org.welvovan.mangawatchman.fragments.BaseMangaFragment;
import org.welvovan.mangawatchman.fragments.ChaptersFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.MangaAsyncLoader;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.sys.UriHelper;

public class MangaHostActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<MangaAsyncLoader.WrapResult> {
    public static final String TAG = "MangaHostActivity";
    public static final int REQUEST_CODE = 506;
    static final int LOADER_MANGA = 1;
    private FragmentActivity mActivity;
    private ApplicationEx mApp;
    private long mangaId;
    /**
     * Page index to show first; 2 is the chapters page in the pager, whose pages are characters 0,
     * description 1, chapters 2.
     */
    private int mCurrentTab = 2;
    private ActionBar actionBar;
    private TabHost mTabHost;
    private BaseMangaFragment mInfoFragment;
    ChaptersFragment mChaptersFragment;
    private BaseMangaFragment mCharsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manga_host);
        mActivity = this;

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mApp = (ApplicationEx) getApplication();

        View viewMain = findViewById(R.id.view_main);
        if (viewMain instanceof SlidingPaneLayout) {
            SlidingPaneLayout slide = (SlidingPaneLayout) viewMain;
            slide.setShadowResource(R.drawable.shadow);
        }
        Intent intent = getIntent();
        Uri dataUri = intent.getData();
        // Long.MAX_VALUE is the fallback passed to getLongDef, and below it means no usable id, so
        // the screen closes.
        mangaId = GlobalTypeUtils.getLongDef(dataUri.getQueryParameter("manga_id"), Long.MAX_VALUE);
        String title = dataUri.getQueryParameter("title");

        if (mangaId != Long.MAX_VALUE) {
            Log.d(TAG, "LoaderCursor->initLoader");

            // onCreateLoader shows the loading view now; onLoadFinished hides it and fills the
            // fragments.
            getSupportLoaderManager().initLoader(LOADER_MANGA, null, this);
            if (savedInstanceState != null)
                mCurrentTab = savedInstanceState.getInt("tab", mCurrentTab);
            finishActivityCreate(savedInstanceState, title);
            // The tabs stay hidden until onLoadFinished has data for them.
            if (mTabHost != null) mTabHost.setVisibility(TabHost.INVISIBLE);
        } else {
            Log.d(TAG, "Manga ID is null");
            finish();
        }
    }

    /**
     * Each fragment exists only in some layouts, so absent ones are skipped and the rest get the
     * same manga.
     */
    void loadFragments(MangaItem manga) {
        if (mInfoFragment != null) {
            mInfoFragment.loadManga(manga);
        }
        if (mChaptersFragment != null) {
            mChaptersFragment.loadManga(manga);
        }
        if (mCharsFragment != null) {
            mCharsFragment.loadManga(manga);
        }
    }

    /**
     * The tab style is chosen by whether the layout has android.R.id.tabhost; fragments are looked
     * up by tag only after the tab views are set up.
     */
    void finishActivityCreate(Bundle savedInstanceState, String title) {
        actionBar.setTitle(title);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        if (mTabHost != null) {
            initOldTab();
        } else {
            initFlowTab();
        }

        mInfoFragment = (BaseMangaFragment) getSupportFragmentManager().findFragmentByTag("fragm_info");
        mChaptersFragment = (ChaptersFragment) getSupportFragmentManager().findFragmentByTag("fragm_chapters");
        mCharsFragment = (BaseMangaFragment) getSupportFragmentManager().findFragmentByTag("fragm_chars");
    }

    private void initFlowTab() {
        ViewPager mPager = (ViewPager) findViewById(R.id.viewpager);
        // Layouts with neither a tab host nor a pager get no tabs at all.
        if (mPager == null) return;
        // A limit of 4 exceeds the three pages, so every page stays built while the user swipes.
        mPager.setOffscreenPageLimit(4);

        TitlePageIndicator mTitleIndicator = (TitlePageIndicator) findViewById(R.id.title_indicator);

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
        ArrayList<MangaCategoryAdapter.ViewCategoryItem> items = new ArrayList<>();
        MangaCategoryAdapter adapter = new MangaCategoryAdapter(mActivity, items);
        // Add order fixes the page indices that mCurrentTab refers to.
        items.add(addFlowTab(inflater, R.string.manga_host_characters, R.layout.host_characters));
        items.add(addFlowTab(inflater, R.string.manga_host_description, R.layout.host_info));
        items.add(addFlowTab(inflater, R.string.manga_host_chapters, R.layout.host_chapters));

        mPager.setAdapter(adapter);
        mTitleIndicator.setViewPager(mPager);
        mTitleIndicator.setCurrentItem(mCurrentTab);
    }

    void initOldTab() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
        mTabHost.setup();
        mTabHost.addTab(
                mTabHost.newTabSpec("info").setIndicator(addTabView(inflater, R.string.manga_host_description))
                        .setContent(R.id.fragm_manga_info_land));
        mTabHost.addTab(
                mTabHost.newTabSpec("chars").setIndicator(addTabView(inflater, R.string.manga_host_characters))
                        .setContent(R.id.fragm_manga_chars_land));

        // This widget has only tabs 0 (info) and 1 (chars), so any saved index above 1 falls back
        // to 0; for example the default 2 becomes 0, while 1 stays 1.
        mTabHost.setCurrentTab(mCurrentTab > 1 ? 0 : mCurrentTab);
    }

    MangaCategoryAdapter.ViewCategoryItem addFlowTab(LayoutInflater inflater, int strResId, int layoutResId) {
        // The first argument is left null; the page view is set through rootView instead.
        MangaCategoryAdapter.ViewCategoryItem item = new MangaCategoryAdapter.ViewCategoryItem(null, getString(strResId));
        item.rootView = inflater.inflate(layoutResId, null);

        return item;
    }

    View addTabView(LayoutInflater inflater, int textId) {
        View v = inflater.inflate(R.layout.tab_content, null);
        TextView text = (TextView) v.findViewById(R.id.tab_text);
        text.setText(getString(textId));
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // Up in the action bar closes this screen rather than navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    @Override
    public Loader<MangaAsyncLoader.WrapResult> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "LoaderCursor->onCreateLoader " + id);
        if (id == LOADER_MANGA) {
            ViewHelper.beginSetEmptyView(mActivity, R.id.view_main, R.id.view_loading);

            return new MangaAsyncLoader(mActivity, mApp, mangaId, Long.MAX_VALUE);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<MangaAsyncLoader.WrapResult> loader, MangaAsyncLoader.WrapResult data) {
        ViewHelper.endSetEmptyView(mActivity, R.id.view_main, R.id.view_loading);
        // With null data, the loading view is still removed, but the fragments stay empty and the
        // tab host stays hidden.
        if (data != null) {
            ParserClass parser = mApp.Parsers.getParserByLocalId(data.manga.parserId);
            // A manga read from the database carries no site title; the info page shows it.
            data.manga.ParserTitle = parser.title;
            if (parser.deleted) {
                Toast.makeText(mApp, parser.deletedMessage + " This Magnga Site was Deleted from application! You may delete this manga from your Library!", Toast.LENGTH_LONG).show();
                finish();
            }

            loadFragments(data.manga);
            if (mTabHost != null) mTabHost.setVisibility(TabHost.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<MangaAsyncLoader.WrapResult> loader) {
        Log.d(TAG, "LoaderCursor->onLoaderReset");
    }

    /**
     * TargetApi only silences the lint check; the SDK_INT test below keeps ActivityOptions off
     * older devices.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void openManga(Activity activity, long mangaId, String title, View item) {
        Uri dataUri = new Uri.Builder()
                .scheme("mw-full")
                .authority("show_manga")
                .appendQueryParameter("manga_id", String.valueOf(mangaId))
                .appendQueryParameter("title", title).build();

        ImageView coverImage = null;
        if (item != null) {
            coverImage = (ImageView) item.findViewById(R.id.cover_image);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, dataUri);
        // The scale-up animation needs a bitmap, so it is used only when the cover view holds a
        // BitmapDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && coverImage != null
                && coverImage.getDrawable() instanceof BitmapDrawable) {
            Bundle bundle = null;
            Bitmap bitmap = ((BitmapDrawable) coverImage.getDrawable()).getBitmap();
            if (bitmap != null) {
                // The thumbnail grows from the top-left corner (0, 0) of the tapped list item.
                ActivityOptions animOptions = ActivityOptions.makeThumbnailScaleUpAnimation(item, bitmap, 0, 0);
                bundle = animOptions.toBundle();
            }
            // If the drawable had no bitmap, bundle is still null and the launch runs without
            // animation.
            activity.startActivityForResult(intent, REQUEST_CODE, bundle);
        } else {
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    public static void openMangaFromService(Context context, long mangaId, String title) {
        Intent newActivity = new Intent(Intent.ACTION_VIEW, UriHelper.makeShowMangaUri(mangaId, title));
        // NEW_TASK is needed because the context may not be an activity, for example a service;
        // CLEAR_TOP removes activities above an existing instance in that task.
        newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(newActivity);
    }
}
