/*
 * Shows a list of manga, either from one parser or from a global search. The list is loaded off
 * the UI thread by one of two AsyncTaskLoaders, then narrowed by a text filter and selected genres
 * inside a LoaderAdapter. onCreate reads the mode and search criteria from the saved state or the
 * launch extras, builds the views and starts the matching loader; onLoadFinished fills both the
 * adapter and the shared mangas list, then reapplies the filter. Tapping a row turns its
 * LightManga into a MangaItem and runs addManga, which opens the info screen; the result returns
 * through onActivityResult and is attached to the matching row. While an alphabetical list
 * scrolls, a floating overlay added to the window shows the first letter of the top visible title.
 */
package org.welvovan.mangawatchman.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.welvovan.android.bitmap.AsyncTaskEx.Status;
import org.welvovan.common.AppUtils;
import org.welvovan.common.DebugUtils;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.OpenMangaAsyncTask.IOpenProcessListener;
import org.welvovan.mangawatchman.adapters.LoaderAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.parser.ParserClass;

import yuku.iconcontextmenu.IconContextMenu;

/**
 * The support LoaderManager calls onCreateLoader, onLoadFinished and onLoaderReset on this
 * activity for both loader ids below.
 */
public class LoaderActivity extends ActionBarActivity implements LoaderCallbacks<ArrayList<LightManga>> {
	public final static String TAG = "LoaderActivity";
	/**
	 * Loader ids; onLoadFinished compares loader.getId() against these to decide whether to
	 * rebuild the genre table.
	 */
	private static final int LOADER_MANGALIST = 1;
	private static final int LOADER_GLOBALSEARCH = 2;
	/**
	 * Request code that addManga passes on to MangaInfoActivity; onActivityResult only handles
	 * results carrying this code.
	 */
	private static final int MANGA_ADD_ID = 1024;
	private Activity mActivity = this;
	/**
	 * Long.MAX_VALUE means no parser was given; the parser list loader starts only when the value
	 * differs.
	 */
	private long parserId = Long.MAX_VALUE;
	/**
	 * Full, unfiltered result list; onCreate points adapter.mMangas at this same list, and
	 * onLoadFinished and onLoaderReset clear and refill it together with the adapter.
	 */
	private ArrayList<LightManga> mangas = new ArrayList<LightManga>();
	private ParserClass parser;
	private ApplicationEx mApp;
	private LoaderAdapter adapter;
	private ListView mListMangas;
	private EditText mEditFilter;
	
	private ToggleButton mAlphabToggle;
	private ToggleButton mRatingToggle;
	
	Handler mHandler = new Handler();
	private TextView mDialogText;
	private WindowManager mWindowManager;
	private boolean mShowing;
	private boolean mReady;
	/**
	 * Last letter shown by the overlay; Character.MIN_VALUE makes the first scroll count as a
	 * change.
	 */
	private char mPrevLetter = Character.MIN_VALUE;
	/**
	 * Last open task started by addManga; it is passed back in so a second tap is refused while it
	 * runs, and onPause cancels it.
	 */
	private OpenMangaAsyncTask mOpenTask;
	/**
	 * Current text filter, set by the filter box or the action bar SearchView and applied by
	 * filterMangas.
	 */
	private String mFilterString = "";
	
	IconContextMenu contextMenu;
	
	public static final String KEY_IS_GLOBAL_SEARCH = "global_search";
	public static final String KEY_SEARCH_TITLE = "global_title";
	public static final String KEY_SEARCH_STAT = "global_statsus";
	public static final String KEY_SEARCH_AUTHOR = "global_author";
	public static final String KEY_SEARCH_LANGS = "global_langs";
	public static final String KEY_SEARCH_GENRES = "global_genres";
	/**
	 * Global search criteria: read in onCreate, saved in onSaveInstanceState, handed to
	 * GlobalSearchAsyncLoader and to AdvancedSearchActivity.
	 */
	boolean isGlobalSearch = false;
	String searchTitle = "";
	String searchAuthor = "";
	int	searchStatus = 0;
	int searchLimit = 30;
	ArrayList<String> searchLangs = new ArrayList<String>();
	ArrayList<MangaGenre> searchGenres = new ArrayList<MangaGenre>();
	/**
	 * Stays null when no loader was started; the refresh menu item then rebuilds the genre table
	 * instead of reloading.
	 */
	Loader<ArrayList<LightManga>> loader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Falling back to the intent extras lets the same keys come either from a first launch or
		// from a recreated instance.
		if (savedInstanceState == null){
			savedInstanceState = this.getIntent().getExtras();
		}

