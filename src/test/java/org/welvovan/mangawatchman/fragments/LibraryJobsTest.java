/*
 * Robolectric tests of the library tab, built on the AppSteps helpers: app, manga, chapter, start,
 * settle, waitUntil and started. The first test seeds two categories, three manga and three
 * chapters. It then checks the category pages, the title strip and the shelf tiles, works through
 * the manga context menu entry by entry, and ends with a delete and a switch to the plain grid.
 * The second test seeds duplicate chapter rows and checks how the "Check & fix" menu action merges
 * them. menu() is the shared path into the context menu: a long press, then a click on the entry
 * matched by title.
 */
package org.welvovan.mangawatchman.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.welvovan.mangawatchman.AppSteps.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welvovan.common.view.MangaShelves;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.CategoryEditActivity;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.adapters.MangaCategoryAdapter;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;

/** the library tab, the manga context menu and "Check & fix". */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

	static CategoryItem category(String title, long order) {
		// Callers pass the returned item's id to manga(), so the id is read after insertCategory
		// has run.
		CategoryItem c = new CategoryItem(title);
		c.setTitle(title);
		c.setOrder(order);
		app().DBAdapter.insertCategory(c);
		return c;
	}

	static List<String> page(MangaCategoryAdapter pages, int i) {
		// Lists the titles on page i in adapter order, for example [Alpha, Beta] for the Action
		// page.
		List<String> titles = new ArrayList<>();
		for (MangaItem m : pages.getItem(i).items) titles.add(m.Title);
		return titles;
	}

	/** Long-presses the tile at pos and picks the context-menu entry with that title. */
	static void menu(GridView grid, int pos, String title) throws Exception {
		// The long press passes the child view at pos and uses pos as the id. The entry is then
		// found by title in the latest dialog's list and clicked, and settle() lets its work run.
		// If no entry has that title, the test fails.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(pos), pos, pos);
		ListView items = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		for (int j = 0; j < items.getAdapter().getCount(); j++)
			if (((MenuItem) items.getAdapter().getItem(j)).getTitle().equals(title)) {
				shadowOf(items).performItemClick(j);
				settle();
				return;
			}
		fail("no menu item " + title);
	}

	@Test
	public void libraryPagesTilesAndMangaMenu() throws Exception {
		ApplicationEx app = app();
		long now = System.currentTimeMillis();
		// Category orders 1 and 2 give the page order after Unsorted. Gamma has no category, so it
		// lands on Unsorted, and Beta belongs to both categories.
		CategoryItem action = category("Action", 1), drama = category("Drama", 2);
		manga("Alpha", action.id);
		MangaItem beta = manga("Beta", action.id, drama.id);
		manga("Gamma");
		ChapterItem got = chapter(beta, "B1", now, true);
		chapter(beta, "B2", now, false);
		chapter(beta, "B3", now, false);
		MainActivity main = start();

		// one page per category, home ("Unsorted") first; tiles on classic shelves
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		MangaCategoryAdapter pages = (MangaCategoryAdapter) pager.getAdapter();
		assertEquals(3, pages.getCount());
		assertEquals("Unsorted|Action|Drama", pages.getTitle(0) + "|" + pages.getTitle(1) + "|" + pages.getTitle(2));
		assertEquals("[Gamma]|[Alpha, Beta]|[Beta]", page(pages, 0) + "|" + page(pages, 1) + "|" + page(pages, 2));
		// the strip draws the titles that fit: "Drama" would cover "Action" at the right edge
		View strip = main.findViewById(R.id.title_indicator);
		final List<String> drawn = new ArrayList<>();
		// The anonymous Canvas only records drawText calls, so the list holds exactly the titles
		// that the strip chose to draw.
		strip.draw(new Canvas(Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		assertEquals("[Unsorted, Action]", drawn.toString());
		GridView shelf = (GridView) pager.getChildAt(1);
		assertTrue(shelf instanceof MangaShelves);
		// Tile 1 on the Action shelf is Beta, and its new-count badge must read "3".
		assertEquals("Beta", ((TextView) shelf.getChildAt(1).findViewById(R.id.cover_title)).getText());
		assertEquals("3", ((TextView) shelf.getChildAt(1).findViewById(R.id.cover_new_count)).getText());

		// "download new" queues the new chapters that are not on the card yet
		DownloadService.taskQueue1.clear();
		// The static queue is cleared first, so only tasks queued by this menu action are counted.
		// The test waits for at least two tasks, then checks their order.
		menu(shelf, 1, "Download new chapters");
		waitUntil(() -> DownloadService.taskQueue1.size() >= 2);
		List<String> queued = new ArrayList<>();
		for (ServiceTask t : DownloadService.taskQueue1) queued.add(t.chapterTitle);
		assertEquals("[B2, B3]", queued.toString());

		menu(shelf, 1, "Continue reading");
		Intent read = shadowOf(main).getNextStartedActivity();
		while (read.getData() == null) read = shadowOf(main).getNextStartedActivity();
		assertEquals("mw-full://read_manga?manga_id=" + beta.id + "&chapter_id=" + Long.MAX_VALUE + "&title=Beta", read.getDataString());
		menu(shelf, 1, "Change categories");
		Intent cats = started(main, CategoryEditActivity.class);
		assertEquals(1, cats.getIntExtra("action", 0));
		assertEquals((long) beta.id, cats.getLongExtra("manga_id", 0));
		menu(shelf, 1, "Share");
		// The started intent wraps the share intent in EXTRA_INTENT. Its text is the social tag,
		// the title and the manga link.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(org.welvovan.mangawatchman.helpers.PrefsStoreHelper.PrefSocialTag + " Beta http://site.example/Beta", share.getStringExtra(Intent.EXTRA_TEXT));

		// delete: asks, then removes rows and folder, cancels its queued downloads, updates pages
		menu(shelf, 1, "Delete");
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_delete_manga), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete finishes off the test thread, so the test waits until globalData no longer
		// holds Beta. Only then are the queue, folder, rows and pages checked.
		waitUntil(() -> app.globalData.getMangaById(beta.id) == null);
		assertTrue(DownloadService.taskQueue1.isEmpty());
		assertFalse(new File(beta.Directory).exists());
		Cursor c = app.DBAdapter.getMangaCursor(beta.id);
		assertEquals(0, c.getCount());
		c.close();
		assertNull(app.DBAdapter.getChapterById(got.id));
		assertEquals("[Alpha]|[]", page(pages, 1) + "|" + page(pages, 2));

		// the plain grid: the setting's LIB_CHANGE rebuilds the pages as grids of tiles
		MangaShelveAdapter.PrefLibraryClassic = false;
		try {
			main.sendBroadcast(new Intent(LibraryFragment.ACTION_LIB_CHANGE));
			settle();
			// The pager is looked up again after the rebuild rather than reused.
			pager = (ViewPager) main.findViewById(R.id.viewpager);
			GridView grid = (GridView) pager.getChildAt(0);
			assertFalse(grid instanceof MangaShelves);
			assertEquals(3, pager.getAdapter().getCount());
			assertEquals("Gamma", ((TextView) grid.getChildAt(0).findViewById(R.id.cover_title)).getText());
			// A width above 1 shows the tile was laid out at a real size.
			assertTrue(grid.getChildAt(0).getWidth() > 1);
		} finally {
			MangaShelveAdapter.PrefLibraryClassic = true;
		}
	}

	@Test
	public void checkAndFixMergesDuplicateChapters() throws Exception {
		ApplicationEx app = app();
		MangaItem m = manga("Alpha"), n = manga("Beta");
		chapter(m, "Vol 1", 1000, false);
		// The read mark and the upper-cased link are set after chapter() returns, and each is then
		// written with insertChapter. Beta gets no duplicates and serves as the control.
		ChapterItem relinked = chapter(m, "Vol 1", 2000, false); // same title, new link, read
		relinked.setRead(true);
		app.DBAdapter.insertChapter(relinked, m.id);
		ChapterItem two = chapter(m, "Vol 2", 3000, false);
		ChapterItem twoAgain = chapter(m, "Vol 2 (re)", 4000, false); // same link in other case
		twoAgain.setLinkDir(two.linkDir.toUpperCase());
		app.DBAdapter.insertChapter(twoAgain, m.id);
		chapter(m, "Vol 3", 5000, false);
		ChapterItem keep = chapter(n, "One", 1000, false);
		chapter(n, "Two", 1000, false);
		MainActivity main = start();

		shadowOf(main).clickMenuItem(R.id.mi_check_and_fix);
		// The test waits until MainActivity.IsBusy is false before reading the rows.
		waitUntil(() -> !MainActivity.IsBusy);
		Cursor c = app.DBAdapter.getAllChaptersCursor(m.id);
		StringBuilder rows = new StringBuilder();
		// Each row is written as column 2, then column 4 with the manga link stripped, then column
		// 8, for example "Vol 1 /Vol 1 true;".
		while (c.moveToNext())
			rows.append(c.getString(2)).append(' ').append(c.getString(4).replace(m.MangaLink, "")).append(' ').append(c.getString(8)).append(';');
		c.close();
		// the oldest of each group stays, with the newer link and the read mark
		assertEquals("Vol 1 /Vol 1 true;Vol 2 /Vol 2 false;Vol 3 /Vol 3 false;", rows.toString());
		// a manga without duplicates keeps its rows and ids
		assertNotNull(app.DBAdapter.getChapterById(keep.id));
	}
}
