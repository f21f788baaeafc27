/*
 * onCreate reads the extras and, when no languages were passed, falls back to the settings. It
 * then builds one CheckBox per code in SettingsFragment.USING_LANGUAGES and one per MangaGenre,
 * tags each box with its code or genre, and lays them out in table rows. search reads the ticked
 * boxes back through their tags, builds the genre line with MangaItem.getGenreStringFromList,
 * passes everything to openGlobalSearch, and closes the form. fillLangsListFromSettings and
 * openGlobalSearch are public and static, so they need no instance.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.fragments.SettingsFragment;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;

/**
 * Search form over all catalogs: title, author, languages and genres. The search itself runs in
 * LoaderActivity's global-search mode. The form is filled from the extras "title", "author",
 * "langs" (ArrayList of language codes) and "genres" (genre ordinals, "0,3").
 */
public class AdvancedSearchActivity extends ActionBarActivity {

	public static final String KEY_TITLE = "title";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_LANGS = "langs";
	public static final String KEY_GENRES = "genres";

	/**
	 * The number of checkboxes per TableRow. With 2, five boxes are laid out as rows of 2, 2 and
	 * 1.
	 */
	private static final int COLUMNS = 2;

	private EditText mTitle;
	private EditText mAuthor;
	/**
	 * The boxes are kept in display order. Each box's tag carries its value, so search never has
	 * to parse label text.
	 */
	private final ArrayList<CheckBox> mLangBoxes = new ArrayList<CheckBox>();
	private final ArrayList<CheckBox> mGenreBoxes = new ArrayList<CheckBox>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advanced_search);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.adv_search_title);

		mTitle = (EditText) findViewById(R.id.adv_search_title);
		mAuthor = (EditText) findViewById(R.id.adv_search_author);
		TableLayout langsTable = (TableLayout) findViewById(R.id.adv_search_langs);
		TableLayout genresTable = (TableLayout) findViewById(R.id.adv_search_genres);
		Button searchButton = (Button) findViewById(R.id.adv_search_button);

		Intent intent = getIntent();
		String title = intent.getStringExtra(KEY_TITLE);
		String author = intent.getStringExtra(KEY_AUTHOR);
		String strGenres = intent.getStringExtra(KEY_GENRES);

		// LoaderActivity puts the list with putExtra(String, Serializable).
		ArrayList<String> langs = new ArrayList<String>();
		Serializable extraLangs = intent.getSerializableExtra(KEY_LANGS);
		// A missing extra, or one that is not an ArrayList, leaves langs empty. Each element goes
		// through String.valueOf, so non-string entries still become codes.
		if (extraLangs instanceof ArrayList) {
			for (Object lang : (ArrayList<?>) extraLangs)
				langs.add(String.valueOf(lang));
		}
		// When no languages were passed, the boxes are ticked from the settings instead.
		if (langs.isEmpty())
			fillLangsListFromSettings(langs);

		ArrayList<MangaGenre> genres = new ArrayList<MangaGenre>();
		// A null or empty genre line leaves every genre unticked.
		if (!GlobalStringUtils.isEmpty(strGenres))
			MangaItem.setGenresListFromStr(genres, strGenres);

		if (title != null) mTitle.setText(title);
		if (author != null) mAuthor.setText(author);

		for (String code : SettingsFragment.USING_LANGUAGES) {
			CheckBox ch = new CheckBox(this);
			ch.setText(getLangName(code));
			ch.setTag(code);
			// Only codes from USING_LANGUAGES get a box. Any other code in langs is not shown and
			// drops out of the next search.
			ch.setChecked(langs.contains(code));
			mLangBoxes.add(ch);
		}
		addToTable(langsTable, mLangBoxes);

		for (MangaGenre genre : MangaGenre.values()) {
			CheckBox ch = new CheckBox(this);
			ch.setText(MangaItemHelper.MangaGenreToString(genre, this));
			ch.setTag(genre);
			ch.setChecked(genres.contains(genre));
			mGenreBoxes.add(ch);
		}
		addToTable(genresTable, mGenreBoxes);

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
	}

	private String getLangName(String code) {
		// Performs a linear search over the values of langsHash. Each key is a string resource id.
		// A code that is not found is shown as the raw code.
		for (Map.Entry<Integer, String> entry : SettingsFragment.langsHash.entrySet()) {
			if (entry.getValue().equals(code))
				return getString(entry.getKey());
		}
		return code;
	}

	private void addToTable(TableLayout table, ArrayList<CheckBox> boxes) {
		TableRow row = null;
		for (int i = 0; i < boxes.size(); i++) {
			// A new row starts at every multiple of COLUMNS. Because i = 0 always creates one, row
			// is never null when addView is called.
			if (i % COLUMNS == 0) {
				row = new TableRow(this);
				table.addView(row);
			}
			row.addView(boxes.get(i));
		}
	}

	private void search() {
		ArrayList<String> langs = new ArrayList<String>();
		for (CheckBox ch : mLangBoxes) {
			if (ch.isChecked())
				langs.add((String) ch.getTag());
		}
		// No language ticked searches in the languages chosen in the settings.
		if (langs.isEmpty())
			fillLangsListFromSettings(langs);

		// Genres are collected in MangaGenre.values() order, because that is the order of the
		// boxes.
		ArrayList<MangaGenre> genres = new ArrayList<MangaGenre>();
		for (CheckBox ch : mGenreBoxes) {
			if (ch.isChecked())
				genres.add((MangaGenre) ch.getTag());
		}

		// Title and author are trimmed. Empty strings are passed on as they are.
		openGlobalSearch(getApplication(), this,
				mTitle.getText().toString().trim(),
				mAuthor.getText().toString().trim(),
				MangaItem.getGenreStringFromList(genres),
				langs, 0);
		// Finishing removes the form from the back stack, so pressing Back from the results does
		// not return to it.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds the language codes of the "prefUsingLanguages" setting ("EN,RU,..."); an empty setting
	 * means every language.
	 */
	public static void fillLangsListFromSettings(ArrayList<String> langs) {
		// Reads the cached static value, not SharedPreferences.
		String setting = PrefsStoreHelper.PrefUsingLanguages;
		// An empty setting adds every code without checking for duplicates. The loop below skips
		// codes that are already in the list.
		if (GlobalStringUtils.isEmpty(setting)) {
			for (String code : SettingsFragment.USING_LANGUAGES)
				langs.add(code);
			return;
		}
		// Each piece is trimmed, and empty or repeated pieces are skipped. For example, "EN,
		// RU,,EN" adds EN and then RU.
		for (String code : setting.split(",")) {
			code = code.trim();
			if (code.length() > 0 && !langs.contains(code))
				langs.add(code);
		}
	}

	/**
	 * Opens LoaderActivity in global-search mode. genres is a genre ordinal line ("0,3", or "" for
	 * any genre); status is 0 for any status.
	 */
	public static void openGlobalSearch(Context app, Activity activity, String title, String author,
			String genres, ArrayList<String> langs, int status) {
		// A null title, author or genre line becomes "", and a null langs becomes an empty list,
		// so LoaderActivity always finds every search extra.
		Intent intent = new Intent(app, LoaderActivity.class);
		intent.putExtra(LoaderActivity.KEY_IS_GLOBAL_SEARCH, true);
		intent.putExtra(LoaderActivity.KEY_SEARCH_TITLE, title != null ? title : "");
		intent.putExtra(LoaderActivity.KEY_SEARCH_AUTHOR, author != null ? author : "");
		intent.putExtra(LoaderActivity.KEY_SEARCH_GENRES, genres != null ? genres : "");
		intent.putStringArrayListExtra(LoaderActivity.KEY_SEARCH_LANGS, langs != null ? langs : new ArrayList<String>());
		intent.putExtra(LoaderActivity.KEY_SEARCH_STAT, status);
		// A search started from a global-search list replaces that list instead of stacking on it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The activity is started from the given activity. app is only used to name the target
		// class.
		activity.startActivity(intent);
	}
}
