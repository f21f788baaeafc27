/*
 * Shows the manga library as swipeable pages, one per category, each page a grid of manga tiles,
 * with a TitlePageIndicator naming the pages above a ViewPager. onCreateView inflates the layout,
 * builds the pager and its category pages, and subscribes to the shared manga data observable and
 * the LIB_CHANGE broadcast; onDestroyView releases all of these. Changes to the category list come
 * through the app.Categories callback, which adds, removes or moves entries of the categories list
 * that backs the pager adapter. refreshMangas sorts the public manga list into each page's items
 * and then redraws every adapter. The number of grid columns is worked out from the measured grid
 * width and the screen density.
 */
package org.welvovan.mangawatchman.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.view.MangaShelves;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.MangaHostActivity;
import org.welvovan.mangawatchman.adapters.MangaCategoryAdapter;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.GlobalDataHelper;
import org.welvovan.mangawatchman.helpers.MangaContextMenu;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.CategoryItems;
import org.welvovan.mangawatchman.items.MangaItem;

public class LibraryFragment extends Fragment{
	/**
	 * Broadcast action; when this fragment receives it, initCtrls rebuilds the pager and all
	 * category pages.
	 */
	public static final String ACTION_LIB_CHANGE="org.welvovan.mangawatchman.LIB_CHANGE";
	/**
	 * Action of the broadcast sent on every page selection, carrying the new page index under
	 * KEY_PAGE_INDEX.
	 */
	public static final String MSG_LIBRARY_PAGE_CHANGED="lib_page_change";
	public static final String KEY_PAGE_INDEX = "page_index";	
	private static final String TAG="LibraryFragment";
	private static final int
		OPEN_DIALOG_CODE=337;
	public final static String MANGA_REFRESH_LIST="MANGA_REFRESH";
	/**
	 * When true, the home category (id 0) lists only mangas with no categories and is titled as
	 * unsorted; when false, it lists every manga and is titled as all. Static, so every instance
	 * shares it.
	 */
	public static boolean PrefUseCategoryAllLikeUnsort=true;
	/**
	 * One entry per pager page, in page order. MangaCategoryAdapter is given this same list, so
	 * any change to it must be followed by notifyDataSetChanged on mAdapter and mTitleIndicator.
	 */
	private ArrayList<MangaCategoryAdapter.ViewCategoryItem> categories = new ArrayList<>();
	
