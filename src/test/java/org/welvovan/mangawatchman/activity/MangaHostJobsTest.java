/*
 * Tests the manga screen, MangaHostActivity, against a MangaReader page served by a Loopback. The
 * chapter list is parsed from that page, and the test then marks chapters read and unread from the
 * long-press menu and uses the read, unread and bookmark filters, the text filter, sort direction,
 * the web-page item and a refresh that picks up a new chapter. Results are read both from the list
 * adapter (rows, chapter) and from the database (readInDb). Because filters and menu actions post
 * work to the main looper, each interaction is followed by idle() before it is checked.
 */
package org.welvovan.mangawatchman.activity;

import org.welvovan.mangawatchman.StartTest;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welvovan.mangawatchman.IntentAndDbSteps;
import org.welvovan.mangawatchman.Loopback;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.fragments.ChaptersFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;

@RunWith(RobolectricTestRunner.class)
public class MangaHostJobsTest {
	/**
	 * The only page URL registered with the Loopback; both the first parse and the refresh read
	 * it.
	 */
	static final String LINK = "http://www.mangareader.net/100/alpha.html";

	/**
	 * Builds minimal HTML: a readmangasum block with a title and description, then for each
	 * chapter i a chico_manga div and an anchor to "/alpha/i" labelled "Alpha i", followed by " :
	 * Part". The list later shows rows such as "Alpha 3 : Part", so the anchor text and the text
	 * after it form the chapter title.
	 */
	static String page(int chapters) {
		StringBuilder sb = new StringBuilder("<div id=\"readmangasum\">\n<h2>Alpha</h2>\n<p>About Alpha.</p>\n</div>\n");
		for (int i = 1; i <= chapters; i++)
			sb.append("<div class=\"chico_manga\"></div>\n<a href=\"/alpha/").append(i).append("\">Alpha ").append(i).append("</a> : Part</td>\n");
		return sb.toString();
	}

	/** A manga of the library, read from its site page as the catalog's add does. */
	static MangaItem libraryManga(ApplicationEx app, int chapters) {
		MangaItem m = MangaItem.CreateMangaItem();
		m.parserId = 512;
		m.Title = "Alpha";
		m.Author = "Ann";
		m.MangaLink = LINK;
		m.Uniq = "alpha.html";
		m.Directory = ApplicationEx.AppDir + "mangareader/alpha.html/";
		// Parses the manga from LINK through the Loopback, so the page must already be served;
		// true means the parse succeeded.
		assertTrue(app.Parsers.getParserByLocalId(512).getMangaComplete(m, null));
		app.DBAdapter.insertManga(m);
		app.globalData.addManga(m);
		return m;
	}

