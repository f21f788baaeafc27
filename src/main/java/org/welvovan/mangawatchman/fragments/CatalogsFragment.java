/*
 * Shows a grid of manga sources and opens the one the user picks. makeCatalogList rebuilds the
 * shared ParserItems list in a fixed order: first the application's three storage parsers, then
 * the filtered site parsers, then a trailing null that acts as the "add extension" tile. It also
 * records the preference values the list was built from. An observer registered on the
 * application's parser observable compares those values with the current preferences and rebuilds
 * on any difference. The observer is registered in onCreateView and unregistered in onDestroyView.
 */
package org.welvovan.mangawatchman.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.AuthScreenActivity;
import org.welvovan.mangawatchman.activity.LoaderActivity;
import org.welvovan.mangawatchman.activity.OpenMangaAsyncTask;
import org.welvovan.mangawatchman.adapters.CatalogAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.AuthParser;
import org.welvovan.mangawatchman.parser.ContentBrowser;
import org.welvovan.mangawatchman.parser.DropboxParser;
import org.welvovan.mangawatchman.parser.ExtensionParser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserItems;
import org.welvovan.mangawatchman.parser.ParserSDCard;
import org.welvovan.mangawatchman.parser.YandexDiskParser;

public class CatalogsFragment extends Fragment {

	private static final String TAG = "CatalogFragment";
	private View mContentView;
	private ParserItems parsers;

	private FragmentActivity mActivity;
	private CatalogAdapter catalogAdapter;
	/**
	 * These three fields hold the values of the last build, so the observer can tell whether the
	 * grid is out of date.
	 */
	private String lastLanguages = PrefsStoreHelper.PrefUsingLanguages;
	private boolean lastShowAdultContent = PrefsStoreHelper.PrefShowAdultContent;
	private long lastParserAdded = ParserItems.LastExtentionAdded;
	/**
	 * Holds a parser whose browse dialog is put off until an auth screen returns; onResume
	 * consumes it and clears it.
	 */
	private ParserClass waitingAuth;
	private ApplicationEx mApp;
	private OpenMangaAsyncTask mOpenTask;
	private DataSetObserver mParserObserver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mActivity = getActivity();
		mApp = (ApplicationEx) mActivity.getApplication();
		
		parsers = new ParserItems(mApp);
		mContentView = inflater.inflate(R.layout.catalogs_fragm, null);
		assert mContentView != null;
		
		mContentView.setDrawingCacheEnabled(false);

		mParserObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				// Any change in the adult flag, or in the language string, rebuilds the list; the
				// language string is compared both by reference and by content.
				if (lastShowAdultContent != PrefsStoreHelper.PrefShowAdultContent 
						|| lastLanguages != PrefsStoreHelper.PrefUsingLanguages 
						|| (lastLanguages != null && !lastLanguages.equals(PrefsStoreHelper.PrefUsingLanguages))) {
					makeCatalogList();
				}
				