	private ApplicationEx app;
	private Activity mActivity;
	private ViewPager mPager;
	private TitlePageIndicator mTitleIndicator;
	private ViewGroup mContentView;
	private ImageFetcher mImageFetcher;
	private MangaCategoryAdapter mAdapter;
	/**
	 * Manga whose cover image is replaced when an OPEN_DIALOG_CODE result arrives; cleared after
	 * the copy.
	 */
	private MangaItem mangaItemRequest;
	private MangaContextMenu contextMenu;
	/**
	 * Optional page-change callback; it is skipped while null.
	 */
	public OnLibraryPageListener onLibraryPageListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		contextMenu = new MangaContextMenu(getActivity());
		mActivity = getActivity();
		app = ((ApplicationEx) mActivity.getApplication());
		app.homeCategory.setTitle(app.getString(PrefUseCategoryAllLikeUnsort?R.string.category_unsort:R.string.category_all));
        mImageFetcher = app.getImageFetcher1(getActivity());
		if (app.AppLoadAfterUpdateCount == 0) mImageFetcher.clearCache();
		Log.i(TAG, "InitCtrls");
		// On a recreated view, dropping the old pager and indicator makes initCtrls look them up
		// in the newly inflated layout instead of swapping a pager inside the old one.
		if (mContentView != null) {
			mPager = null;
			mTitleIndicator = null;
		}
		mContentView = (ViewGroup) inflater.inflate(R.layout.library_fragm, null);
		mContentView.setDrawingCacheEnabled(false);
		initCtrls();
		// Both registrations are undone in onDestroyView and must stay paired with it.
		app.globalData.mangasDataObservable1.addObserver(libraryObserver);
		IntentFilter i = new IntentFilter(ACTION_LIB_CHANGE);
		getActivity().registerReceiver(receiver, i);
		return mContentView;
	}	

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroy");
		categories.clear();
		mPager.removeAllViews();
		super.onDestroyView();
		app.globalData.mangasDataObservable1.deleteObserver(libraryObserver);
		app.Categories.onCategoryChange = null;
		mImageFetcher.closeCache();
		getActivity().unregisterReceiver(receiver);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Stops pending image loads early and writes the cache out while the fragment is not
		// visible.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}
	@Override
	public void onResume() {
		super.onResume();
        boolean useCategoryAllLikeUnsort = LibraryFragment.PrefUseCategoryAllLikeUnsort;
		mImageFetcher.setExitTasksEarly(false);
		// Posted on the content view, so the refresh runs on the UI thread about 100 ms after
		// resume.
		mContentView.postDelayed(new Runnable() {
			@Override public void run() { refreshMangas();}}, 100);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	private void recalcLibraryLayouts() {
		for (MangaCategoryAdapter.ViewCategoryItem viewCat : categories) {
			if (viewCat.rootView != null && mPager.indexOfChild(viewCat.rootView)>=0)
				recalcGridLayout((MangaShelveAdapter)viewCat.adapter, (GridView)viewCat.rootView);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "<back_to_main>ReqCode="+String.valueOf(requestCode)+" ResCode="+String.valueOf(resultCode));
		// The picked file path is store_dir plus a separator plus open_file. It is copied over the
		// manga's image file, and then every page is redrawn so the new cover shows.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case OPEN_DIALOG_CODE:
					if (mangaItemRequest != null) {
						String file = data.getStringExtra("store_dir");
						file = GlobalLinksUtils.addPathSlash(file)+data.getStringExtra("open_file");
						GlobalFilesUtils.copyFile(file, mangaItemRequest.getImageFile(),true,null);
						mangaItemRequest = null;
						for (MangaCategoryAdapter.ViewCategoryItem cat : categories) {
							if (cat.adapter != null)
								cat.adapter.notifyDataSetChanged();
						}
					}
					break;
				default:
					break;
			}
		}
	}
	/**
	 * Both accessors go through the indicator, which keeps the pager on the same page.
	 */
	public int getSelectScreen(){
		return mTitleIndicator.getCurrentItem();
	}
	public void selectScreen(int screen) {
		mTitleIndicator.setCurrentItem(screen);		
	}
	/**
	 * A null argument means the manga list itself changed and needs to be sorted again; a Syncer
	 * argument only needs the existing pages redrawn.
	 */
	private Observer libraryObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if (data==null) {		
				refreshMangas();
			}
			else if (data instanceof GlobalDataHelper.Syncer) {
				categoriesDataSetChanged();
			}
		}
	};
	/**
	 * Опрашивает все каталоги и обновляет манги.
	 */
	private void refreshMangas() {
		// Guards calls that arrive before onCreateView has set app.
		if (app==null) return;
		app.homeCategory.setTitle(app.getString(PrefUseCategoryAllLikeUnsort?R.string.category_unsort:R.string.category_all));
		MangaCategoryAdapter.ViewCategoryItem home = null;
		// Empties every page and finds the home page, which is the one whose CategoryItem has id
		// 0.
		for (MangaCategoryAdapter.ViewCategoryItem cat : categories) {
			cat.items.clear();
			if (cat.object instanceof CategoryItem &&  ((CategoryItem)cat.object).id==0)
					home=cat;
		}
        ArrayList<BaseMangaItem> mangas = new ArrayList<BaseMangaItem>();
		app.globalData.getPublicMangaList(mangas);
		// Example: a manga with Categories [3] goes only to the page of category 3 when
		// PrefUseCategoryAllLikeUnsort is true, and to both home and category 3 when it is false.
		// Every list entry is cast to MangaItem, and every page object to CategoryItem.
		for(int i=0;i<mangas.size();i++){
			MangaItem manga = (MangaItem)mangas.get(i);
			if (home!=null)
				if (PrefUseCategoryAllLikeUnsort) {
					if (manga.Categories.size()==0)
						home.items.add(manga);
				}
				else
					home.items.add(manga);
			for (MangaCategoryAdapter.ViewCategoryItem cat : categories) {
				if (manga.Categories.contains(((CategoryItem)cat.object).id))
					cat.items.add(manga);
			}
		}
		categoriesDataSetChanged();
	}
	/**
	 * Redraws each page's grid and then the pager and titles, because page contents and page count
	 * can both have changed.
	 */
	private void categoriesDataSetChanged() {
		for (MangaCategoryAdapter.ViewCategoryItem cat : categories) {
			if (cat.adapter != null)
				cat.adapter.notifyDataSetChanged();
		}
		mAdapter.notifyDataSetChanged();
		mTitleIndicator.notifyDataSetChanged();				
	}
	/**
	 * Opens the shared context menu for the pressed item; returning true consumes the press so no
	 * click follows.
	 */
	AdapterView.OnItemLongClickListener onMangaLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override public boolean onItemLongClick(AdapterView<?> p, View v, int position,
				long id) {
			contextMenu.setInfo(p.getItemAtPosition(position));
			contextMenu.show();
			return true;
		}
	}; 

	/**
	 * The first call uses the pager from the layout. Later calls, from the LIB_CHANGE broadcast,
	 * put in a new pager with the same id and clear categories, so every page is rebuilt from
	 * scratch.
	 */
	private void initCtrls() {
		if (mPager == null) {
			mTitleIndicator = (TitlePageIndicator) mContentView.findViewById(R.id.title_indicator);
			mPager = (ViewPager) mContentView.findViewById(R.id.viewpager);
		}
		else {
			mContentView.removeView(mPager);
			mPager = new ViewPager(mActivity);
			mPager.setId(R.id.viewpager);
			// Zero height with weight 1 lets the pager fill the vertical space the LinearLayout
			// has left under the indicator.
			mPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
			mContentView.addView(mPager);
			categories.clear();
		}
		mAdapter = new MangaCategoryAdapter(mActivity, categories);
		mPager.setAdapter(mAdapter);
		// The listener is given to the indicator, which passes on the page events of the pager it
		// is attached to.
		mTitleIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
				@Override
				public void onPageSelected(int position) {
					if (onLibraryPageListener!=null) 
						onLibraryPageListener.onPageChanged(position);
					getActivity().sendBroadcast(new Intent(MSG_LIBRARY_PAGE_CHANGED).putExtra(KEY_PAGE_INDEX, position));
				}				
			});
		mTitleIndicator.setViewPager(mPager);
		
		// Оживить закладки
		app.Categories.onCategoryChange = new CategoryItems.IOnCategoryChange() {
			@Override
			public void addCategory(CategoryItem value) {
				// Passing the entry's own rootView and adapter lets addCategoryToWorkspace reuse
				// them if they are set and build a new grid otherwise.
				MangaCategoryAdapter.ViewCategoryItem viewItem = new MangaCategoryAdapter.ViewCategoryItem(value);
				categories.add(viewItem);
				addCategoryToWorkspace(viewItem, viewItem.rootView, viewItem.adapter);
				mAdapter.notifyDataSetChanged();
				mTitleIndicator.notifyDataSetChanged();
			}
			@Override
			public void removeCategory(int index, CategoryItem value) {
				if (mTitleIndicator.getCurrentItem()==index)
					mTitleIndicator.setCurrentItem(index);
				for (MangaCategoryAdapter.ViewCategoryItem viewItem : categories) {
					// Matches by reference. The loop breaks right after the removal because
					// continuing the for-each after remove would throw
					// ConcurrentModificationException.
					if (viewItem.object == value) {
						viewItem.adapter.clear();
						categories.remove(viewItem); break;
					}
				}
				mAdapter.notifyDataSetChanged();
				mTitleIndicator.notifyDataSetChanged();
			}
			@Override
			public void notifyChange() {
				refreshMangas();
			}
			@Override
			public void reorderCategory(int fromIndex, int toIndex) {
				// Writes every category except home through insertCategory before moving the page
				// entry; fromIndex and toIndex are positions in page order.
				for(CategoryItem item : app.Categories)
					if (item != app.homeCategory) app.DBAdapter.insertCategory(item);
				MangaCategoryAdapter.ViewCategoryItem viewItem = categories.remove(fromIndex);
				categories.add(toIndex, viewItem);
				mAdapter.notifyDataSetChanged();
				mTitleIndicator.notifyDataSetChanged();			
			}
		};
		loadCategories(false);
	}
	
	/**
	 * With reload, or when app.Categories is empty, rebuilds the categories from the database:
	 * home is added first as page 0, then one category per row, while i tracks each row's page
	 * index. Example: if the third row is the default, defaultNum is 3. If no row is the default,
	 * home is marked default and page 0 is selected.
	 */
	private void loadCategories(boolean reload) {
		int defaultNum=-1;
		if (reload || app.Categories.size()==0) {
			// Removing from the end keeps the indexes still to be visited valid; each removal goes
			// through removeCategory.
			for (int i=app.Categories.size()-1;i>=0;i--)
				app.Categories.removeCategory(app.Categories.get(i));
			categories.clear();
			mAdapter.notifyDataSetChanged();
			mTitleIndicator.notifyDataSetChanged();
			app.Categories.addCategory(app.homeCategory);
			mAdapter.notifyDataSetChanged();
			mTitleIndicator.notifyDataSetChanged();
			int i=1;
			Cursor c = app.DBAdapter.getAllCategories();
			try {
				if (c.moveToFirst()) do {
					CategoryItem item=new CategoryItem(c);					
					app.Categories.addCategory(item);					
					mAdapter.notifyDataSetChanged();
					mTitleIndicator.notifyDataSetChanged();
					if (item.isDefault)	defaultNum=i;
					i++;
				} while (c.moveToNext());
			} finally { DBAdapter.closeCursor(c); }
			if (defaultNum<0) {
				app.homeCategory.setIsDefault(true);
				defaultNum=0;
			}
			if (defaultNum >=0 && defaultNum <app.Categories.size()){
				mTitleIndicator.setCurrentItem(defaultNum);
				Log.i(TAG, "Set Default Screen "+defaultNum);
			}
		}
		else
		{
			// Copies the categories and adds each back through addCategory, so the callback
			// creates a page for each one again in the current categories list.
			ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();
			items.addAll(app.Categories);
			app.Categories.clear();
			for (CategoryItem i : items)
				app.Categories.addCategory(i);
		}
		// Pages exist now, so the mangas can be sorted into them.
		refreshMangas();
	}
	
	/**
	 * Builds a grid only when no view is given. The adapter wraps item.items, so the changes
	 * refreshMangas makes to items show after notifyDataSetChanged. The view and adapter are
	 * stored on the entry for the pager adapter to display.
	 */
	private void addCategoryToWorkspace(MangaCategoryAdapter.ViewCategoryItem item, View v, ArrayAdapter<MangaItem> aItems)
	{
		if (v == null) {
			MangaShelveAdapter mangasAdapter;
			if (aItems==null)
				aItems = mangasAdapter = new MangaShelveAdapter(mActivity, item.items, mImageFetcher);
			else
				mangasAdapter = (MangaShelveAdapter)aItems;
			GridView grid;
			// The classic setting uses the MangaShelves grid; otherwise a plain GridView with a
			// solid background is used.
			if (MangaShelveAdapter.PrefLibraryClassic)
				grid = new MangaShelves(mActivity);
			else {
				grid = new GridView(mActivity);
				grid.setBackgroundResource(R.color.design_color2);
			}
			recalcGridLayout(mangasAdapter, grid);
			grid.setAdapter(aItems);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> adapter, View v, final int position, long count) {
						// Reads the manga from the grid's adapter and opens it by id and title,
						// passing the tapped view.
						final MangaItem manga = ((MangaShelveAdapter)adapter.getAdapter()).getItem(position);
						MangaHostActivity.openManga(mActivity, manga.id, manga.Title,v);
					}
			});
			grid.setOnItemLongClickListener(onMangaLongClickListener);
			v = grid;	
		}
		item.rootView=v;
		item.adapter=aItems;
	}
	
	/**
	 * The listener stays registered, so columns and tile size are recomputed on every layout pass
	 * of the grid, such as after rotation.
	 */
	private void recalcGridLayout(final MangaShelveAdapter magasAdapter, final GridView grid) { 
		grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		       @Override
		       public void onGlobalLayout() { 
	        	   int childSize = onGridLayout(mActivity, grid); 
	        	   // Only non-classic tiles are resized to the computed column width.
	        	   if (!MangaShelveAdapter.PrefLibraryClassic)magasAdapter.setItemSize(childSize);
		       } 
		});
	}
	
	public int getPageIndex() {
		return mTitleIndicator.getCurrentItem();
	}
	
	/**
	 * If the left list padding is 0, tile_padding is applied to all four sides and used as both
	 * side paddings. An unmeasured grid (width 0) returns 1 and keeps its columns. Example: width
	 * 1080 px, paddings 16 each, densityDpi 480 gives inner 1048 px, which is 349.3 dp; 349.3/200
	 * rounds to 2 columns, so the child size is 524.
	 */
	public static int onGridLayout(Activity activity, GridView grid) {
		DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    final int dpi=metrics.densityDpi;
		int lp=grid.getListPaddingLeft();
		int rp=grid.getListPaddingRight();
		int w;
		if (lp==0){
			w=(int)activity.getResources().getDimension(R.dimen.tile_padding);
			grid.setPadding(w,w,w,w);
			rp=w;
			lp=w;
		}
		w=grid.getMeasuredWidth();
		final int child_size;
		if (w == 0)
			child_size=1;
		else {
			w=(w-lp-rp);
			// at least one column, otherwise narrow grids divide by zero
			int colCount=Math.max(1, Math.round(w/(dpi/160f)/200));
			child_size=w/colCount;
			grid.setNumColumns(colCount);
		}		
		return child_size;
	}

	/**
	 * Told the new index each time the user selects a page.
	 */
	public interface OnLibraryPageListener {
		void onPageChanged(int pageIndex);
	}
	/**
	 * Only the LIB_CHANGE action rebuilds the pages; other actions are ignored.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String a=intent.getAction();
			if (a!=null&&a.equals(ACTION_LIB_CHANGE)) {
				initCtrls();
			}
		}
	};
}