		String title = "";
		
		if (savedInstanceState != null) {
			isGlobalSearch = savedInstanceState.getBoolean(KEY_IS_GLOBAL_SEARCH, isGlobalSearch);
		}
		
		// The mode must be known before setContentView because the two layouts differ; the filter
		// box and sort toggles may be missing, hence the null checks below.
		this.setContentView(isGlobalSearch ? R.layout.search_loader : R.layout.loader);
		mApp = (ApplicationEx) this.getApplication();
		
		ActionBar actBar = this.getSupportActionBar();
		actBar.setDisplayHomeAsUpEnabled(true);

		if (isGlobalSearch) {
			searchTitle = savedInstanceState.getString(KEY_SEARCH_TITLE);
			searchAuthor = savedInstanceState.getString(KEY_SEARCH_AUTHOR);
			searchStatus = savedInstanceState.getInt(KEY_SEARCH_STAT, searchStatus);
			ArrayList<String> langs = savedInstanceState.getStringArrayList(KEY_SEARCH_LANGS);
			String strGenres = savedInstanceState.getString(KEY_SEARCH_GENRES);
			
			// Genres travel as one string and are parsed into searchGenres, the inverse of
			// getGenreStringFromList in onSaveInstanceState.
			MangaItem.setGenresListFromStr(searchGenres, strGenres);
			
			// Lowercased with Locale.US so the result does not depend on the device locale; a null
			// value stays null.
			searchTitle = (searchTitle == null) ? searchTitle : searchTitle.toLowerCase(Locale.US);
			searchAuthor = (searchAuthor == null) ? searchAuthor : searchAuthor.toLowerCase(Locale.US);
			
			if (langs != null) 
				searchLangs.addAll(langs);
		}
		
		mWindowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		
		// The adapter starts with its own empty list, then its mMangas field is replaced with this
		// activity's list, so both see the same data.
		adapter = new LoaderAdapter(this, 
				(isGlobalSearch ? R.layout.manga_row : R.layout.loader_row), 
				new ArrayList<LightManga>());
		adapter.mMangas = mangas;
		
		mListMangas = (ListView) findViewById(R.id.lv_load_manga);
		mEditFilter = (EditText) findViewById(R.id.ed_filter);
		mAlphabToggle = (ToggleButton) findViewById(R.id.tb_loader_alphabetical);
		mRatingToggle = (ToggleButton) findViewById(R.id.tb_loader_rating);
		
		final View viewMain = findViewById(R.id.view_main);
		if (viewMain instanceof SlidingPaneLayout) {
			((SlidingPaneLayout) viewMain).setShadowResource(R.drawable.shadow);
		}
		
		mListMangas.setAdapter(adapter);
		
