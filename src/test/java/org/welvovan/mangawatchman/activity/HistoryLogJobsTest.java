package org.welvovan.mangawatchman.activity;

import static org.junit.Assert.*;
import static org.welvovan.mangawatchman.AppSteps.*;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;

/** the changelog on the first start after a version change, and its "don't show" box. */
@RunWith(RobolectricTestRunner.class)
public class HistoryLogJobsTest {

	@Test
	public void changelogOnFirstStartAfterUpdateUntilTurnedOff() throws Exception {
		ApplicationEx app = app();
		MainActivity main = start(); // fresh app_prefs: the version changed
		Intent log = started(main, HistoryLogActivity.class);
		assertNotNull(log);
		HistoryLogActivity history = Robolectric.buildActivity(HistoryLogActivity.class, log).setup().get();
		assertEquals("Manga Watcher Version " + ApplicationEx.VersionApp, ((TextView) history.findViewById(R.id.history_title)).getText());
		assertTrue(((TextView) history.findViewById(R.id.history_text)).getText().toString().startsWith("  Version 0.6.21"));

		// the next start of the same version shows nothing
		assertTrue(app.AppLoadAfterUpdateCount > 0);
		// This start counts as a repeat of the same version, so no changelog follows.
		assertNull(started(start(), HistoryLogActivity.class));

		// ticked, unticked by mistake, ticked again: the stored setting follows the box
		CheckBox off = (CheckBox) history.findViewById(R.id.history_turn_off);
		// getBoolean's default is the opposite of the expected value each time, so a pass proves
		// the stored value.
		off.performClick();
		off.performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefTurnOffHistoryChangeLog", true));
		off.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefTurnOffHistoryChangeLog", false));
		history.findViewById(R.id.history_ok).performClick();
		assertTrue(history.isFinishing());

		// the setting is what the app reads at its next start, and then no changelog follows an update
		HistoryLogActivity.PrefTurnOffHistoryChangeLog = false;
		// The static is reset first, so only initPreference can set it from the stored setting.
		app.prefStore.initPreference();
		assertTrue(HistoryLogActivity.PrefTurnOffHistoryChangeLog);
		app.getSharedPreferences("app_prefs", 0).edit().putString("AppLastVersion", "0.0.1").commit();
		// With the stored version now older, this start counts as the first of a new version.
		app.prefStore.IncPrefAppLoadCount1(); // as a start of the new version counts
		assertEquals(0, app.AppLoadAfterUpdateCount);
		assertNull(started(start(), HistoryLogActivity.class));
		// The flag is static and outlives the test, so it is reset.
		HistoryLogActivity.PrefTurnOffHistoryChangeLog = false;
	}
}