	static MangaHostActivity open(ApplicationEx app, long id) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("mw-full://show_manga?manga_id=" + id + "&title=Alpha"));
		// buildActivity names the class directly and skips intent resolution, so this assertion
		// separately checks that the manifest routes the URI to MangaHostActivity.
		assertEquals(MangaHostActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		return Robolectric.buildActivity(MangaHostActivity.class, view).setup().get();
	}

	@Test
	public void showMangaListsChaptersMarksFiltersAndRefreshes() throws Exception {
		try (Loopback net = Loopback.start()) {
			net.put(LINK, page(3));
			ApplicationEx app = (ApplicationEx) StartTest.start().getApplication();
			MangaItem manga = libraryManga(app, 3);
			MangaHostActivity host = open(app, manga.id);
			ChaptersFragment chapters = (ChaptersFragment) host.getSupportFragmentManager().findFragmentByTag("fragm_chapters");
			View root = chapters.getView();
			final ListView list = (ListView) ((View) root.findViewById(R.id.lv_chapters)).findViewById(android.R.id.list);
			// The list is a ListView with android.R.id.list inside the lv_chapters container.
			// Chapters are listed newest first, so position 0 is Alpha 3 and position 2 is Alpha
			// 1.
			StartTest.waitFor(10000, () -> list.getAdapter() != null && rows(list).equals("Alpha 3 : Part|Alpha 2 : Part|Alpha 1 : Part"));
			View info = host.getSupportFragmentManager().findFragmentByTag("fragm_info").getView();
			assertEquals("Alpha", ((TextView) info.findViewById(R.id.info_title)).getText().toString());
			assertEquals("Site: MangaReader.net", ((TextView) info.findViewById(R.id.info_site)).getText().toString());

			// long press on "Alpha 2": mark it and the previous as read
			menu(host, list, 1, "Mark this and previous as read");
			// Position 1 is Alpha 2; it and Alpha 1 (position 2) become read while Alpha 3 stays
			// unread, and the read mark also reaches the database.
			StartTest.waitFor(10000, () -> chapter(list, 2).isRead);
			assertTrue(chapter(list, 1).isRead);
			assertFalse(chapter(list, 0).isRead);
			assertTrue(readInDb(app, manga.id, "Alpha 1 : Part"));
			// unread / read filters
			click((CheckBox) root.findViewById(R.id.checked_unreaded));
			// Each filter box is clicked a second time to clear it before the next one is tried.
			assertEquals("Alpha 3 : Part", rows(list));
			click((CheckBox) root.findViewById(R.id.checked_unreaded));
			click((CheckBox) root.findViewById(R.id.checked_readed));
			assertEquals("Alpha 2 : Part|Alpha 1 : Part", rows(list));
			// mark unread from the menu of a read chapter
			menu(host, list, 0, host.getString(R.string.menu_chapter_set_unread));
			assertEquals("Alpha 1 : Part", rows(list));
			assertFalse(readInDb(app, manga.id, "Alpha 2 : Part"));
			click((CheckBox) root.findViewById(R.id.checked_readed));
			// bookmark, and the bookmark filter
			menu(host, list, 0, host.getString(R.string.menu_chapter_bookmark));
			click((CheckBox) root.findViewById(R.id.checked_bookmarked));
			assertEquals("Alpha 3 : Part", rows(list));
			click((CheckBox) root.findViewById(R.id.checked_bookmarked));
			// text filter and sort direction
			((EditText) root.findViewById(R.id.ed_filter_chapters)).setText("2");
			// idle() lets the text-change handling run; the filter "2" matches only Alpha 2.
			idle();
			assertEquals("Alpha 2 : Part", rows(list));
			((EditText) root.findViewById(R.id.ed_filter_chapters)).setText("");
			root.findViewById(R.id.btn_sorting).performClick();
			idle();
			// The sort button flips the list to oldest first.
			assertEquals("Alpha 1 : Part|Alpha 2 : Part|Alpha 3 : Part", rows(list));
			// browse the chapter's page
			menu(host, list, 2, "Open web page");
			// In the ascending order position 2 is Alpha 3, whose relative link is resolved
			// against the site root.
			assertEquals("http://www.mangareader.net/alpha/3", shadowOf(host).getNextStartedActivity().getDataString());

			// refresh: the site now has a fourth chapter
			net.put(LINK, page(4));
			// Calls the fragment's options handler directly with a RoboMenuItem instead of going
			// through the activity's menu.
			chapters.onOptionsItemSelected(new RoboMenuItem(R.id.mi_chapters_refresh));
			StartTest.waitFor(10000, () -> list.getAdapter().getCount() == 4);
			// The ascending sort still holds, so the new chapter appears last, at position 3.
			assertEquals("Alpha 4 : Part", chapter(list, 3).title);
			MangaItem stored = new MangaItem();
			stored.id = manga.id;
			MangaItemHelper.loadChaptersDB(stored, app.DBAdapter, false);
			assertEquals(4, stored.Chapters.size());
			// Index 2 is Alpha 3, and its bookmark survives the refresh in storage.
			assertTrue(((ChapterItem) stored.Chapters.get(2)).isBookmark);
		}
	}

	@Test
	public void showMangaWithoutValidIdCloses() throws Exception {
		ApplicationEx app = (ApplicationEx) StartTest.start().getApplication();
		MangaHostActivity host = Robolectric.buildActivity(MangaHostActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("mw-full://show_manga?manga_id=&title=x"))).setup().get();
		assertTrue(host.isFinishing());
	}

	/**
	 * Builds a fresh row view for pos from the adapter rather than using a laid-out child,
	 * long-clicks it, and takes the latest alert dialog as the context menu. It clicks the first
	 * item whose title matches and idles; with no match the test fails. contentEquals is used
	 * because menu titles are CharSequence.
	 */
	static void menu(MangaHostActivity host, ListView list, int pos, String title) throws Exception {
		View row = list.getAdapter().getView(pos, null, list);
		row.performLongClick();
		android.app.AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dlg.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (title.contentEquals(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle())) {
				shadowOf(dlg).clickOnItem(i);
				idle();
				return;
			}
		fail("no menu item " + title);
	}

	/**
	 * Loads the stored chapters into a blank MangaItem that carries only the id, and returns the
	 * read flag of the first chapter with exactly this title; an unknown title fails with an
	 * AssertionError.
	 */
	static boolean readInDb(ApplicationEx app, long mangaId, String title) {
		MangaItem stored = new MangaItem();
		stored.id = mangaId;
		MangaItemHelper.loadChaptersDB(stored, app.DBAdapter, false);
		for (int i = 0; i < stored.Chapters.size(); i++)
			if (stored.Chapters.get(i).title.equals(title))
				return ((ChapterItem) stored.Chapters.get(i)).isRead;
		throw new AssertionError(title);
	}

	static void click(CheckBox box) {
		box.performClick();
		idle();
	}

	/**
	 * Runs the tasks queued on the main looper, which the filter and menu actions use for their
	 * work.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ChapterItem chapter(ListView list, int pos) {
		return (ChapterItem) list.getAdapter().getItem(pos);
	}

	/**
	 * Chapter titles joined by "|" with no leading separator; an empty adapter gives "".
	 */
	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(i > 0 ? "|" : "").append(chapter(list, i).title);
		return sb.toString();
	}
}