				// A newer extension-added marker also rebuilds, even when the preferences are
				// unchanged.
				if(lastParserAdded != ParserItems.LastExtentionAdded){
					makeCatalogList();
				}
			}
		};
		mApp.globalData.parserDataSetObservable.registerObserver(mParserObserver);

		mActivity = getActivity();
		mApp = (ApplicationEx) mActivity.getApplication();
		catalogAdapter = new CatalogAdapter(mActivity, parsers);

		GridView listCatalogs = (GridView) mContentView.findViewById(android.R.id.list);

		listCatalogs.setAdapter(catalogAdapter);
		listCatalogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions map straight to list indexes, so the last position yields the
				// null sentinel that makeCatalogList appends.
				final ParserClass parser = parsers.get(position);

				if (parser == null) {
					AddExtensionFragment.showDialog(getActivity());
					return;
				}

				if (parser instanceof ContentBrowser) {
					// When startAuthIfNeed returns true an auth screen was started, so browsing
					// waits for onResume; otherwise the browse dialog opens at once.
					if (!AuthScreenActivity.startAuthIfNeed(getActivity(), parser))
						browseManga(parser);
					else
						waitingAuth = parser;

					return;
				}

				// Parsers that are not browsers open LoaderActivity with only their id; CLEAR_TOP
				// drops any activities above an existing LoaderActivity.
				Intent intent = new Intent(mApp, LoaderActivity.class);
				intent.putExtra("parser_id",
						parser.parserId);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
			}
		});
		listCatalogs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false leaves the long press unconsumed; this happens for the sentinel,
				// logged-out auth parsers and plain parsers.
				boolean result = false;
				final ParserClass parser = parsers.get(position);

				if (parser == null) {
					return result;
				}

				if (parser instanceof AuthParser) {
					final AuthParser authParser = (AuthParser) parser;
					if (authParser.isLogIn()) {
						AppUtils.showYesNoDialog(getActivity(), mApp.getString(R.string.dlg_title_logout),
								mApp.getString(R.string.dlg_text_logout) + " " + parser.title, null, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								authParser.logOut();
							}
						}, null);
						result = true;
					}
				} else if (parser instanceof ExtensionParser) {
					AppUtils.showYesNoDialog(getActivity(), mActivity.getString(R.string.dlg_title_delete_site),
							mActivity.getString(R.string.dlg_text_delete_site), null, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Removal goes through the application's parser list, so the grid is
							// rebuilt right after to drop the deleted entry.
							mApp.Parsers.removeParser(parser);
							makeCatalogList();
						}
					}, null);
					result = true;
				}

				return result;
			}
		});

		// The column count is set before the first build, so the adapter has it on its first
		// layout.
		catalogAdapter.collumns = mApp.getResources().getInteger(R.integer.catalogs_columns);
		
		makeCatalogList();
		
		return mContentView;
	}

	/**
	 * Opens the browser dialog for a ContentBrowser. On RESULT_OK it builds a MangaItem from the
	 * returned extras and queues it. For a result name "Foo", the directory becomes AppDir +
	 * "Foo/" and the unique key is "Foo". The previous open task is passed to addManga, and the
	 * task it returns is kept for the next call.
	 */
	private void browseManga(final ParserClass parser) {
		ContentBrowser browser = (ContentBrowser) parser;

		OpenDialog.openManga(getActivity(), browser, parser.parserId, new OpenDialog.OnOpenResultListener() {
			public void setResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					MangaItem manga = new MangaItem();
					manga.parserId = data.getLongExtra("parser", 0);
					manga.Title = data.getStringExtra("result_name");
					manga.MangaLink = data.getStringExtra("result_file_name");
					manga.Directory = ApplicationEx.AppDir + manga.Title + "/";
					manga.Uniq = manga.Title;
					mOpenTask = LoaderActivity.addManga(getActivity(), manga, true, mOpenTask);
				}
			}
		});
	}

	private void makeCatalogList() {
		// The snapshots record what this list is built from, also for a view built after changes
		// that no observer saw.
		lastLanguages = PrefsStoreHelper.PrefUsingLanguages;
		lastShowAdultContent = PrefsStoreHelper.PrefShowAdultContent;
		lastParserAdded = ParserItems.LastExtentionAdded;
		// The list is cleared and refilled in place because the adapter was built with this same
		// ParserItems object.
		parsers.clear();
		parsers.add(mApp.sdcardParser);
		parsers.add(mApp.dropboxParser);
		parsers.add(mApp.yandexDiskParser);
		
		for (ParserClass parser : mApp.Parsers) {
			// these parser ids are never listed in the catalog
			if (!parser.deleted && parser.parserId != ParserSDCard.ID && parser.parserId != DropboxParser.ID && parser.parserId != YandexDiskParser.ID) {
				// When adult content is turned off, adult parsers are skipped before the language
				// test.
				if (!PrefsStoreHelper.PrefShowAdultContent && parser.isAdultContent)
					continue;
				// An empty language preference lets every language through; otherwise this is a
				// substring test, so a preference of "en,ru" admits a parser whose language is
				// "ru".
				if (GlobalStringUtils.isEmpty(PrefsStoreHelper.PrefUsingLanguages) || PrefsStoreHelper.PrefUsingLanguages.contains(parser.getLanguage())) {
					parsers.add(parser);
				}
			}
		}
		// The trailing null becomes the "add extension" tile that the click handler checks for.
		parsers.add(null);
		catalogAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The pending browse runs once when the screen comes back; waitingAuth is cleared whether
		// or not it was set.
		if (waitingAuth != null) {
			browseManga(waitingAuth);
		}
		waitingAuth = null;
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		Log.i(TAG, "onDestroy");
		mApp.globalData.parserDataSetObservable.unregisterObserver(mParserObserver);
	}
}
