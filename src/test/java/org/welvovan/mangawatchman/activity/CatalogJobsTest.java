/*
 * Walks the catalog tab end to end. The grid of sites is filtered by the language and adult
 * settings. A site's loader list is filled from a catalog dump, either downloaded or read from a
 * fresh local copy. The test then covers genre and text filtering, the long-press menu, and adding
 * a manga through its info screen. One Loopback serves one dump and two manga pages, so every
 * other request gets 404. Steps that wait on background threads use StartTest.waitFor; the rest
 * idle the main looper.
 */
package org.welvovan.mangawatchman.activity;

import org.welvovan.mangawatchman.StartTest;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.mangawatchman.IntentAndDbSteps;
import org.welvovan.mangawatchman.Loopback;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {

	/**
	 * The first site's manga page: a summary heading and text, the reading direction, and two
	 * chapter links, each after a marker div. Chapter titles are expected as the link text plus
	 * the text after it, as "Alpha 1 : Start", with links made absolute on the site's host.
	 */
	static final String READER_PAGE = "<div id=\"readmangasum\">\n<h2>Alpha</h2>\n<p>Alpha summary.</p>\n</div>\n"
			+ "<td class=\"propertytitle\">Reading Direction:</td>\n<td>Right to Left</td>\n"
			+ "<div class=\"chico_manga\"></div>\n<a href=\"/alpha/1\">Alpha 1</a> : Start</td>\n"
			+ "<div class=\"chico_manga\"></div>\n<a href=\"/alpha/2\">Alpha 2</a> : Next</td>\n";
	/**
	 * The second site's manga page: a description paragraph and a table with two chapter links.
	 */
	static final String READMANGA_PAGE = "<div class=\"manga-description\">\n<p>Gamma text</p>\n"
			+ "<table class=\"expandable\">\n<tr><td>\n<a href=\"/gamma/vol1/2\">\nGamma 1 - 2\n</a>\n</td></tr>\n"
			+ "<tr><td>\n<a href=\"/gamma/vol1/1\">\nGamma 1 - 1\n</a>\n</td></tr>\n</table>\n";

	@Test
	public void catalogsListSitesThenAddMangaFromTwoSites() throws Exception {
		try (Loopback net = Loopback.start()) {
			// One manga per line, with fields split by ';': path, title, two more fields, genre
			// indices, author and an optional cover. Choosing the first genre keeps the lines
			// whose genre field is "0,3" or "0" and drops the one with "5".
			net.put("http://catalog-host.example/files/mangareader.dump",
					"/100/alpha.html;Alpha;5;1;0,3;Ann;/c/alpha.jpg\n/200/beta.html;Beta;9;2;5;Bob;\n/300/delta.html;Delta;7;1;0;Dan;\n");
			// Only the first manga's page is served, so reading the third one gets 404.
			net.put("http://www.mangareader.net/100/alpha.html", READER_PAGE);
			net.put("http://readmanga.me/gamma", READMANGA_PAGE);
			MainActivity main = StartTest.start();
			ApplicationEx app = (ApplicationEx) main.getApplication();
			// a fresh local dump of ReadManga: no download
			File dumps = new File(ApplicationEx.AppDir, "catalogs");
			// Written after the start and before the tab opens, so the loader finds a fresh local
			// dump for the second site and does not download it.
			dumps.mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(dumps, "readmanga.dump"))) {
				out.write("/gamma;Gamma;3;1;5;Gus;\n/eta;Eta;4;2;3;Eve;\n".getBytes("UTF-8"));
			}

			FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
			tabs.setCurrentTabByTag(MainActivity.TAB_CATALOGS);
			// Idles so the catalog fragment creates its view before it is looked up.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			GridView grid = (GridView) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_CATALOGS).getView().findViewById(android.R.id.list);
			assertTrue(titles(grid).contains("Hbrowser"));
			assertTrue(titles(grid).contains("ReadManga"));
			// languages and adult content from the settings
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefUsingLanguages", "EN")
					.putBoolean("prefShowAdultContent", false).commit();
			// The settings changed above reach the grid only after this notify.
			app.globalData.parserDataSetObservable.notifyChanged();
			ArrayList<String> en = titles(grid);
			// The local-storage entry comes first.
			assertEquals("SD card", en.get(0));
			assertTrue(en.contains("MangaReader.net"));
			assertFalse(en.contains("ReadManga"));
			assertFalse(en.contains("Hbrowser"));
			// The adapter's last item is null rather than a site; titles maps it to null.
			assertNull(grid.getAdapter().getItem(grid.getCount() - 1));
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefUsingLanguages", "EN,RU").commit();
			app.globalData.parserDataSetObservable.notifyChanged();
			assertTrue(titles(grid).contains("ReadManga"));
			// Adding RU brings the RU site back, but not the adult one, since adult content stays
			// off.
			assertFalse(titles(grid).contains("AdultManga"));

			// MangaReader: the dump comes from the catalog host
			LoaderActivity loader = openSite(main, grid, "MangaReader.net");
			ListView list = (ListView) loader.findViewById(R.id.lv_load_manga);
			// All three dump lines appear, in title order.
			assertEquals("Alpha Beta Delta", names(list));
			assertTrue(net.requests.contains("GET http://catalog-host.example/files/mangareader.dump"));
			TableLayout genres = (TableLayout) loader.findViewById(R.id.loader_genres_table);
			// The first check box of the first genre row is the action genre, index 0 in the dump.
			CheckBox action = (CheckBox) ((TableRow) genres.getChildAt(0)).getChildAt(0);
			assertEquals(loader.getString(R.string.genre_action), action.getText().toString());
			action.setChecked(true);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals("Alpha Delta", names(list));
			android.widget.EditText filter = (android.widget.EditText) loader.findViewById(R.id.ed_filter);
			// "dan" keeps only Delta, whose author field holds that text in another case, so the
			// filter looks beyond the title and ignores case. Clearing it restores the
			// genre-filtered list.
			filter.setText("dan");
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals("Delta", names(list));
			filter.setText("");
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals("Alpha Delta", names(list));
			// long press on the filtered list: "Open web page" names the row pressed
			list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
			// Position 1 was counted in the filtered list "Alpha Delta", so the menu's first item
			// opens Delta's page on the site's host.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertEquals("http://www.mangareader.net/300/delta.html", shadowOf(loader).getNextStartedActivity().getDataString());
			// a manga whose page the site doesn't give can't be added
			list.performItemClick(null, 1, 1);
			// Delta's page is not served, so the add fails on a background thread and only a toast
			// appears.
			StartTest.waitFor(10000, () -> "Can't add manga!".equals(ShadowToast.getTextOfLatestToast()));
			MangaItem alpha = add(loader, list, 0);
			assertEquals("Alpha", alpha.Title);
			assertEquals("Ann", alpha.Author);
			assertEquals("Alpha summary.", alpha.Description);
			assertEquals(2, alpha.Chapters.size());
			assertEquals("Alpha 1 : Start", alpha.Chapters.get(0).title);
			assertEquals("http://www.mangareader.net/alpha/2", alpha.Chapters.get(1).linkDir);
			assertTrue(app.DBAdapter.hasManga("http://www.mangareader.net/100/alpha.html"));
			assertNotNull(app.globalData.getMangaByLink("http://www.mangareader.net/100/alpha.html"));
			// Hands back the info screen's result with the added manga; tapping that row again
			// then only shows a toast that it is installed.
			shadowOf(loader).receiveResult(new Intent(loader, MangaInfoActivity.class), Activity.RESULT_OK, new Intent().putExtra("manga", alpha));
			list.performItemClick(null, 0, 0);
			assertEquals("Manga \"Alpha\" already installed", ShadowToast.getTextOfLatestToast());

			// ReadManga: the fresh local dump is used as it is
			loader = openSite(main, grid, "ReadManga");
			list = (ListView) loader.findViewById(R.id.lv_load_manga);
			// The local dump has Gamma before Eta, yet the list shows them by title.
			assertEquals("Eta Gamma", names(list));
			// No request names the dump file, so the local copy was used.
			assertFalse(net.requests.toString().contains("readmanga.dump"));
			MangaItem gamma = add(loader, list, 1);
			assertEquals("Gamma text", gamma.Description);
			assertEquals(2, gamma.Chapters.size());
			assertTrue(app.DBAdapter.hasManga("http://readmanga.me/gamma"));
		}
	}

	/**
	 * Clicks the site's cell by its index in the grid, builds the LoaderActivity from the intent
	 * that started, and waits up to 10 s for its first rows.
	 */
	static LoaderActivity openSite(MainActivity main, GridView grid, String title) throws Exception {
		int pos = titles(grid).indexOf(title);
		grid.performItemClick(null, pos, pos);
		final LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class,
				IntentAndDbSteps.nextStarted(main, LoaderActivity.class)).setup().get();
		final ListView list = (ListView) loader.findViewById(R.id.lv_load_manga);
		StartTest.waitFor(10000, () -> list.getAdapter().getCount() > 0);
		return loader;
	}

	/** Taps a row; the site's page is read and the info page opens; "Add" stores the manga. */
	static MangaItem add(final LoaderActivity loader, ListView list, int pos) throws Exception {
		// The site's page is read in the background, so nextStarted waits for the info screen's
		// intent.
		list.performItemClick(null, pos, pos);
		final MangaInfoActivity info = Robolectric.buildActivity(MangaInfoActivity.class,
				IntentAndDbSteps.nextStarted(loader, MangaInfoActivity.class)).setup().get();
		info.findViewById(R.id.info_add).performClick();
		// Adding stores the manga and then finishes the info screen, which is waited for before
		// its result is read.
		StartTest.waitFor(10000, info::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		return shadowOf(info).getResultIntent().getParcelableExtra("manga");
	}

	/**
	 * Titles by grid position; a null item gives a null title.
	 */
	static ArrayList<String> titles(GridView grid) {
		ArrayList<String> res = new ArrayList<>();
		for (int i = 0; i < grid.getCount(); i++) {
			ParserClass p = (ParserClass) grid.getAdapter().getItem(i);
			res.add(p == null ? null : p.title);
		}
		return res;
	}

	/**
	 * The loader rows' titles joined with single spaces, the form the assertions compare.
	 */
	static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(i > 0 ? " " : "").append(((LightManga) list.getAdapter().getItem(i)).title);
		return sb.toString();
	}
}
