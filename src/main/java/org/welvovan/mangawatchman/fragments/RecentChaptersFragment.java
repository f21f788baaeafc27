package org.welvovan.mangawatchman.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.welvovan.common.AppUtils;
import org.welvovan.common.DebugUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.adapters.ChaptersAdapter;
import org.welvovan.mangawatchman.adapters.RecentChaptersAdapter;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.helpers.ChapterContextMenu;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;

public class RecentChaptersFragment extends BaseMangaFragment {
	private static final String TAG = "RecentChaptersFragment";
	public static final String KEY_ALL_RECENT_CHAPTERS = "all_recent";
	private RecentChaptersAdapter mAdapterUpdate;
	private ListView mChapterList;
	LayoutInflater inflater;
	AdapterView.OnItemClickListener onUpdateItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mAdapterUpdate.getItemViewType(position) != RecentChaptersAdapter.TYPE_SECTION_HEADER) {
				ChapterItem chItem = (ChapterItem) mAdapterUpdate
						.getItem(position);
				readChapter(chItem);
			}
		}
	};
	
	ChapterContextMenu chapterContext;
	ActionMode actionMode;
	private boolean alreadyInMode = false;
	
	BroadcastReceiver downloadedReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("DOWNLOAD_FINISH".equals(action)){
				long chapterId = intent.getLongExtra("chapter_id",Long.MAX_VALUE);
				for (ChapterItem chapter:mApp.globalData.recentChapters){
					if (chapter.id==chapterId){
						MangaItem manga = mApp.globalData.getMangaById(chapter.mangaId);
						chapter.checkDownload(manga==null?2048L:manga.parserId);
						mApp.globalData.setChapter(chapter, '\u0002');
						mAdapterUpdate.notifyDataSetChanged();
						break;
					}
				}
				
			}
		}
	};
	
	public class TaskReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isLoaded) {
				DebugUtils.Logging(2,TAG, "reciver_download_finish");
				updateRefresh();
			}
		}
	}

	DataSetObserver recentObserver = new DataSetObserver(){
		@Override
		public void onChanged() {
			super.onChanged();
			updateRefresh();
		}
	};
	
	Observer dataObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if (data == null) {
				updateRefresh();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.d(TAG, "onCreate");
		this.inflater = inflater;
		DBAdapter dbadapter = mApp.DBAdapter;
		View mContentView = inflater.inflate(R.layout.recieve_update_fragm,
				null);
		mContentView.setDrawingCacheEnabled(false);
		mAdapterUpdate = new RecentChaptersAdapter(inflater);
		mChapterList = (ListView) mContentView.findViewById(android.R.id.list);
		mChapterList.setOnItemClickListener(onUpdateItemClick);
		initContextMenu();
		updateRefresh();
		mApp.globalData.mangasDataObservable1.addObserver(dataObserver);
		mApp.globalData.recentDataSetObservable.registerObserver(recentObserver);
		mActivity.registerReceiver(downloadedReciever, new IntentFilter("DOWNLOAD_FINISH"));
		if (savedInstanceState!=null && savedInstanceState.getBoolean(KEY_ALL_RECENT_CHAPTERS, false))
			loadManga(null);
		return mContentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroy");
		mApp.globalData.mangasDataObservable1.deleteObserver(dataObserver);
		mApp.globalData.recentDataSetObservable.unregisterObserver(recentObserver);
		mActivity.unregisterReceiver(downloadedReciever);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void loadManga(MangaItem manga) {
		super.loadManga(manga);
		if (mChapterList != null)
			updateRefresh();
	}

	void addItemInGroup(ChapterItem value) {
		if (!mAdapterUpdate.containsInGroupItems(value))
			mAdapterUpdate.addInGroupItems(value);
		refreshGroupStat();
	}

	void removeFromGroup(ChapterItem value) {
		if (mAdapterUpdate.containsInGroupItems(value))
			mAdapterUpdate.removeInGroupItems(value);
		refreshGroupStat();
	}

	void refreshGroupStat() {
		ActionBarActivity activity;
		if (getActivity() instanceof ActionBarActivity) 
			activity = (ActionBarActivity) getActivity();
		else if (getActivity().getParent() instanceof ActionBarActivity)
			activity = (ActionBarActivity) getActivity().getParent();
		else 
			return;
		
		
		if (mAdapterUpdate.getCountGroupItems() > 0) {
			boolean inMode = actionMode != null;
			if (inMode && !alreadyInMode) {
				actionMode.finish();
				actionMode = null;
				inMode = false;
			}
			if (!inMode) {
				actionMode = activity.startSupportActionMode(new ActionMode.Callback() {

					@Override
					public boolean onCreateActionMode(ActionMode actionMode,
							Menu menu) {
						menu.add(0, R.id.mi_download, 0,
								R.string.menu_chapter_download).setIcon(
								R.drawable.ic_download);
						menu.add(0, R.id.mi_delete, 0,
								R.string.menu_chapter_delete).setIcon(
								R.drawable.ic_delete);
						menu.add(0, R.id.mi_set_read, 0,
								R.string.menu_chapter_set_read).setIcon(
								R.drawable.ic_set_read);
						// id 8 marks the "set unread" action
						menu.add(0, 8, 0, R.string.menu_chapter_set_unread)
								.setIcon(R.drawable.ic_set_unread);
						alreadyInMode = true;
						return true;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode actionMode,
							Menu menu) {
						return false;
					}

					@Override
					public boolean onActionItemClicked(ActionMode actionMode,
							MenuItem item) {
						ArrayList<ChapterItem> items = mAdapterUpdate
								.generateGroupItems();
						for (ChapterItem chItem : items) {
							switch (item.getItemId()) {
							case R.id.mi_set_read:
							case 8:
								chItem.setRead(item.getItemId() == R.id.mi_set_read);
								break;

							case R.id.mi_download:
								downloadChapter(chItem);
								break;

							case R.id.mi_delete:
								MangaItem m = mManga;
								if (m == null)
									m = mApp.globalData
											.getMangaById(chItem.mangaId);
								if (m != null)
									chItem.remove(m.parserId);
								else
									chItem.remove(0L);
								break;
							}
							mApp.DBAdapter.insertChapter(chItem, chItem.mangaId);
							mApp.globalData.calcManga(chItem.mangaId.longValue());
						}
						mAdapterUpdate.clearGroupItems();
						mAdapterUpdate.notifyDataSetChanged();
						return true;
					}

					@Override
					public void onDestroyActionMode(ActionMode actionMode) {
						mAdapterUpdate.clearGroupItems();
						mAdapterUpdate.notifyDataSetChanged();
						alreadyInMode = false;
					}
				});
			}
		} else if (mAdapterUpdate.getCountGroupItems() == 0) {
			if (actionMode != null)
				actionMode.finish();
			actionMode = null;
		}
		String title = String.format(Locale.US, "Selected: %d",
				mAdapterUpdate.getCountGroupItems());
		if (actionMode != null)
			actionMode.setTitle(title);
		mAdapterUpdate.notifyDataSetChanged();
	}

	void initContextMenu() {
		chapterContext = new ChapterContextMenu(getActivity(), false,
				new ChapterContextMenu.OnDataSetChangedListener() {
					@Override
					public void notifyDataSetChanged() {
						if (mAdapterUpdate != null)
							mAdapterUpdate.notifyDataSetChanged();
					}
				});
	}

	private void updateRefresh() {
		String sect = "";
		String string;
		ArrayList<ChapterItem> sItems = null;
		mAdapterUpdate.clear();
		mChapterList.removeAllViewsInLayout();
		
		for (ChapterItem chapter:mApp.globalData.recentChapters){
			MangaItem manga = mApp.globalData.getMangaById(chapter.mangaId);
			if (manga != null
					&& (PrefsStoreHelper.PrefShowAdultContent || manga.Mature.intValue() <= 0)) {
				if (DateUtils.isToday(chapter.date))
					string = getString(R.string.const_today);
				else
					string = DateUtils.formatDateTime(mActivity, chapter.date,
							DateUtils.FORMAT_SHOW_DATE);
				if (!string.equals(sect)) {
					if (sItems != null) {
						ChaptersAdapter chAdapter = new ChaptersAdapter(mActivity,sItems);
						chAdapter.DoChapterClick = chapterClick;
						chAdapter.DoChapterLongClick = chapterLongClick;
						chAdapter.DoCheckClickChapterListener = onCheckChapterListener;
						chAdapter.DoClick = onButtonClick;
						chAdapter.ShowMangaTitle = true;
						mAdapterUpdate.addSection(sect, chAdapter);
					}
					sItems = new ArrayList<ChapterItem>();
					sect = string;
				}
				sItems.add(chapter);
			}
		}
		if (sItems != null) {
			ChaptersAdapter ch_adapter = new ChaptersAdapter(mActivity, sItems);
			ch_adapter.DoChapterClick = chapterClick;
			ch_adapter.DoChapterLongClick = chapterLongClick;
			ch_adapter.DoCheckClickChapterListener = onCheckChapterListener;
			ch_adapter.DoClick = onButtonClick;
			ch_adapter.ShowMangaTitle = true;
			mAdapterUpdate.addSection(sect, ch_adapter);
		}
		mChapterList.setAdapter(mAdapterUpdate);
	}

	View.OnClickListener chapterClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			ChapterItem ch_item = ((ChaptersAdapter.ViewHolder) tag).chapter;
			readChapter(ch_item);
		}
	};

	View.OnLongClickListener chapterLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			ChapterItem chItem = ((ChaptersAdapter.ViewHolder) v.getTag()).chapter;
			chapterContext.setInfo(chItem);
			chapterContext.show(null, chItem);
			return true;
		}
	};
	
	void readChapter(ChapterItem chItem){
		MangaItem manga = mManga;
		if (manga==null)
			manga = mApp.globalData
					.getMangaById(chItem.mangaId);
		WatchActivity.readThisChapter(mActivity, manga, chItem);
	}

	View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ChapterItem chItem = (ChapterItem) v.getTag();

			switch (v.getId()) {
			case R.id.bt_chapter_download:			
				downloadChapter(chItem);
				break;

			case R.id.bt_chapter_delete:
				deleteChapter(chItem);
				break;
			}
		}
	};

	View.OnClickListener onCheckChapterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean isChecked = ((CheckBox) v).isChecked();
			ChapterItem item = (ChapterItem) v.getTag();
			if (isChecked)
				addItemInGroup(item);
			else
				removeFromGroup(item);
		}
	};
	
	void downloadChapter(ChapterItem ch_item){
		
		DownloadService.startDownloading(mActivity,new ServiceTask(mApp.globalData.getMangaById(ch_item.mangaId.longValue()), ch_item));
		mAdapterUpdate.notifyDataSetChanged();
	}
	
	void deleteChapter(final ChapterItem chapter){
		AppUtils.showYesNoDialog(mActivity, getString(R.string.app_name),
				getString(R.string.msg_delete_chapter), null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MangaItem m = mManga	;
						if (m == null)
							m = mApp.globalData
									.getMangaById(chapter.mangaId);
						if (m != null)
							chapter.remove(m.parserId);
						else
							chapter.remove(0L);	
						
						mApp.DBAdapter.insertChapter(chapter, chapter.mangaId);
						mApp.globalData.setChapter(chapter, '\u0002');
						updateRefresh();
					}
				}, null);
	}

}
