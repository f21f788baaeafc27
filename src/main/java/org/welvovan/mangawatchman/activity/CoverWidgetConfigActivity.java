package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.welvovan.android.bitmap.ImageCache;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.android.bitmap.ImageWorker;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.adapters.MangaListAdapter;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.MangaCoverWidgetProvider;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.items.helper.MangaItemsHelper;

/**
 * The activity shows a list of mangas and lets the user pick
 * which manga to show on a cover widget.
 */  
public class CoverWidgetConfigActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<MangaItems> {
	
	private static final String PREFS_NAME = "org.welvovan.mangawatchman.CoverWidgetConfigActivity";
	private static final String PREF_PREFIX_KEY = "pref_";
	
	private MangaListAdapter adapter;
	
	/**
	 * The mangas shown by the adapter
	 */
    private ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
	
	/**
	 * The id of the widget being configured
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
    private ApplicationEx app;

	private ImageFetcher mImageFetcher;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ListView list = new ListView(this);
		setContentView(list);
		// Canceled is set first so that backing out before choosing a manga does not add the
		// widget.
		setResult(RESULT_CANCELED);
		
		app = (ApplicationEx) getApplication();

		// Find the widget id from the intent. 
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		if (extras != null) 
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		// If this activity was started with an intent without an app widget ID, finish.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) 
			finish();
		
        int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, ApplicationEx.CoversDir);
		// Memory cache is 25% of app memory.
		cacheParams.setMemCacheSizePercent(this, 0.25f); // Set memory cache to 25% of app memory
        mImageFetcher = new ImageFetcher(this, ImageWorker.onImageViewWrapper, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.transparent);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        
		adapter = new MangaListAdapter(this, mangas, mImageFetcher);
		list.setAdapter(adapter);
		
		final Activity activity = this;
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	final MangaItem manga = (MangaItem) adapter.getItem(position);

		        saveMangaByWidgetId(app, mAppWidgetId, manga);
		        
		        // push widget update with the newly chosen manga
		        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
		        // The host does not update the widget after configuration, so it is done here
		        // before returning.
		        MangaCoverWidgetProvider.updateCoverWidget(app, appWidgetManager, mAppWidgetId);
		        
		        // make sure we pass back the original appWidgetId
		        Intent resultValue = new Intent();
		        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		        setResult(RESULT_OK, resultValue);
		        finish();
		    }
		});
		
 		getSupportLoaderManager().initLoader(0, null, this);
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mImageFetcher.closeCache();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// Image loading is stopped on pause and resumed here; the cache is flushed on pause so it
		// survives.
		mImageFetcher.setExitTasksEarly(false);
		adapter.notifyDataSetChanged();
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	} 	
	
	/**
	 * Saves the id of the manga assigned to this widget
	 * @param app Application
	 * @param appWidgetId id of a widget
	 * @param manga manga to assign to this widget
	 */
	static public void saveMangaByWidgetId(ApplicationEx app, int appWidgetId, MangaItem manga) {
        SharedPreferences.Editor prefs = app.getSharedPreferences(PREFS_NAME, 0).edit();
		// Stored under "pref_" plus the widget id, e.g. widget 42 uses key "pref_42".
		prefs.putLong(PREF_PREFIX_KEY + appWidgetId, manga.id);
		prefs.commit();		
	}

	/**
	 * @param app Application
	 * @param appWidgetId widget id
	 * @return the manga assigned to the given widget id, or null if none is found
	 */
	static public MangaItem loadMangaByWidgetId(ApplicationEx app, int appWidgetId) {
		SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, 0);
        // A widget with no saved manga looks up id Long.MAX_VALUE; no row is found and null is
        // returned.
        long mangaId = prefs.getLong(PREF_PREFIX_KEY + appWidgetId, Long.MAX_VALUE);
		
		Cursor cursor = app.DBAdapter.getMangaCursor(mangaId);
		try {
			if (!cursor.moveToFirst()) return null;
			MangaItem manga = new MangaItem();
			manga.loadDb(cursor, true);
			return manga;
		} finally {
			DBAdapter.closeCursor(cursor);
		}
	}

	static void deleteTitlePref(Context context, int appWidgetId) {
	}


	@Override
	public Loader<MangaItems> onCreateLoader(int arg0, Bundle arg1) {
		ApplicationEx app = (ApplicationEx) getApplication(); 
		return new MangaListAsyncLoader(this, app);
	}
	
	@Override
	public void onLoadFinished(Loader<MangaItems> loader, MangaItems result) {
		mangas.clear();
		// the loader delivers null when there are no mangas
		if (result != null)
			for(BaseMangaItem manga: result)
				mangas.add((MangaItem) manga);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onLoaderReset(Loader<MangaItems> arg0) {
		
	}
	
	private static class MangaListAsyncLoader extends AsyncTaskLoader<MangaItems> {

		final ApplicationEx app;
        MangaItems data;

		public MangaListAsyncLoader(Context c, ApplicationEx app) {
			super(c);
			this.app = app;
		}
		
        /**
         * A cached result is delivered at once, so a restart does not query the database again.
         */
        @Override protected void onStartLoading() {
            if (data != null) 
                deliverResult(data);
            else 
                forceLoad();
        }
        
        @Override
    	public MangaItems loadInBackground() {
    		Cursor cursor = app.DBAdapter.getAllMangaCursor(false);
    		try {
    			// No manga rows gives null, which onLoadFinished handles.
    			if (!cursor.moveToFirst()) return null;
    			MangaItems items = new MangaItems();
    			MangaItemsHelper.loadItemsCursor(items, cursor, app.Parsers, true);
    			return items;
    		} finally {
    			DBAdapter.closeCursor(cursor);
    		}
    	}
		
        @Override 
       	public void deliverResult(MangaItems data) {
        	super.deliverResult(data);
    		this.data = data;
       	}
        
    }
	
}
