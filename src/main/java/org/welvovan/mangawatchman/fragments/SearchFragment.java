/*
 * Shows a searchable list of mangas with an extra footer row that starts a global search. Typing
 * in the edit box updates filterString, and filterMangas refills mMangaList from the app's global
 * data, sorts it and reapplies the adapter filter. A global-data observer added in onCreateView
 * triggers the same reload and is removed in onDestroyView. The image fetcher is taken per view,
 * paused and flushed on pause, and closed with the view, when the adapter is also dropped so
 * initCtrls rebuilds both.
 */
package org.welvovan.mangawatchman.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.AdvancedSearchActivity;
import org.welvovan.mangawatchman.activity.MangaHostActivity;
import org.welvovan.mangawatchman.adapters.CatalogAdapter;
import org.welvovan.mangawatchman.adapters.MangaListAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.MangaContextMenu;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;

public class SearchFragment extends Fragment {

    private static final String TAG = "SearchFragment";
    private static final String SEARCH_TEXT = "search_text";

    private ApplicationEx mApp;
    private FragmentActivity mActivity;

    private EditText mEdit;
    private ListView mList;
    private MangaListAdapter mAdapter;
    private MangaItems mMangaList = new MangaItems();

    /**
     * Holds the trimmed search text, read both by filterMangas and by the footer click; while it
     * is empty the footer opens the advanced search screen instead of a global search.
     */
    public String filterString = "";

    private ImageFetcher mImageFetcher;
    private MangaContextMenu contextMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (savedInstanceState != null){
            // Restored before initCtrls runs, so the first filterMangas call already applies the
            // saved text.
            filterString = savedInstanceState.getString(SEARCH_TEXT);
        }
        mActivity = getActivity();
        mApp = (ApplicationEx) mActivity.getApplication();
        View v = inflater.inflate(R.layout.search_fragm, null);
        mEdit = (EditText) v.findViewById(R.id.search_edit);
        mList = (ListView)v.findViewById(R.id.search_list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int index, long id) {
                // Rows past the adapter's items can only be the footer, since the list has no
                // header views: with 5 mangas, indexes 0 to 4 open a manga and index 5 is the
                // global search row.
                if (index < mAdapter.getCount()){
                    MangaItem manga = (MangaItem) mAdapter.getItem(index);
                    MangaHostActivity.openManga(mActivity, manga.id, manga.Title, v);
                } else {
                    // Footer row: global search
                    if (GlobalStringUtils.isEmpty(filterString)) {
                        startActivity(new Intent(mApp, AdvancedSearchActivity.class));
                    } else {
                        ArrayList<String> langslist = new ArrayList<String>();
                        ArrayList<BaseMangaItem.MangaGenre> genres = new ArrayList<BaseMangaItem.MangaGenre>();

                        Collections.addAll(genres, BaseMangaItem.MangaGenre.values());

                        // The language list comes from the stored settings, and the search is
                        // launched with the current filter text as its only non-empty text
                        // argument.
                        AdvancedSearchActivity.fillLangsListFromSettings(langslist);
                        AdvancedSearchActivity.openGlobalSearch(mActivity.getApplication(), mActivity,
                                filterString, "", "",
                                langslist, 0);
                    }
                }
            }
        });

        contextMenu = new MangaContextMenu(getActivity());
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                contextMenu.setInfo(parent.getItemAtPosition(position));
                contextMenu.show();
                return true;
            }
        });

        mImageFetcher = mApp.getImageFetcher1(getActivity());
        initCtrls();

        // Paired with deleteObserver in onDestroyView, so updates stop reaching this fragment once
        // its view is gone.
        mApp.globalData.mangasDataObservable1.addObserver(mangasObserver);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Remove observer
        mApp.globalData.mangasDataObservable1.deleteObserver(mangasObserver);
        super.onDestroyView();
        // The fetcher and adapter are nulled after closing so the next onCreateView gets a new
        // fetcher and initCtrls builds a new adapter around it, which also forces a reload.
        mImageFetcher.closeCache();
        mImageFetcher = null;
        mAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enables image work that onPause stopped; each resume undoes the previous pause.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Lets pending image loads stop early while the fragment is not visible, and writes cached
        // images out before it may be destroyed.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_TEXT, filterString);
    }

    void initCtrls(){
        mEdit.setFocusable(false);
        mEdit.setFocusableInTouchMode(true);
        mEdit.addTextChangedListener(mTextWatcher);

        boolean needReload = false;
        // The adapter is dropped with the view, so it is rebuilt with the current image fetcher
        // and the list is reloaded whenever it is created.
        if (mAdapter == null){
            mAdapter = new MangaListAdapter(mActivity, new ArrayList<>(), mImageFetcher);
            // Pointing the adapter at mMangaList means filterMangas only has to refill that list;
            // the empty list given to the constructor is replaced.
            mAdapter.mangas = mMangaList;
            needReload = true;
        }
        LayoutInflater infl = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = infl.inflate(R.layout.catalog_row, null);

        CatalogAdapter.ViewHolder holder = new CatalogAdapter.ViewHolder();
        holder.layout = (ViewGroup)convertView.findViewById(R.id.catalog_row_layout);
        holder.title = (TextView) convertView.findViewById(R.id.catalog_text);
        holder.lang = (TextView) convertView.findViewById(R.id.catalog_lang);
        holder.link = (TextView) convertView.findViewById(R.id.catalog_link);
        holder.logo = (ImageView) convertView.findViewById(R.id.catalog_img);

        holder.title.setText(getString(R.string.global_search));
        holder.lang.setText("");
        holder.layout.setBackgroundColor(Color.WHITE);
        holder.link.setText(getString(R.string.cap_global_search_text));
        holder.logo.setImageResource(R.drawable.ic_search_gray);

        // The footer is added before setAdapter, as older ListView versions require, and a fresh
        // footer view is inflated for each new list view.
        mList.addFooterView(convertView);
        mList.setAdapter(mAdapter);

        if (needReload)filterMangas();
    }

    public void filterMangas(){
        if (mAdapter != null) {
            // The list is cleared before being refilled so entries are not duplicated across
            // reloads, then sorted before the filter sees it.
            mMangaList.clear();
            mApp.globalData.getPublicMangaList(mMangaList);
            Collections.sort(mMangaList, new MangaItems.MangaComparator());
            // Filter.filter works asynchronously, so the filtered rows are published some time
            // after this call returns.
            mAdapter.getFilter().filter(filterString);
            mAdapter.notifyDataSetChanged();
        }
    }

    TextWatcher mTextWatcher = new TextWatcher(){
        // Keeps the text from just before an edit so onTextChanged can skip edits that leave it
        // unchanged, for example replacing "ab" with the same "ab"; adding a trailing space still
        // triggers a reload, although the trimmed filter stays the same.
        String beforeStr = "";

        @Override
        public void afterTextChanged(Editable str) {
        }

        @Override
        public void beforeTextChanged(CharSequence str, int arg1, int arg2, int arg3) {
            beforeStr = str.toString();
        }

        @Override
        public void onTextChanged(CharSequence str, int arg1, int arg2, int arg3) {
            if (!beforeStr.equals(str.toString())) {
                filterString = str.toString().trim();
                filterMangas();
            }
        }
    };

    Observer mangasObserver = new Observer(){
        @Override
        public void update(Observable observable, Object data){
            // A null argument means the manga data itself changed and the list is rebuilt; any
            // other value only redraws the current rows.
            if (data == null){
                // Data changed
                filterMangas();
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

}
