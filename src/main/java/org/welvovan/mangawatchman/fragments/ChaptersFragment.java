package org.welvovan.mangawatchman.fragments;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SearchView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.AppUtils;
import org.welvovan.common.DebugUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.DownloadQueueActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.adapters.ChaptersAdapter;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.helpers.ChapterContextMenu;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.parser.ParserClass;

public class ChaptersFragment extends BaseMangaFragment {
	private static String TAG = "ChaptersActivity";
	public static final int MENU_ITEM_SET_UNREAD = 8;
	
	ChapterContextMenu 		chapterContextMenu;
	private View 			mContentView;
	private ChaptersAdapter mListAdapter;
	private PullToRefreshListView mListChapters;
	private EditText mEditFilter;
	private ImageButton mBtnSort;
	private CheckBox mCheckDownloaded;
	private CheckBox mCheckBookmarked;
	private CheckBox mCheckReaded;
	private CheckBox mCheckUnreaded;
	private DownloadedReciever mRecieverDownloaded;

	private RefreshingAsyncTask	mRefresher;
	private boolean mSortDown = false;
	private boolean mUnreaded = false;
	private boolean mReaded = false;
	private boolean mDownloaded = false;
	private boolean mBookmarked = false;
	private String 	mFilterString = "";
	
	private ActionWorker mActionWorker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mContentView = inflater.inflate(R.layout.chapters_fragm, null); 
		mContentView.setDrawingCacheEnabled(false);
		initCtrl();
		return mContentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initContextMenu();
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
		mListChapters = null;
		if(mRefresher!= null && mRefresher.getStatus() == AsyncTaskEx.Status.RUNNING){
			mRefresher.cancel(true);
		}
		mRefresher = null;
		if(mManga!=null){
			MangaItem manga = mApp.globalData.getMangaById(mManga.id);
			if(manga!=null){
				manga.setPrefs(mSortDown, mUnreaded, mReaded,mDownloaded, mBookmarked);
			}
			mManga.setPrefs(mSortDown, mUnreaded, mReaded,mDownloaded, mBookmarked);
			new AsyncTaskEx<MangaItem, Void, Void>(){
				@Override
				protected Void doInBackground(MangaItem... params) {
					mApp.DBAdapter.insertManga(params[0]);
					return null;
				}
				
			}.execute(mManga);
		
			mManga = null;
		}
	}

	@Override
	public void onResume() {
		mRecieverDownloaded = new DownloadedReciever();
		mActivity.registerReceiver(mRecieverDownloaded, new IntentFilter("DOWNLOAD_FINISH"));	
		filterChapters();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if(mRecieverDownloaded != null){
			mActivity.unregisterReceiver(mRecieverDownloaded);
			mRecieverDownloaded = null;
		}
	}
	


	@Override
	public void loadManga(MangaItem item) {
		super.loadManga(item);
		mSortDown = mManga.prefSortDown;
		mUnreaded = mManga.prefUnread;
		mReaded = mManga.prefRead;
		mDownloaded = mManga.prefDownloaded;
		mBookmarked = mManga.prefBookmarks;
	
		mCheckUnreaded.setChecked(mManga.prefUnread);
		mCheckReaded.setChecked(mManga.prefRead);
		mCheckDownloaded.setChecked(mManga.prefDownloaded);
		mCheckBookmarked.setChecked(mManga.prefBookmarks);

		mListAdapter.mChapters = item.Chapters;
		for(int i =0; i< item.Chapters.size(); i++){
			ChapterItem chItem = (ChapterItem) item.Chapters.get(i);
			mListAdapter.add(chItem);   
		}

		syncFilters();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chapters_menu, menu);
		if(Build.VERSION.SDK_INT>=11){
			WrapFunction.setSearchView(this, menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.mi_chapters_refresh:
			refreshProc(false);
			result = true;
			break;
		case R.id.mi_chapter_search:
			onSearch();
			result = true;
			break;
		case R.id.mi_chapter_select_all:{
				for(int i =0; i<mListAdapter.getCount(); i++){
					ChapterItem chItem = mListAdapter.getItem(i);
					addItemInGroup(chItem);
				}
			}
			result = true;
			break;
		case R.id.mi_download_one_chapter:
			downloadNext(1);
			result = true;
			break;
		case R.id.mi_download_two_chapters:
			downloadNext(2);
			result = true;
			break;
		case R.id.mi_download_three_chapters:
			downloadNext(3);
			result = true;
			break;
		case R.id.mi_download_five_chapters:
			downloadNext(5);
			result = true;
			break;
		case R.id.mi_download_ten_chapters:
			downloadNext(10);
			result = true;
			break;
		case R.id.mi_download_all_chapters:
			downloadNext(1000);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void downloadNext(int max){
		int n = 0;
		for(int i=0;i<mManga.Chapters.size()&&n<max;i++){
			ChapterItem chItem = (ChapterItem) mManga.Chapters.get(i);
			if(!chItem.isRead && !DownloadService.isChapterDownloading(chItem.id) && !chItem.checkDownload(this.mManga.parserId)){
				downloadChapter(chItem,false);
				n++;
			}
		}
		filterChapters();
	}

	
	void initCtrl(){
		mListChapters = (PullToRefreshListView) mContentView.findViewById(R.id.lv_chapters);
		mEditFilter = (EditText)mContentView.findViewById(R.id.ed_filter_chapters);
		mBtnSort = (ImageButton) mContentView.findViewById(R.id.btn_sorting);
		mCheckUnreaded = (CheckBox) mContentView.findViewById(R.id.checked_unreaded);
		mCheckReaded = (CheckBox) mContentView.findViewById(R.id.checked_readed);
		mCheckDownloaded = (CheckBox) mContentView.findViewById(R.id.checked_downloaded);
		mCheckBookmarked = (CheckBox) mContentView.findViewById(R.id.checked_bookmarked);
		
		mListAdapter = new ChaptersAdapter(mActivity, new ArrayList<ChapterItem>());
		mListChapters.getAdapterView().setAdapter(mListAdapter);
		mListChapters.getAdapterView().setFastScrollEnabled(true);

		mListChapters.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refreshProc(true);
				}
			});
		
		mListAdapter.DoClick = onButtonClick;
		mListAdapter.DoChapterClick = onChapterClick;
		mListAdapter.DoChapterLongClick = onChapterLongClick;
		mListAdapter.DoCheckClickChapterListener = onCheckChapterListener;
		
		mEditFilter.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mFilterString = s.toString();
				filterChapters();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		mCheckUnreaded.setOnClickListener(onCheckClickListener);
		mCheckReaded.setOnClickListener(onCheckClickListener);
		mCheckDownloaded.setOnClickListener(onCheckClickListener);
		mCheckBookmarked.setOnClickListener(onCheckClickListener);
		
		mBtnSort.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSortDown = mSortDown?false:true;
				syncFilters();
			}
		});
		mBtnSort.setImageResource(mSortDown?R.drawable.ic_up:R.drawable.ic_down);
		mListAdapter.setSortDown(mSortDown);
		
		mCheckUnreaded.setChecked(mUnreaded);
		mCheckReaded.setChecked(mReaded);
		mCheckDownloaded.setChecked(mDownloaded);
		mCheckBookmarked.setChecked(mBookmarked);
	}
	
	void initContextMenu(){
		chapterContextMenu = new ChapterContextMenu(getActivity(), true, new ChapterContextMenu.OnDataSetChangedListener() {
			
			@Override
			public void notifyDataSetChanged() {
				filterChapters();
			}
		});
	}
	
	private void onSearch(){
		int vis = mEditFilter.getVisibility();
		
		mEditFilter.setVisibility( vis == View.VISIBLE ? View.GONE : View.VISIBLE);
		
		if (vis ==View.VISIBLE) {
			filterChapters();
			mListChapters.requestFocus();
			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mListChapters.getWindowToken(), 0);
		}
	}
	
	private void refreshProc(boolean pullToRefresh){
		if(mRefresher == null || mRefresher.getStatus().equals(AsyncTaskEx.Status.FINISHED)){
			mRefresher = new RefreshingAsyncTask(pullToRefresh, mManga);
			mRefresher.execute();
		}
	}
	
	
	private void filterChapters() {
		if(mListAdapter!= null && mManga != null){
			for(int i=0; i< mListAdapter.getCount(); i++){
				ChapterItem chItem = mListAdapter.getItem(i);
				chItem.checkDownload(this.mManga.parserId);
			}
					
			mListAdapter.getFilter().filter(mFilterString);
			mListAdapter.notifyDataSetChanged();
		}
	}

	View.OnClickListener onCheckChapterListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			CheckBox box = (CheckBox)v;
			boolean checked = box.isChecked();
			ChapterItem item = (ChapterItem)box.getTag();
			
			if(checked){
				addItemInGroup(item);
			}else{
				removeFromGroup(item);
			}
		}
	};

	boolean alreadyInMode = false;
	void addItemInGroup(ChapterItem value){
		startGroupIfNeeded();
		
		if(!mListAdapter.GroupItems.contains(value)){
			mListAdapter.GroupItems.add(value);
		}
		refreshGroup();
	}
	
	void removeFromGroup(ChapterItem value){
		if(mListAdapter.GroupItems.contains(value)){
			mListAdapter.GroupItems.remove(value);
		}
		refreshGroup();
		stopGroupIfNeeded();
	}
	
	
	private ActionMode actionMode;
	
	
	
	/*
	 *  Start Action Mode
	 * */
	void startGroupIfNeeded(){
		ActionBarActivity activity = (ActionBarActivity) getActivity();
		boolean selected_mode =  (this.actionMode != null);
		if(selected_mode && !alreadyInMode){
			actionMode.finish();
			actionMode = null;
			selected_mode =  false;
		} 
		if(!selected_mode){
		
			actionMode = activity.startSupportActionMode( new ActionMode.Callback() {
				
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}
				@Override
				public void onDestroyActionMode(ActionMode arg0) {
					mListAdapter.GroupItems.clear();
					filterChapters();
					
					alreadyInMode = false;
				}
				
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					MenuItem item; 
					
					item = menu.add(Menu.NONE, R.id.mi_download, Menu.NONE, R.string.menu_chapter_download);
					item.setIcon(R.drawable.ic_download);
					
					item = menu.add(Menu.NONE, R.id.mi_delete, Menu.NONE, R.string.menu_chapter_delete);
					item.setIcon(R.drawable.ic_delete);
					
					item = menu.add(Menu.NONE, R.id.mi_set_read, Menu.NONE, R.string.menu_chapter_set_read);
					item.setIcon(R.drawable.ic_set_read);

					item = menu.add(Menu.NONE, ChaptersFragment.MENU_ITEM_SET_UNREAD, Menu.NONE, R.string.menu_chapter_set_unread);
					item.setIcon(R.drawable.ic_set_unread);
					
					alreadyInMode = true;
					return true;
				}
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					boolean result = false;
					boolean loadingMode = mActionWorker == null ? false : (mActionWorker.getStatus() == AsyncTaskEx.Status.RUNNING);
					if(!loadingMode){
						ArrayList<ChapterItem> list = new ArrayList<ChapterItem>();
						for(int i=0; i<mListAdapter.GroupItems.size();i++){
							if(mSortDown){
								list.add(mListAdapter.GroupItems.get(i));
							}else{
								list.add(0,mListAdapter.GroupItems.get(i));
							}
						}

						mActionWorker = new ActionWorker(mApp, mManga, list) {
							@Override
							public void onFinish(ArrayList<ChapterItem> finished) {
								if(mManga != null && !isDetached()){
									mListAdapter.GroupItems.clear();
									filterChapters();
								}
							}
						};
						mActionWorker.execute(item.getItemId());
						mode.finish();
						result = true;
					}

					return result;
				}
			});
		}
		mListAdapter.notifyDataSetChanged();
	}
		
	void stopGroupIfNeeded(){
		if(mListAdapter.GroupItems.size() == 0){
			if(actionMode != null){
				actionMode.finish();
			}
			actionMode = null;
		}
	}
	
	void refreshGroup(){
		if(actionMode != null){
			String s = String.format(Locale.US, "Selected: %d",  mListAdapter.GroupItems.size());
			actionMode.setTitle(s);
		}
		mListAdapter.notifyDataSetChanged();
	}
	
	void syncFilters(){
		mBtnSort.setImageResource(mSortDown?R.drawable.ic_up:R.drawable.ic_down);
		mListAdapter.setSortDown(mSortDown);
		
		mListAdapter.setFilterUnread(mUnreaded);
		mListAdapter.setFilterRead(mReaded);
		mListAdapter.setFilterDownloaded(mDownloaded);
		mListAdapter.setFilterBookmarked(mBookmarked);
		
		filterChapters();
	}		
	
	/* **********************
	 * LISTENER!!!
	 * ********************** */
	View.OnClickListener onCheckClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			CheckBox box = (CheckBox)v;
			boolean checked = box.isChecked();

			if(box == mCheckUnreaded){
				mUnreaded = checked;
			}else if(box == mCheckReaded){
				mReaded = checked;
			}else if(box == mCheckDownloaded){
				mDownloaded = checked;
			}else if(box == mCheckBookmarked){
				mBookmarked = checked;
			}
			
			syncFilters();
		}
	};	

	View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 ChapterItem chapter = (ChapterItem)v.getTag();

			 
			 switch (v.getId()) {
			case R.id.bt_chapter_download:
				downloadChapter(chapter, true);
				break;
			case R.id.bt_chapter_delete:
				deleteChapter(chapter);
				break;
			case R.id.bt_chapter_downloading:
				Intent intent = new Intent(mApp.getApplicationContext(),  DownloadQueueActivity.class);   
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	View.OnClickListener  onChapterClick = new View.OnClickListener  (){
		@Override
		public void onClick(View v) {
		    ChaptersAdapter.ViewHolder holder = (ChaptersAdapter.ViewHolder)v.getTag();
			ChapterItem chapter = holder.chapter;
			readChapter(chapter);
		}
	};
		
	View.OnLongClickListener  onChapterLongClick = new View.OnLongClickListener  (){
		@Override
		public boolean onLongClick(View v) {
			ChaptersAdapter.ViewHolder holder = (ChaptersAdapter.ViewHolder)v.getTag();
			ChapterItem chItem = holder.chapter;

			chapterContextMenu.setInfo(chItem);
			chapterContextMenu.show(mManga,chItem);
			
			return true;
		}
	};
	 
 	void readChapter(ChapterItem chapter){
		WatchActivity.readThisChapter(mActivity, mManga, chapter);
	}

	void downloadChapter(ChapterItem chapter, boolean refresh){
		DownloadService.startDownloading(mActivity, new ServiceTask(mManga, chapter));
		if(refresh){
			filterChapters();
		}
	}

	void deleteChapter(final ChapterItem  chapter){
			AppUtils.showYesNoDialog(mActivity, getString(R.string.app_name),
					getString( R.string.msg_delete_chapter),
					null,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							chapter.remove(mManga.parserId);
							mApp.DBAdapter.insertChapter(chapter, chapter.mangaId);
							mApp.globalData.setChapter(chapter, '\u0002');
							filterChapters();
						}
					},
					null);
	}	

	public class DownloadedReciever extends BroadcastReceiver {
		public DownloadedReciever(){
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			DebugUtils.Logging(
					2, 
					TAG, "reciver_download_finish"
					);
		
			if(isLoaded && mManga != null){
				MangaItemHelper.loadChaptersDB(mManga, mApp.DBAdapter, false);
				filterChapters();
			}
		}	
	}

	
	private class RefreshingAsyncTask extends AsyncTaskEx<Void, Integer, Boolean> {
		boolean mPullToRefresh = false;
		final MangaItem manga = new MangaItem();
		final ArrayList<BaseChapterItem> newChapters = new ArrayList<BaseChapterItem>(); 

		public RefreshingAsyncTask(boolean pullToRefresh, MangaItem manga) {
			mPullToRefresh = pullToRefresh;
			
			this.manga.assign(manga);
			this.manga.Chapters.clear();
			this.manga.Chapters.addAll(manga.Chapters);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			boolean pr = !mPullToRefresh;

			if(pr){
			}

		}

		@Override
		protected Boolean doInBackground(Void... args) {
			publishProgress(0);

			ParserClass parser = mApp.Parsers.getParserByLocalId(manga.parserId);
			if(parser != null && MangaItemHelper.getMangaComplete(parser, manga, mApp.DBAdapter)){
				manga.calc();
				for(BaseChapterItem chapter : manga.Chapters){
					if(chapter.id.longValue() == Long.MAX_VALUE)
						newChapters.add(chapter);
				}
				mApp.DBAdapter.insertManga(manga);
				//сохранение прочитанных глав на мангавотчер
				if(MangaWatcherSync.PrefAllowReadedSync && parser.canSync){
					if(this.manga.dateLong>0 && mApp.mw7sync.isAuth()){
						try {
							mApp.mw7sync.partialSyncManga(mApp, manga);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);	
			boolean pr = !mPullToRefresh;

			if(mListChapters!= null){
				mListChapters.onRefreshComplete();
			}
			if(mManga == null){
				return;
			}
			mListAdapter.clear();

			if(result){
				MangaItemHelper.loadChaptersDB(mManga, mApp.DBAdapter, false);
				mApp.globalData.addRecent(newChapters);

				mApp.globalData.setManga(mManga, '\u0003');
			}

			for(int i =0; i< mManga.Chapters.size(); i++){
				mListAdapter.add((ChapterItem) mManga.Chapters.get(i));   
			}
			
			filterChapters();

			if(pr){
			}
		}


		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(mListChapters!= null){
				mListChapters.onRefreshComplete();
			}
			boolean pr = !mPullToRefresh;
			if(pr){
			}
		}

	}
	
	static public abstract class ActionWorker extends AsyncTaskEx<Integer, Long, ArrayList<ChapterItem>>{
		ArrayList<ChapterItem> mList;
		ApplicationEx mApp;
		MangaItem mManga;
		int action;
		
		public abstract void onFinish(ArrayList<ChapterItem>  list);
		
		public ActionWorker(ApplicationEx app, MangaItem manga, ArrayList<ChapterItem> list) {
			super();
			mList = list;
			mApp = app;
			mManga = manga;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<ChapterItem> doInBackground(Integer... params) {
			this.action = params[0];
			ArrayList<ChapterItem> result = new ArrayList<ChapterItem>();
			
			JSONArray items = (mManga.dateLong>0 &&  mApp.mw7sync.isAuth() && MangaWatcherSync.PrefAllowReadedSync) ? new JSONArray():null; 
			
			try{
				for(ChapterItem chapter : mList){
					switch (this.action) {
					case ChaptersFragment.MENU_ITEM_SET_UNREAD:
					case R.id.mi_set_read:
						chapter.setRead(this.action == R.id.mi_set_read);
						if(items != null)
							items.put(chapter.toJson().put("manga_link", mManga.MangaLink));
						break;
					case R.id.mi_download:
						if(!chapter.isDownloaded)
							DownloadService.startDownloading(mApp, new ServiceTask(mManga, chapter));
						break;
					case R.id.mi_delete:
						chapter.remove(mManga.parserId);
						break;
					default:
						break;
					}
				}
				long dateLong = 0;
				if(items!=null){
					dateLong = mApp.mw7sync.arrayReaded(items);
				}
				for(ChapterItem chapter : mList){
					if(dateLong > 0)
						chapter.setDateLong(dateLong);
					mApp.DBAdapter.insertChapter(chapter, chapter.mangaId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<ChapterItem> result) {
			super.onPostExecute(result);
			if( this.action == R.id.mi_set_read || this.action == ChaptersFragment.MENU_ITEM_SET_UNREAD){
				for(ChapterItem chapter : mList){
					mApp.globalData.setChapter(chapter, '\u0001');
				}
				mApp.globalData.calcManga(mManga);
			}
			onFinish(result);

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			onFinish(null);
		}
		
	}
	
	// static class for work with API's version >= 11 Android 3.0 
	static class WrapFunction{
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public static void setSearchView(final ChaptersFragment activity, Menu menu){
			MenuItem mi = (MenuItem)menu.findItem(R.id.mi_chapter_search);
			if(mi!=null){
				SearchView searchViewItem = (SearchView) mi.getActionView();
				if(searchViewItem!=null){
					searchViewItem.setOnQueryTextListener(
						new  SearchView.OnQueryTextListener(){
							@Override
							public boolean onQueryTextSubmit(String query) {
								return false;
							}
							@Override
							public boolean onQueryTextChange(String newText) {
								activity.mFilterString = newText;
								activity.filterChapters();
								return true;
							} 
						});
				}
			}
		}
	}

}
