/*
 * Drives the recent-updates tab of the main activity in Robolectric over a small library written
 * through the app's database adapter: chapters of three manga, one of them mature, dated as
 * offsets from the current time. The helpers rows, row and action read the list's laid-out child
 * views and work the contextual action mode, so the checks go through the same views a user
 * touches. The single test runs its steps in a fixed order against one shared list and database:
 * day grouping, opening the reader from a tap, marking two chapters read, deleting the pages of
 * two others, and hiding the mature manga's chapters.
 */
package org.welvovan.mangawatchman.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.welvovan.mangawatchman.AppSteps.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;

/** the recent-updates tab, grouped by day; open, multi-select read and delete; adult filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class RecentUpdatesJobsTest {

	/**
	 * Flattens the laid-out rows into one string: a plain TextView child is a day header written
	 * as "[label]", and any other child is a chapter row written as manga title, "/", chapter
	 * text. A Today header over one row reads "[Today] Xrated/X1". Rows not currently laid out as
	 * children are not seen.
	 */
	static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			s.append(v instanceof TextView ? "[" + ((TextView) v).getText() + "]"
					: ((TextView) v.findViewById(R.id.chapter_title)).getText() + "/" + ((TextView) v.findViewById(R.id.chapter_text)).getText());
			s.append(' ');
		}
		return s.toString().trim();
	}

	/**
	 * Finds the chapter row whose chapter text equals the given string, skipping header TextViews;
	 * when nothing matches it fails the test with an AssertionError instead of returning null.
	 */
	static View row(ListView list, String chapter) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (!(v instanceof TextView) && ((TextView) v.findViewById(R.id.chapter_text)).getText().toString().equals(chapter)) return v;
		}
		throw new AssertionError("no row " + chapter);
	}

	/**
	 * Takes the platform ActionMode from the fragment's action-mode holder by reflection on its
	 * mMode field, checks that exactly two rows are selected, fires the menu item with the given
	 * id, then settles pending work; callers must have ticked exactly two rows first.
	 */
	static void action(RecentChaptersFragment f, int id) throws Exception {
		ActionMode mode = ReflectionHelpers.getField(f.actionMode, "mMode");
		assertEquals("Selected: 2", mode.getTitle().toString());
		mode.getMenu().performIdentifierAction(id, 0);
		settle();
	}

	@Test
	public void recentChaptersByDayOpenMarkDelete() throws Exception {
		ApplicationEx app = app();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the framework's "today" is the machine's
		// Offsets put A3, B2 and X1 within minutes of now under Today, A2 and B1 two days back in
		// one dated group, and A0 three days back, which isOldest keeps out of the list.
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		MangaItem alpha = manga("Alpha"), beta = manga("Beta"), adult = manga("Xrated");
		// Mature = 1 lets the adult-content preference at the end filter this manga's chapters.
		adult.Mature = 1;
		adult.setTitle("Xrated");
		app.DBAdapter.insertManga(adult);
		ChapterItem first = chapter(alpha, "A0", now - 3 * day, false);
		first.isOldest = true; // came with the first load of the manga: not an update
		first.setTitle("A0");
		app.DBAdapter.insertChapter(first, alpha.id);
		ChapterItem a2 = chapter(alpha, "A2", now - 2 * day, true);
		chapter(alpha, "A3", now - 60000, false);
		chapter(beta, "B1", now - 2 * day - 1000, false);
		ChapterItem b2 = chapter(beta, "B2", now - 120000, true);
		chapter(adult, "X1", now - 1000, false);
		MainActivity main = start();

		main.switchContent(MainActivity.TAB_RECIEVE_UPDATE);
		settle();
		RecentChaptersFragment f = (RecentChaptersFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_RECIEVE_UPDATE);
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		String older = android.text.format.DateUtils.formatDateTime(main, now - 2 * day, android.text.format.DateUtils.FORMAT_SHOW_DATE);
		// Within a day, rows run newest first: X1 (1 s ago), A3 (1 min), B2 (2 min); then A2
		// (exactly two days) before B1 (two days and 1 s). A0 does not appear.
		assertEquals("[Today] Xrated/X1 Alpha/A3 Beta/B2 [" + older + "] Alpha/A2 Beta/B1", rows(list));

		// a tap opens the chapter in the reader
		row(list, "A3").performClick();
		// Started activities are drained until one carries a data URI, skipping any others queued
		// before it; the reader URI must name the manga id and a chapter id.
		Intent read = shadowOf(main).getNextStartedActivity();
		while (read.getData() == null) read = shadowOf(main).getNextStartedActivity();
		assertTrue(read.getDataString(), read.getDataString().startsWith("mw-full://read_manga?manga_id=" + alpha.id + "&chapter_id="));

		// multi-select: mark read
		row(list, "A3").findViewById(R.id.chapter_check).performClick();
		row(list, "B1").findViewById(R.id.chapter_check).performClick();
		action(f, R.id.mi_set_read);
		// Each recent chapter is reloaded from the database, so the check reads persisted flags;
		// only A3 and B1 may be read, and exactly two are.
		int read2 = 0;
		for (ChapterItem c : app.globalData.recentChapters) {
			ChapterItem stored = app.DBAdapter.getChapterById(c.id);
			if (stored.isRead) read2++;
			assertEquals(c.title, c.title.equals("A3") || c.title.equals("B1"), stored.isRead);
		}
		assertEquals(2, read2);

		// multi-select: delete the downloaded pages
		row(list, "A2").findViewById(R.id.chapter_check).performClick();
		row(list, "B2").findViewById(R.id.chapter_check).performClick();
		action(f, R.id.mi_delete);
		// Delete removes each chapter's page directory and blanks its stored page list, while the
		// chapter row itself stays.
		assertFalse(new File(a2.storeDir).exists());
		assertFalse(new File(b2.storeDir).exists());
		assertEquals("", app.DBAdapter.getChapterById(b2.id).getPages());
		assertNotNull(app.DBAdapter.getChapterById(b2.id)); // the chapter itself stays

		// with adult content hidden the adult manga's chapters leave the list
		PrefsStoreHelper.PrefShowAdultContent = false;
		// The preference is a static flag, so the finally block restores it for later tests in the
		// same JVM.
		try {
			// A manga reload makes the list rebuild under the changed preference, dropping X1.
			app.globalData.setMangaReload();
			settle();
			assertFalse(rows(list).contains("X1"));
		} finally {
			PrefsStoreHelper.PrefShowAdultContent = true;
		}
	}
}