		mListMangas.setOnScrollListener(onScroll);
		mListMangas.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LightManga light = adapter.getItem(position);
				mOpenTask = LoaderActivity.addManga(mActivity, LoaderActivity.this.createMangaItem(light), true, mOpenTask);
			}
		});
		
		if (mEditFilter != null) {
			mEditFilter.addTextChangedListener(new TextWatcher() { 
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every keystroke refilters the list with the whole current text.
					mFilterString = s.toString();
					filterMangas();
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		
		if (!isGlobalSearch && savedInstanceState != null) {
			parserId = savedInstanceState.getLong("parser_id", parserId);
			
			if (parserId != Long.MAX_VALUE) {
				parser = mApp.Parsers.getParserByLocalId(parserId);
				
				title = parser.title;

				// The toggles exist only in some layouts; without them onCreateOptionsMenu adds
				// sort menu items instead.
				if (mAlphabToggle != null && mRatingToggle != null) {
					mAlphabToggle.setOnCheckedChangeListener(sortCheckedChangeListener);
					mRatingToggle.setOnCheckedChangeListener(sortCheckedChangeListener);
					
					// When the parser has no rating sort, the rating toggle is hidden and the
					// alphabetical toggle is disabled, fixing the order to alphabetical.
					mAlphabToggle.setEnabled(parser.useRatingSort);
					mRatingToggle.setVisibility(parser.useRatingSort ? View.VISIBLE : View.INVISIBLE);
				}
			}
		} else {
			title = getString(R.string.global_search);
		}
		
		actBar.setTitle(title);
		
		// initLoader reuses a loader that already exists with the same id, so a recreated activity
		// receives the cached list rather than starting a new load.
		if (isGlobalSearch) {
			loader = getSupportLoaderManager().initLoader(LOADER_GLOBALSEARCH, null, this);
		}
		else if (parserId != Long.MAX_VALUE) {
			loader = getSupportLoaderManager().initLoader(LOADER_MANGALIST, null, this);
		}
		else {
			if (parser != null) {
				createGenresChBoxs(parser.usingGenres);
				filterMangas();
			}
		}
		
		initContextMenu();
		
		mReady = true;
		LayoutInflater inflate = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialogText = (TextView) inflate.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		// The overlay is added to the window in a posted Runnable, which runs on the main looper
		// after onCreate returns.
		mHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{	
				mReady = true;
				// Not focusable and not touchable, so the overlay never takes touches or key input
				// away from the list beneath it.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);
                
                // Set before addView so onDestroy knows the overlay may need removing.
                isAttached = true;
				mWindowManager.addView(mDialogText, lp);
				mDialogText.setVisibility(View.INVISIBLE);
			}                   
		});
		
		// Registered here and deleted in onDestroy, so the shared observable holds this activity
		// only while it is alive.
		mApp.globalData.mangasDataObservable1.addObserver(mangaObserver);
	}
	
	boolean isAttached = false;
	boolean isDestroed = false;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mApp.globalData.mangasDataObservable1.deleteObserver(mangaObserver);
		isDestroed = true;
		// The overlay is removed only if it was added; IllegalArgumentException is caught for the
		// case where the window manager does not hold the view.
		if (isAttached) {
			try {
				mWindowManager.removeView(mDialogText);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		mReady = false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Writes every key onCreate reads back, so a recreated activity restores its mode, parser
		// and search criteria.
		outState.putLong("parser_id", parserId);
		outState.putBoolean(KEY_IS_GLOBAL_SEARCH, isGlobalSearch);
		outState.putString(KEY_SEARCH_TITLE, searchTitle);
		outState.putString(KEY_SEARCH_AUTHOR, searchAuthor);
		outState.putInt(KEY_SEARCH_STAT, searchStatus);
		outState.putStringArrayList(KEY_SEARCH_LANGS, searchLangs);
		outState.putString(KEY_SEARCH_GENRES, MangaItem.getGenreStringFromList(searchGenres));
	}
	
	Observer mangaObserver = new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
		}
	};
	
	/**
	 * Also gates the letter overlay in onScroll, which only shows while sorting is alphabetical.
	 */
	boolean sortAlphabetical = true;
	OnCheckedChangeListener sortCheckedChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Keeps the toggles opposite. setChecked on the other toggle re-enters this listener
			// only if its state actually changes; the nested call finds the first toggle already
			// inverse, so it stops after one level.
			if (buttonView == mAlphabToggle) {
				mRatingToggle.setChecked(!mAlphabToggle.isChecked());
			} else
				mAlphabToggle.setChecked(!mRatingToggle.isChecked());
			

			sortAlphabetical = mAlphabToggle.isChecked();
			
			setSortingByAlphabetical(sortAlphabetical);
		}
	};
	
	OnCheckedChangeListener genreCheckedChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag was set to the genre in createGenresChBoxs.
			MangaGenre genre = (MangaGenre) buttonView.getTag();

			// The adapter keeps the selected genres, and its filter applies them together with
			// mFilterString.
			if (isChecked)
				adapter.addGenre(genre);
			else
				adapter.removeGenre(genre);
			
			filterMangas();
		}
	};
	
	/**
	 * Builds one checkbox per genre in rows of two columns, skipping Magic. Sorting the list in
	 * place reorders the parser's own usingGenres. Called again on refresh or a new load, it
	 * replaces the earlier rows.
	 */
	private void createGenresChBoxs(ArrayList<MangaGenre> list) {
		// The global search layout has no genre table, so nothing is built there.
		if (!isGlobalSearch) {
			Collections.sort(list); 
			
			TableLayout tableLayout = (TableLayout) findViewById(R.id.loader_genres_table);
			if (tableLayout != null)
				tableLayout.removeAllViews();
			TableRow tableRow = null;
			CheckBox ch;
			
			LinearLayout.LayoutParams chParam = new LinearLayout.LayoutParams(
	    			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			chParam.setMargins(0, 0, 5, 0);
			
	    	TableLayout.LayoutParams rowParam = new TableLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    			
	    	TableRow.LayoutParams param = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
	    	param.setMargins(5, 0, 10, 0);
	    
	    	// Counts the boxes in the current row; a new row starts for the first box or after
	    	// two. Example: five genres give rows of 2, 2 and 1.
	    	int column = 0; 
			for (MangaGenre genre : list) {
				if (genre == MangaGenre.Magic) continue;
				
	    	    ch = new CheckBox(this);
				ch.setText(MangaItemHelper.MangaGenreToString(genre, this));
				ch.setTag(genre);
				ch.setTextColor(Color.BLACK);
				// Restores the selection from the adapter. The listener is attached only after
				// setChecked, so restoring does not add the genre again or refilter.
				if (adapter.containsGenre(genre))
					ch.setChecked(true);
				ch.setOnCheckedChangeListener(genreCheckedChangeListener);
				
				// Boxes are still created when the table is absent, but they are not shown.
				if (tableLayout != null) {
					if (column == 2 || tableRow == null)
					{
						tableRow = new TableRow(this);
						tableRow.setGravity(Gravity.FILL);
						tableLayout.addView(tableRow, rowParam);
						column = 0;
					}
					
					tableRow.addView(ch, param);
					column++;
				}
			}	
		}
	}
	
	OnScrollListener onScroll = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			
			// Guards against a position past the filtered adapter's count before reading the item.
			if (firstVisibleItem < adapter.getCount()) {
				LightManga m_item = adapter.getItem(firstVisibleItem);
				
				// mReady is false while the activity is paused or destroyed, so the overlay is
				// left alone then.
				if (mReady && m_item != null && sortAlphabetical) {
					char firstLetter = m_item.title.charAt(0);
					// Visibility changes only when the letter differs from the last one, but the
					// text is refreshed on every scroll event.
					if (!mShowing && firstLetter != mPrevLetter) {
						mShowing = true;
						mDialogText.setVisibility(View.VISIBLE);
					}
					
					mDialogText.setText(((Character)firstLetter).toString());
					// Each scroll event cancels the pending hide and schedules a new one, so the
					// overlay disappears 1500 ms after the last scroll.
					mHandler.removeCallbacks(mRemoveWindow);
					mHandler.postDelayed(mRemoveWindow, 1500); 
					mPrevLetter = firstLetter;
				}
			}
		}
		
	};
	
	public void onResume() {
		super.onResume();
		mReady = true;
	}
	
	public void onPause() {
		// A running open task is cancelled when the activity pauses; mOpenTask itself is kept.
		if (mOpenTask != null && mOpenTask.getStatus() == Status.RUNNING) {
			mOpenTask.cancel(true);
		}
		
		super.onPause();
		mReady = false;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		switch (keyCode) {
		// The hardware search key toggles the filter box; every other key goes to the superclass.
		case KeyEvent.KEYCODE_SEARCH:
			onSearch();
			ret = true;
			break;
		}
		
		if (!ret) ret = super.onKeyUp(keyCode, event);
		
		return ret;
	}
	
	private void onSearch(){
		// In global search mode this does nothing. When the box was visible it is hidden, the list
		// is refiltered, gets focus, and the soft keyboard is closed; the filter text is not
		// cleared.
		if (!isGlobalSearch) {
			int vis = mEditFilter.getVisibility();
			mEditFilter.setVisibility((vis == View.VISIBLE) ? View.GONE : View.VISIBLE);
			
			if (vis == View.VISIBLE) {
				filterMangas();
				mListMangas.requestFocus();
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mListMangas.getWindowToken(), 0);
			}
		}
	}
	
	/**
	 * Keeps the SearchView code, available from Honeycomb on, in a nested class that is only
	 * called after onCreateOptionsMenu checks the SDK level.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	static class WrapFunction {
		public static void setSearchView(final LoaderActivity activity, Menu menu) {
			final SearchView searchView = (SearchView) menu.findItem(R.id.mi_loader_search).getActionView();
			if (searchView != null) {
			    searchView
			            .setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextSubmit(String query) {
						// Returning false leaves the submit action to the SearchView's default
						// handling; filtering already happens as the text changes.
						return false;
					}
					
					@Override
					public boolean onQueryTextChange(String newText) {
						activity.mFilterString = searchView.getQuery().toString();
						activity.filterMangas();
						return true;
					}
				});
			}
		}
	}
	
	void initContextMenu() {
		contextMenu = new IconContextMenu(this, R.menu.loader_context);
		
		contextMenu.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
			@Override
			public void onIconContextItemSelected(MenuItem item, Object info) {
				// The info object is the MangaItem stored with setInfo by the long-click listener
				// below.
				MangaItem mItem = (MangaItem)info;
				
				switch (item.getItemId()) {
				case R.id.mi_browse:
					AppUtils.BrowseUrl(LoaderActivity.this, mItem.MangaLink);
					break;
				case R.id.mi_add:
					// Same path as a tap on a row, but started from the context menu's add item.
					mOpenTask = LoaderActivity.addManga(mActivity, mItem, false, mOpenTask);
					break;
				}
			}
		});
		
		mListMangas.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Builds a fresh MangaItem from the pressed row and hands it to the menu, which
				// returns it as info on selection.
				contextMenu.setInfo(LoaderActivity.this.createMangaItem(adapter.getItem(position)));
				contextMenu.show();
				return true;
			}
		});
	}
	
	private void setSortingByAlphabetical(boolean value) {
    	// The toast uses the application context; the adapter then changes its order and the list
    	// is refiltered.
    	Toast.makeText(mApp, getString(value ? R.string.by_alphabetical : R.string.by_rating), Toast.LENGTH_SHORT).show();

    	adapter.setSortAlphabetical(value);
    	filterMangas();
	}
	
	MenuItem miAlphabetical;
	MenuItem miRating;
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = this.getMenuInflater();
	    inflater.inflate(R.menu.loader_menu, menu);
	    
	    if (isGlobalSearch) {
	    	inflater.inflate(R.menu.global_search, menu);
	    }
	    
	    // The sort items are added to the menu only in parser mode when the layout has no toggles;
	    // miAlphabetical and miRating are set only here.
	    if (!isGlobalSearch && mAlphabToggle == null && mRatingToggle == null) {
	    	inflater.inflate(R.menu.loader_menu_ics, menu);
	    	
	    	miAlphabetical = menu.findItem(R.id.mi_loader_alphabetical);
	    	miRating = menu.findItem(R.id.mi_loader_rating);
	    }
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    	WrapFunction.setSearchView(this, menu);
	        
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
	    case R.id.mi_advanced_search:
	    	// The extras use their own keys (title, author, langs, genres), not the KEY_ constants
	    	// read in onCreate.
	    	Intent intent = new Intent(mApp, AdvancedSearchActivity.class);
            intent.putExtra("title", searchTitle);
            intent.putExtra("author", searchAuthor);
            intent.putExtra("langs", searchLangs);
            intent.putExtra("genres", MangaItem.getGenreStringFromList(searchGenres));
            this.startActivity(intent);
            ret = super.onOptionsItemSelected(item);
            break;
	    case R.id.mi_loader_search:
    		onSearch();
    		break;
	    case R.id.mi_loader_refresh:
	    	// With a loader, forceLoad reruns it and the loading view is shown until
	    	// onLoadFinished. For the parser loader, every load after the first requests a
	    	// download.
	    	if (loader != null) {
	    		loader.forceLoad();
	    		ViewHelper.beginSetEmptyView(mActivity, R.id.view_main, R.id.view_loading);
	    	}
	    	else if (parser != null) {
				createGenresChBoxs(parser.usingGenres);
				filterMangas();
	    	}
	    	break;
	    case R.id.mi_loader_alphabetical:
	    case R.id.mi_loader_rating:
	    	// The two items act as one switch: choosing either one flips the alphabetical item and
	    	// sets the rating item to its inverse.
	    	boolean checked = !miAlphabetical.isChecked();
	    	
	    	miAlphabetical.setChecked(checked);
	    	miRating.setChecked(!checked);

	    	setSortingByAlphabetical(checked);
	    	break;
	    default:
	    	ret = super.onOptionsItemSelected(item);
	    	break;
	    }
	    
	    return ret;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		DebugUtils.Logging(Log.VERBOSE, TAG, "<back_to_main>ResCode" + "=" + String.valueOf(resultCode));
		
		switch (requestCode) {
		case MANGA_ADD_ID:
			if (resultCode == RESULT_OK) {
				// Finds the first row whose link equals the returned manga's link, attaches the
				// manga to it, then refilters so the row reflects it.
				MangaItem manga = data.getParcelableExtra("manga");
				for (int i = 0; i < adapter.getCount(); i++) {
					LightManga light = adapter.getItem(i);
					if (light.getLink().equals(manga.MangaLink)) {
						light.manga = manga;
						break;
					}
				}
				
				filterMangas();
			}
			break;
		}
	}
	
	@Override
	public Loader<ArrayList<LightManga>> onCreateLoader(int id, Bundle args) {
		Log.d(TAG, "LoaderCursor->onCreateLoader " + id);

		// The loading view is shown here and hidden in onLoadFinished, but only when that result
		// is non-null.
		ViewHelper.beginSetEmptyView(mActivity, R.id.view_main, R.id.view_loading);
		
		Loader<ArrayList<LightManga>> loader = null;
		switch (id) {
		case LOADER_MANGALIST:
			loader = new RefreshingListAsyncLoader(mActivity, mApp, parserId);
			break;
		case LOADER_GLOBALSEARCH:
			// The criteria are read when the loader is created; the loader keeps references to the
			// same language and genre lists.
			loader = new GlobalSearchAsyncLoader(mActivity, mApp, 
					searchTitle, searchAuthor, searchLimit, searchStatus, searchLangs, searchGenres);
		}
		
        return loader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<LightManga>> loader, ArrayList<LightManga> data) {
		int id = loader.getId();
		
		Log.d(TAG, "LoaderCursor->onLoadFinished " + id  + " , " + data);
		
		// A null result leaves the current list and the loading view as they are.
		if (data != null) {
			adapter.clear();
			
			mangas.clear();
			
			for (LightManga light : data) {
				adapter.add(light);
				mangas.add(light);
			}
			
			filterMangas();
			
			// Only the parser list has a genre table, built from that parser's usingGenres.
			if (id == LOADER_MANGALIST) {
				ParserClass parser = mApp.Parsers.getParserByLocalId(parserId);
				createGenresChBoxs(parser.usingGenres);
			}
			
			ViewHelper.endSetEmptyView(mActivity, R.id.view_main, R.id.view_loading);
		}
	}
	
	private void filterMangas() {
		// Filter.filter runs asynchronously and publishes its result later; notifyDataSetChanged
		// redraws with the current contents right away.
		adapter.getFilter().filter(mFilterString);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<LightManga>> loader) {
		// Both lists are cleared together so the adapter keeps no items from the reset loader.
		mangas.clear();
		adapter.clear();
	}

	/**
	 * Only hides the overlay; it stays attached to the window until onDestroy removes it.
	 */
	private void removeWindow() {
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}
	
	private final class RemoveWindow implements Runnable {
		public void run() {
			removeWindow();
		}
	}
	
	/**
	 * One shared instance, so removeCallbacks in onScroll can cancel the pending hide before
	 * posting it again.
	 */
	private RemoveWindow mRemoveWindow = new RemoveWindow();

	/**
	 * Copies a list row into a new MangaItem. The cover host comes from this activity's parser or
	 * is empty when no parser is set. The id is copied only when the row is already linked to a
	 * library manga.
	 */
	public MangaItem createMangaItem(LightManga light) {
		MangaItem manga = MangaItem.CreateMangaItem();
	    manga.parserId = light.parser.parserId;
	    manga.parserUri = light.parser.getParserUri();
	    manga.ParserTitle = light.parser.title;
	    manga.Title = light.title;
	    manga.Author = light.author;
	    manga.GenreList.addAll(light.genres);
	    manga.Directory = light.getDirectory(ApplicationEx.AppDir); 
	    manga.MangaLink = light.getLink(); 
	    manga.ImageLink = light.getCoverLink(this.parser != null ? this.parser.coverHost : ""); 
	    manga.Uniq = light.getUniq(); 
	    manga.Status = light.getStatus();
	    if (light.manga != null) {
	    	manga.id = light.manga.id; 
	    }

		return manga;
	}
	
	/**
	 * Static, so it takes the activity and the previous task and returns the task the caller
	 * should keep. It refuses a manga whose id is not Long.MAX_VALUE, treating it as already
	 * installed, and refuses while the previous task is still running.
	 */
	public static OpenMangaAsyncTask addManga(final Activity activity, MangaItem m_item, final boolean fin, OpenMangaAsyncTask openTask) {
		ApplicationEx app = ((ApplicationEx)activity.getApplication());
		
		if (m_item.id != Long.MAX_VALUE) {
			Toast.makeText(app, String.format("Manga \"%s\" already installed", m_item.Title), Toast.LENGTH_SHORT).show();
			return openTask;
		}
		else if (openTask != null && openTask.getStatus() == Status.RUNNING) {
			Toast.makeText(app, "Process opened already started...", Toast.LENGTH_SHORT).show();
			return openTask;
		}
		else {
			// The listener shows the loading view on start and hides it on finish. A non-null
			// result opens MangaInfoActivity with MANGA_ADD_ID, so the result returns to that
			// activity's onActivityResult.
			openTask = new OpenMangaAsyncTask(app, new IOpenProcessListener() {
				@Override
				public void onStart() {
					ViewHelper.beginSetEmptyView(activity, R.id.view_main, R.id.view_loading);
				}

				@Override
				public void onFinnish(MangaItem result, String mangaCont) {
					ViewHelper.endSetEmptyView(activity, R.id.view_main, R.id.view_loading);
					
					if (result != null)
						MangaInfoActivity.startInfoActivity(activity, result, mangaCont, MANGA_ADD_ID);
				}
			});
			openTask.execute(m_item);
		}
		
		return openTask;
	}
	
	private static class RefreshingListAsyncLoader extends AsyncTaskLoader<ArrayList<LightManga>> {
		final ApplicationEx app;
		final long parserId;
		
		/**
		 * Caches the last delivered list; onStartLoading redelivers it instead of loading again.
		 */
		ArrayList<LightManga> data;

		/**
		 * False for the first load and true after any load, so only later loads (e.g. refresh via
		 * forceLoad) pass true to getLightMangaList.
		 */
		boolean forceDownload;

		public RefreshingListAsyncLoader(Context c, ApplicationEx app, long parserId) {
			super(c);
			
			this.app = app;
			this.parserId = parserId;
		}
		
		@Override
		protected void onStartLoading() {
			if (data != null)
				deliverResult(data);
			else
				forceLoad();
		}
		
		@Override
		public ArrayList<LightManga> loadInBackground() {
			Log.d(TAG, "LoaderCursor->loadInBackground " + parserId);

			ParserClass parser = app.Parsers.getParserByLocalId(parserId);
			ArrayList<LightManga> res = parser.getLightMangaList(forceDownload);
			
			if (res != null) {
				for (LightManga light : res) {
					// Links each row to the library manga looked up by its link; createMangaItem
					// later copies that manga's id.
					light.manga = app.globalData.getMangaByLink(light.getLink());
				}
			}
			
			forceDownload = true;
			return res;
		}

		@Override
		public void deliverResult(ArrayList<LightManga> data) {
			super.deliverResult(data);
			// Stored after delivery, so a later onStartLoading can hand the same list back.
			this.data = data;
		}
		
		@Override
		public void forceLoad() {
			super.forceLoad();
		}
	}
	
	/**
	 * Its search criteria are fixed when it is constructed; a new search needs a new loader.
	 */
	private static class GlobalSearchAsyncLoader extends AsyncTaskLoader<ArrayList<LightManga>> {
		final ApplicationEx app;
		final String searchTitle;
		final String searchAuthor;
		final ArrayList<String> searchLangs;
		final ArrayList<MangaGenre> searchGenres;
		
		ArrayList<LightManga> data;
		
		public GlobalSearchAsyncLoader(Context c, ApplicationEx app, 
				String title, String author, int limit, int status, ArrayList<String> langs, ArrayList<MangaGenre> genres) {
			super(c);
			
			this.app = app;
			this.searchTitle = title;
			this.searchAuthor = author;
			this.searchLangs = langs;
			this.searchGenres = genres;
		}
		
		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			
			// Same caching as the parser loader: a delivered list is returned again, otherwise a
			// background load starts.
			if (data != null)
				deliverResult(data);
			else
				forceLoad();
		}
		
		@Override
		public ArrayList<LightManga> loadInBackground() {
			Log.i(TAG, "doInBackground.begin");

			ArrayList<LightManga> res = app.ftHelper.getSearchMangas2(searchTitle, searchAuthor, searchLangs, searchGenres, 0);
			
			if (res != null) {
				for (LightManga light : res) {
					// Same library lookup as the parser loader, so rows already in the library
					// carry their manga.
					light.manga = app.globalData.getMangaByLink(light.getLink());
				}
			}
			
			return res;
		}

		@Override
		public void deliverResult(ArrayList<LightManga> data) {
			super.deliverResult(data);
			this.data = data;
		}
		
	}
}
