/*
 * Drives the main screen's search tab under Robolectric, using catalog rows inserted straight into
 * the shared database and library mangas added through the application. Typing in the tab filters
 * the library list, and the footer row or the advanced form starts a global search screen whose
 * rows are then read back. A loopback server answers the one manga page that an opened result
 * fetches. idle() drains the main looper after each text change so the filter has run before a
 * list is read, and titles() and names() turn a list into one string so each step needs one
 * assertEquals.
 */
package org.welvovan.mangawatchman.activity;

import org.welvovan.mangawatchman.StartTest;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.mangawatchman.IntentAndDbSteps;
import org.welvovan.mangawatchman.Loopback;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItem;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
	/**
	 * Marker put in every inserted catalog title, so the text search and cleanDb reach only these
	 * rows.
	 */
	static final String WORD = "zqxwvi";

	/**
	 * Runs after the test even when an assertion fails, so the four catalog rows never outlive it.
	 */
	@After
	public void cleanDb() throws Exception {
		try (Connection c = IntentAndDbSteps.db(); Statement st = c.createStatement()) {
			st.executeUpdate("DELETE FROM mangas WHERE title LIKE '%" + WORD + "%'");
		}
	}

	/**
	 * Inserts the manga into the database and also into the in-memory global data, so the two
	 * agree for the search tab. A Mature of 1 marks a manga that adult-content filtering should
	 * hide.
	 */
	static void libraryManga(ApplicationEx app, String title, String author, int mature) {
		MangaItem m = MangaItem.CreateMangaItem();
		m.parserId = 512;
		m.Title = title;
		m.Author = author;
		m.Mature = mature;
		m.MangaLink = "http://www.mangareader.net/" + title;
		m.Directory = ApplicationEx.AppDir + "mangareader/" + title + "/";
		app.DBAdapter.insertManga(m);
		app.globalData.addManga(m);
	}

	@Test
	public void libraryFilterAndGlobalSearch() throws Exception {
		try (Connection c = IntentAndDbSteps.db(); Statement st = c.createStatement()) {
			// Two EN rows share parser 512, Third is RU under 1280 and Gone uses 99999. The
			// results checked below leave Gone out every time and leave out Third whenever only EN
			// is searched.
			st.executeUpdate("INSERT INTO mangas (parser_uri, lang, link, title, author, rating, status, genres) VALUES "
					+ "('org.welvovan.mangawatchman:512', 'EN', '/1/first-" + WORD + ".html', 'First " + WORD + "', 'Ann', 9, 1, '0,3'),"
					+ "('org.welvovan.mangawatchman:512', 'EN', '/2/second-" + WORD + ".html', 'Second " + WORD + "', 'Bob', 5, 2, '5'),"
					+ "('org.welvovan.mangawatchman:1280', 'RU', '/third_" + WORD + "', 'Third " + WORD + "', 'Cid', 7, 1, '0'),"
					+ "('org.welvovan.mangawatchman:99999', 'EN', '/x', 'Gone " + WORD + "', 'Dan', 8, 1, '0')");
		}
		try (Loopback net = Loopback.start()) {
			// Only First's page is served, and its summary paragraph is the description checked
			// after that result is opened.
			net.put("http://www.mangareader.net/1/first-" + WORD + ".html", "<div id=\"readmangasum\">\n<h2>F</h2>\n<p>First text</p>\n");
			MainActivity main = StartTest.start();
			ApplicationEx app = (ApplicationEx) main.getApplication();
			libraryManga(app, "Alpha", "Ann", 0);
			libraryManga(app, "Beta", "Bob Writer", 0);
			libraryManga(app, "Gamma", "Bob", 1);
			// Adult content is hidden and only EN is used before the tab opens; the advanced form
			// reads its language boxes from this setting.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefShowAdultContent", false)
					.putString("prefUsingLanguages", "EN").commit();

			FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
			tabs.setCurrentTabByTag(MainActivity.TAB_SEARCH);
			idle();
			View root = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_SEARCH).getView();
			EditText edit = (EditText) root.findViewById(R.id.search_edit);
			ListView list = (ListView) root.findViewById(R.id.search_list);
			// Gamma is missing because its Mature is 1. titles() keeps only MangaItem rows, so the
			// footer row does not show up here.
			assertEquals("Alpha Beta", titles(list));
			edit.setText("BOB");
			idle();
			// The match ignores case, and it matches Beta through its author "Bob Writer"; Gamma's
			// author also matches but Gamma stays hidden as mature.
			assertEquals("Beta", titles(list));
			// the library row opens the manga page
			list.performItemClick(null, 0, 0);
			// After the filter, position 0 is Beta, and opening it starts an intent whose data
			// host is show_manga.
			assertEquals("show_manga", shadowOf(main).getNextStartedActivity().getData().getHost());

			// spaces only: the footer opens the advanced search form
			edit.setText("   ");
			idle();
			// The footer is always the last row, at getCount() - 1, whatever the filter leaves
			// above it.
			list.performItemClick(null, list.getCount() - 1, 0);
			AdvancedSearchActivity adv = Robolectric.buildActivity(AdvancedSearchActivity.class,
					IntentAndDbSteps.nextStarted(main, AdvancedSearchActivity.class)).setup().get();
			((EditText) adv.findViewById(R.id.adv_search_title)).setText(WORD);
			// RU starts unchecked because the setting holds only EN.
			assertTrue(checkBox((TableLayout) adv.findViewById(R.id.adv_search_langs), "EN").isChecked());
			assertFalse(checkBox((TableLayout) adv.findViewById(R.id.adv_search_langs), "RU").isChecked());
			checkBox((TableLayout) adv.findViewById(R.id.adv_search_genres), adv.getString(R.string.genre_action)).setChecked(true);
			adv.findViewById(R.id.adv_search_button).performClick();
			// Pressing search finishes the form; the LoaderActivity it starts is picked up by
			// results().
			assertTrue(adv.isFinishing());
			LoaderActivity found = results(adv);
			ListView rows = (ListView) found.findViewById(R.id.lv_load_manga);
			// Third is out by language; only First is left once the genre box is checked.
			assertEquals("First " + WORD, names(rows));
			// a result is added like a catalog's
			rows.performItemClick(null, 0, 0);
			IntentAndDbSteps.nextStarted(found, MangaInfoActivity.class);
			// GlobalManga is a static field that holds the manga the info screen opened, filled
			// from the page the loopback served.
			assertEquals("http://www.mangareader.net/1/first-" + WORD + ".html", MangaInfoActivity.GlobalManga.MangaLink);
			assertEquals("First text", MangaInfoActivity.GlobalManga.Description);

			// text typed: the footer searches at once, in the languages of the settings
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefUsingLanguages", "EN,RU").commit();
			edit.setText(WORD);
			idle();
			list.performItemClick(null, list.getCount() - 1, 0);
			found = results(main);
			assertEquals("First " + WORD + "|Second " + WORD + "|Third " + WORD, names((ListView) found.findViewById(R.id.lv_load_manga)));

			// turning the device builds the screen again from its saved state: the same search
			Bundle state = new Bundle();
			found.onSaveInstanceState(state);
			// No intent is given here, so the rebuilt screen can only get its search from the
			// saved bundle.
			ListView turned = (ListView) Robolectric.buildActivity(LoaderActivity.class).setup(state).get().findViewById(R.id.lv_load_manga);
			// Polls for up to 10000 ms, because the rows load in the background.
			StartTest.waitFor(10000, () -> turned.getAdapter().getCount() > 0);
			assertEquals("First " + WORD + "|Second " + WORD + "|Third " + WORD, names(turned));
		}
	}

	/**
	 * Takes the next LoaderActivity intent started by from, checks that it is a global search,
	 * builds the screen and waits up to 10 s for at least one row.
	 */
	static LoaderActivity results(android.app.Activity from) throws Exception {
		Intent search = IntentAndDbSteps.nextStarted(from, LoaderActivity.class);
		assertTrue(search.getBooleanExtra(LoaderActivity.KEY_IS_GLOBAL_SEARCH, false));
		final LoaderActivity found = Robolectric.buildActivity(LoaderActivity.class, search).setup().get();
		final ListView rows = (ListView) found.findViewById(R.id.lv_load_manga);
		StartTest.waitFor(10000, () -> rows.getAdapter().getCount() > 0);
		return found;
	}

	/**
	 * Scans each TableRow for a CheckBox whose label or tag equals text, so a box can be found by
	 * its shown string or by a code such as "EN". It throws AssertionError carrying text when no
	 * box matches.
	 */
	static CheckBox checkBox(TableLayout table, String text) {
		for (int r = 0; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++)
				if (((CheckBox) row.getChildAt(i)).getText().toString().equals(text) || text.equals(row.getChildAt(i).getTag()))
					return (CheckBox) row.getChildAt(i);
		}
		throw new AssertionError(text);
	}

	/**
	 * Runs every task queued on the main looper, such as the filtering triggered by setText.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String titles(ListView list) {
		ArrayList<String> res = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof MangaItem) res.add(((MangaItem) o).Title);
		}
		return String.join(" ", res);
	}

	/**
	 * Joins the LoaderActivity rows' titles with "|"; every item is cast to LightManga.
	 */
	static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(i > 0 ? "|" : "").append(((LightManga) list.getAdapter().getItem(i)).title);
		return sb.toString();
	}
}
