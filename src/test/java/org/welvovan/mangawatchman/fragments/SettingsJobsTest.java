/*
 * Exercises the Settings tab of the main activity and the standalone settings activity in
 * Robolectric, checking that each preference change reaches the static fields, stored preferences
 * and scheduled alarms other code reads. Helpers switch tabs by tag, click preference rows by key,
 * and type into the latest alert dialog, idling the main looper after each action so listeners run
 * before any assertion. The catalog helpers read the catalogs grid between its first three and its
 * last item to collect languages or count adult sources. The tests cover update frequency and
 * startup alarms, reader kind, library view, language choice and the adult-content password lock.
 */
package org.welvovan.mangawatchman.fragments;

import org.welvovan.mangawatchman.StartTest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welvovan.common.view.MangaShelves;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.UiJobsHost;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.SettingsActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.service.UpdatingAlarmService;

/** the Settings tab and SettingsActivity change what the code reads; the adult-content password. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * One hour in milliseconds, for comparing alarm intervals and trigger times.
	 */
	static final long HOUR = 3600 * 1000L;

	/**
	 * Selects the tab, idles the main looper so the fragment transaction commits, and returns the
	 * fragment under that tag, or null if none was added.
	 */
	static Object tab(MainActivity main, String tag) {
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * The preference list inside the Settings tab's fragment.
	 */
	static ListView settings(MainActivity main) {
		return (ListView) ((SettingsFragment) tab(main, "tab_set")).getView().findViewById(android.R.id.list);
	}

	/** Taps the row of a preference, as the user does. */
	static void tap(ListView list, String key) {
		// Walks the adapter rather than the visible children, so a preference scrolled out of view
		// is still found; an unknown key fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/**
	 * The most recent dialog any code has shown, so callers tap the preference that opens it
	 * first.
	 */
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the password dialog that the last tap opened and confirms it. */
	static void password(String text) {
		// The dialog's custom view is taken to be the EditText itself; the positive button
		// confirms, then the looper is idled so the result is stored before the caller checks.
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Adapter items from index 3 up to the one before last are read as parsers: with 10 items,
	 * indexes 3 to 8.
	 */
	static ArrayList<String> catalogLanguages(MainActivity main) {
		GridView grid = (GridView) ((CatalogsFragment) tab(main, "tab_cat")).getView().findViewById(android.R.id.list);
		ArrayList<String> langs = new ArrayList<>();
		for (int i = 3; i < grid.getAdapter().getCount() - 1; i++)
			langs.add(((ParserClass) grid.getAdapter().getItem(i)).getLanguage());
		return langs;
	}

	/**
	 * Same window of the grid as catalogLanguages, counting parsers flagged as adult content.
	 */
	static int adultCatalogs(MainActivity main) {
		GridView grid = (GridView) ((CatalogsFragment) tab(main, "tab_cat")).getView().findViewById(android.R.id.list);
		int n = 0;
		for (int i = 3; i < grid.getAdapter().getCount() - 1; i++)
			if (((ParserClass) grid.getAdapter().getItem(i)).isAdultContent) n++;
		return n;
	}

	/**
	 * The pager's first child is the library page; the tests check whether it is a MangaShelves or
	 * a plain grid.
	 */
	static GridView libraryPage(FragmentActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		return (GridView) pager.getChildAt(0);
	}

	@Test
	public void settingsTabChangesFrequencyReaderKindAndLibraryView() throws Exception {
		MainActivity main = StartTest.start();
		ApplicationEx app = (ApplicationEx) main.getApplication();
		assertTrue(libraryPage(main) instanceof MangaShelves);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Before any change the repeating alarm runs every 12 hours.
		assertEquals(12 * HOUR, alarms.peekNextScheduledAlarm().getIntervalMs());

		ListView list = settings(main);
		tap(list, "prefUpdateFrequency");
		shadowOf(dialog()).clickOnItem(1); // every 6 hours
		shadowOf(Looper.getMainLooper()).idle();
		// Choice 1 stores "high" and replaces the alarm rather than adding one: still one alarm,
		// now at 6 hours.
		assertEquals("high", UpdatingAlarmService.PrefUpdateFrequency);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(6 * HOUR, alarms.peekNextScheduledAlarm().getIntervalMs());

		SettingsFragment fragment = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("tab_set");
		// With the default reader the reading-direction preference is enabled; vertical scroll
		// then disables it and the navigation-buttons preference.
		assertTrue(fragment.readDirPref.isEnabled());
		tap(list, "prefReaderKind");
		shadowOf(dialog()).clickOnItem(2); // vertical scroll
		// Idling with 150 ms of clock advance also runs work posted with a delay up to that long.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals("pagination_vert", WatchActivity.PrefReaderKind);
		assertFalse(fragment.readDirPref.isEnabled());
		assertFalse(fragment.useNavsPref.isEnabled());

		// Toggling the classic library turns the shelves page into a plain grid once the library
		// tab is shown again.
		tap(list, "prefLibraryClassic");
		tab(main, "tab_lib");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertFalse(libraryPage(main) instanceof MangaShelves);
	}

	@Test
	public void languagesChosenBeforeStayChosenAndChangeTheCatalogs() throws Exception {
		MainActivity main = StartTest.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// Languages stored before the settings screen opens must come up checked in its dialog.
		prefs.edit().putString("prefUsingLanguages", "EN,RU").commit();
		assertTrue(catalogLanguages(main).contains("RU"));

		tap(settings(main), "prefUsingLanguages");
		assertEquals("EN,RU", PrefsStoreHelper.PrefUsingLanguages);
		ListView choices = dialog().getListView();
		// The first four choices are expected as EN and RU checked and the other two unchecked.
		boolean[] checked = new boolean[4];
		for (int i = 0; i < checked.length; i++) checked[i] = choices.isItemChecked(i);
		assertArrayEquals(new boolean[] {true, true, false, false}, checked);
		shadowOf(dialog()).clickOnItem(1); // Russian off
		// A click writes the preference at once, before the dialog is dismissed.
		assertEquals("EN", prefs.getString("prefUsingLanguages", null));
		dialog().dismiss();

		// The catalogs grid now lists only EN sources, and at least one.
		ArrayList<String> langs = catalogLanguages(main);
		assertFalse(langs.isEmpty());
		for (String lang : langs) assertEquals("EN", lang);
	}

	@Test
	public void adultPasswordLocksAndUnlocksAdultContent() throws Exception {
		MainActivity main = StartTest.start();
		ApplicationEx app = (ApplicationEx) main.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Two manga, added with 1 and with 0 as the last argument; the library later drops one of
		// them when adult content is hidden.
		UiJobsHost.addManga(app, "Adult One", "http://www.mangareader.net/adult-one", 1);
		UiJobsHost.addManga(app, "Plain Two", "http://www.mangareader.net/plain-two", 0);
		assertTrue(adultCatalogs(main) > 0);

		ListView list = settings(main);
		tap(list, "prefAdultContentSecret");
		password("  "); // an empty password sets no lock
		// getBoolean defaults are chosen opposite to the asserted value, so each check passes only
		// when the value is actually stored.
		assertFalse(prefs.getBoolean("prefAdultContentSecret", true));
		tap(list, "prefAdultContentSecret");
		password("s3cret");
		assertTrue(prefs.getBoolean("prefAdultContentSecret", false));
		assertEquals("s3cret", prefs.getString("prefAdultPassword", null));

		// The reader's settings, over a library still shown: hiding adult content needs no password
		// and the library drops the adult manga at once.
		tab(main, "tab_lib");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		// The settings activity is built while the main activity still shows the library, so
		// changes made there must reach the shown library page.
		FragmentActivity reader = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(2, libraryPage(main).getAdapter().getCount());
		list = (ListView) reader.findViewById(android.R.id.list);
		tap(list, "prefShowAdultContent");
		assertFalse(prefs.getBoolean("prefShowAdultContent", true));
		// Hiding adult content needs no password: the library goes from 2 items to 1 and no adult
		// catalogs remain.
		assertEquals(1, libraryPage(main).getAdapter().getCount());
		assertEquals(0, adultCatalogs(main));

		// Showing it again asks for the password.
		tap(list, "prefShowAdultContent");
		// A wrong password leaves adult content hidden; the master password does not show it
		// either; only the password set earlier does.
		password("wrong");
		assertFalse(prefs.getBoolean("prefShowAdultContent", true));
		tap(list, "prefShowAdultContent");
		password("needadult"); // the master password lifts the lock only
		assertFalse(prefs.getBoolean("prefShowAdultContent", true));
		tap(list, "prefShowAdultContent");
		password("s3cret");
		assertTrue(prefs.getBoolean("prefShowAdultContent", false));
		assertTrue(adultCatalogs(main) > 0);

		// Clearing the lock: a wrong password keeps it, the master password removes it and blanks
		// the stored password.
		tap(list, "prefAdultContentSecret");
		password("wrong");
		assertTrue(prefs.getBoolean("prefAdultContentSecret", false));
		tap(list, "prefAdultContentSecret");
		password("needadult");
		assertFalse(prefs.getBoolean("prefAdultContentSecret", true));
		assertEquals("", prefs.getString("prefAdultPassword", null));
	}

	@Test
	public void updateOnStartupRunsSoonUnlessUpdatesAreOff() throws Exception {
		ApplicationEx app = (ApplicationEx) StartTest.start().getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("prefUpdateOnStartup", true).commit();
		long now = System.currentTimeMillis();
		// With the default frequency the first trigger is at least 12 hours away, allowing 1 s for
		// time already elapsed.
		assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= now + 12 * HOUR - 1000);

		UpdatingAlarmService.refreshUpdateRepeating(app, true); // the next start
		// With the startup flag on, the next trigger falls within FIRST_RUN of now.
		assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() <= System.currentTimeMillis() + UpdatingAlarmService.FIRST_RUN);

		// Frequency off overrides the startup flag: one alarm remains, with the INTERVAL_OFF
		// interval and a trigger no sooner than INTERVAL_OFF from now.
		prefs.edit().putString("prefUpdateFrequency", "off").commit();
		UpdatingAlarmService.refreshUpdateRepeating(app, true);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(UpdatingAlarmService.INTERVAL_OFF, alarms.peekNextScheduledAlarm().getIntervalMs());
		assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= now + UpdatingAlarmService.INTERVAL_OFF);
	}
}
