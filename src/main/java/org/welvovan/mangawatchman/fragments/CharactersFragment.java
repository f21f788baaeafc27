/*
 * Lists the characters of one manga and opens a detail screen when a row is tapped. loadManga
 * starts a CharacterLoader on a background task. The loader either reads characters from the local
 * database or downloads them through the cloud helper. A downloaded list replaces the stored rows
 * for that manga. onPostExecute copies the sorted result into the characters list that backs the
 * adapter, and onDestroyView cancels a loader that is still running.
 */
package org.welvovan.mangawatchman.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.CharInfoActivity;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.CharacterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.ItemHelper;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;

public class CharactersFragment extends BaseMangaFragment {

	View mContentView;
	/**
	 * This is the adapter's backing list, so it is changed in place and only from onPostExecute.
	 */
	public ArrayList<CharacterItem> characters = new ArrayList<CharacterItem>();
	public CharacterAdapter mAdapter;
	/**
	 * The title stays empty until loadManga runs; rows tapped before then send an empty
	 * manga_title.
	 */
	private String mTitle = "";
	private CharacterLoader mCharsLoader;
	
	private static final String TAG = "CharactersFragment";
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.d(TAG, "onCreate");
		mContentView = inflater.inflate(R.layout.characters_fragm, null);
		mContentView.setDrawingCacheEnabled(false);

		
		ListView list = (ListView)mContentView.findViewById(R.id.chars_list);
		mAdapter = new CharacterAdapter(mActivity, R.layout.character_item, characters);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				CharacterItem ch = mAdapter.getItem(position);
				Intent i = new Intent(mApp, CharInfoActivity.class);
				i.putExtra("manga_title", mTitle);
				i.putExtra("char_id", ch.id);
				mActivity.startActivity(i);
			}
		});

		return mContentView;
	}

	@Override
	public void onPause(){
		super.onPause();

		mAdapter.freeItems();
		
	}
	
	@Override
	public void onDestroyView(){
		// Only a running loader is cancelled, with interruption allowed; a pending or finished one
		// is left alone.
		if(mCharsLoader!=null && mCharsLoader.getStatus() == AsyncTaskEx.Status.RUNNING)
			mCharsLoader.cancel(true);
		
		super.onDestroyView();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void loadManga(final MangaItem manga){
		super.loadManga(manga);
		
		mTitle = manga.Title;
		
		mCharsLoader = new CharacterLoader(manga);
		mCharsLoader.execute(manga.Title);
	}
	
	class CharacterLoader extends AsyncTaskEx<String, Void, ArrayList<CharacterItem>>{

		MangaItem manga;
		long mangaId;
		boolean needLoadFromDb;
		boolean canLoadFromCloud;

		/**
		 * The database-or-cloud choice is made here on the calling thread, not in doInBackground.
		 */
		public CharacterLoader(final MangaItem item) {
			manga = item;
			mangaId = manga.id;
			
			long updateDt = MangaItemHelper.getCharsUpdateDt(manga);
			// days since the last characters update
			long delta = (System.currentTimeMillis() - updateDt) / 86400000L;
			canLoadFromCloud = ApplicationEx.getCanDownload(mApp);
			// Data under 50 days old comes from the database. Older data also does, if downloading
			// is not allowed and there was ever an update. With an update time of 0 and no
			// download permission, neither branch runs and the list stays unchanged.
			needLoadFromDb = delta < 50 || (!canLoadFromCloud && updateDt > 0);
		}

		@Override
		protected ArrayList<CharacterItem> doInBackground(final String... params) {
			ArrayList<CharacterItem> result = null;
			
			if (needLoadFromDb) {
				Cursor cursor = mApp.DBAdapter.getAllCharsByManga(mangaId, true);
				try {
					// An empty cursor leaves result null, so onPostExecute keeps the current list.
					if (cursor.moveToFirst()) {
						result = new ArrayList<CharacterItem>();
						do {
							CharacterItem item = new CharacterItem();
							ItemHelper.loadCharacterDb(item, cursor, true);
							result.add(item);
						} while (cursor.moveToNext());
					}
				} finally {
					DBAdapter.closeCursor(cursor);
				}
				
			}else if (canLoadFromCloud) {
				// load data
				result = mApp.ftHelper.getCharsForManga(params[0]);
	
				// On a successful download the manga is stamped and saved, its old characters are
				// deleted, and each new one is inserted. A null result leaves the database as it
				// was.
				if (result != null) {
					MangaItemHelper.setCharsUpdateDt(manga);
					mApp.DBAdapter.insertManga(manga);
					mApp.DBAdapter.removeChars(null, mangaId);
					for (CharacterItem ch : result)
						mApp.DBAdapter.insertChars(mangaId, ch);
				}
			}

			if (result != null) {
				// The sort is case-sensitive String order, so uppercase names come before
				// lowercase ones; every name must be non-null.
				Collections.sort(result, new Comparator<CharacterItem>() {
					@Override
					public int compare(final CharacterItem ch1, final CharacterItem ch2) {
						return ch1.name.compareTo(ch2.name);
					}
				});
			}

			return result;
		}

		@Override
		protected void onPostExecute(final ArrayList<CharacterItem> result) {
			super.onPostExecute(result);
			if (result != null) {
				// The count toast is shown only for downloaded lists, not for lists read from the
				// database.
				if(!this.needLoadFromDb)
					Toast.makeText(mApp, "Loaded " + result.size() + " characters!", Toast.LENGTH_LONG).show();
				
				// The contents are replaced rather than the reference, because the adapter holds
				// this exact list.
				characters.clear();
				characters.addAll(result);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A view holder cached in each row's tag, so recycled rows skip the findViewById lookups.
	 */
	static class HolderView {
		TextView title;
		TextView descr;
	}

	class CharacterAdapter extends ArrayAdapter<CharacterItem> {
		private LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public CharacterAdapter(final Context context, final int textViewResourceId, final ArrayList<CharacterItem> items) {
			super(context, textViewResourceId, items);
		}

		public void freeItems(){
		}
		
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			CharacterItem item = getItem(position);
			
			HolderView hwatcher;
			View view = convertView;
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// comes from its tag.
			if (view == null) {
				hwatcher = new HolderView();

				view = inflater.inflate(R.layout.character_item, null);
				hwatcher.title = (TextView) view.findViewById(R.id.char_name);
				hwatcher.descr = (TextView) view.findViewById(R.id.char_descr);

				view.setTag(hwatcher);
			}else{
				hwatcher = (HolderView) view.getTag();
			}

			hwatcher.title.setText(item.name);
			// Summaries are rendered as HTML; a null summary shows as empty text.
			hwatcher.descr.setText(item.summary != null ? Html.fromHtml(item.summary): "");
			// Even positions get the white background and odd positions the grayed one; both are
			// reset on every bind because rows are recycled.
			if (position % 2 == 0) {
				view.setBackgroundResource(R.drawable.list_color_white);
			} else {
				view.setBackgroundResource(R.drawable.list_color_grayed);
			}

			return view;
		}
	}
}
