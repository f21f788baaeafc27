/*
 * Robolectric test that fakes two installed extension apps and drives the catalogs tab: adding
 * both as sources, browsing one's catalog, adding a manga, reading its pages through the parser,
 * and removing the source. installExtension registers each package for ACTION_CHECK_EXTENSIONS and
 * mounts ExtProvider under two authorities. ExtProvider returns fixed rows chosen by path and
 * built from the authority and the "link" query parameter. One source is added at once. The other
 * is added only after its settings screen starts and an ACTION_CONFIRM broadcast arrives. A long
 * press on a tile then removes the source with its manga.
 */
package org.welvovan.mangawatchman.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvovan.mangawatchman.fragments.CloudDrivesJobsTest.idle;
import static org.welvovan.mangawatchman.fragments.CloudDrivesJobsTest.next;
import static org.welvovan.mangawatchman.StartTest.waitFor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.mangawatchman.Loopback;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.LoaderActivity;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.MangaInfoActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ExtensionParser;

/** extension apps found, added as sources (with and without settings), read and removed. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsJobsTest {

	/** An extension app's provider: "provider.<pkg>/info" and the source's own paths under its uri. */
	public static class ExtProvider extends ContentProvider {
		/**
		 * One provider class serves every authority and picks its answer by path alone. An unknown
		 * path gets null.
		 */
		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			String auth = uri.getAuthority(), path = uri.getPath(), link = uri.getQueryParameter("link");
			if (path.equals("/info")) {
				MatrixCursor c = new MatrixCursor(new String[]{"uri", "prefs", "title", "catalog", "lang", "logo", "is_mature", "folder", "email"});
				String src = auth.replace("provider.com.", "");
				c.addRow(new Object[]{src, src.contains("two") ? "com.ext.two.SETTINGS" : "", "Src " + src, "http://" + src + ".example/",
						"en", "asset://logo.png", "0", src.replace('.', '_'), "a@b.example"});
				return c;
			}
			if (path.equals("/mangas")) {
				MatrixCursor c = new MatrixCursor(new String[]{"link", "title", "author", "genres", "cover", "rating", "status"});
				// Two catalog rows, Moon and Sun. The test finds Moon by title rather than by
				// position.
				c.addRow(new Object[]{"m/1", "Moon", "Ann", "", "", "5", "1"});
				c.addRow(new Object[]{"m/2", "Sun", "Bob", "", "", "3", "0"});
				return c;
			}
			if (path.equals("/mangas/get")) {
				// The first row has an empty first column and "About <link>" as the second, which
				// the test expects as the manga description. The next rows pair a chapter title
				// with <link>/c1 and <link>/c2.
				MatrixCursor c = new MatrixCursor(new String[]{"a", "b"});
				c.addRow(new Object[]{"", "About " + link});
				c.addRow(new Object[]{"Chapter 1", link + "/c1"});
				c.addRow(new Object[]{"Chapter 2", link + "/c2"});
				return c;
			}
			if (path.equals("/chapters/get")) {
				MatrixCursor c = new MatrixCursor(new String[]{"page", "image"});
				// The page rows give <link>/p1 and <link>/p2 with an empty image. The image URL
				// for a page comes from /page/get.
				c.addRow(new Object[]{link + "/p1", ""});
				c.addRow(new Object[]{link + "/p2", ""});
				return c;
			}
			if (path.equals("/page/get")) {
				MatrixCursor c = new MatrixCursor(new String[]{"image"});
				c.addRow(new Object[]{"http://img.example/" + link + ".png"});
				return c;
			}
			return null;
		}

		/**
		 * The remaining ContentProvider members are stubs that store nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static void installExtension(String pkg) {
		// The fake ResolveInfo names the package and the activity "<pkg>.Check", so a query for
		// ACTION_CHECK_EXTENSIONS lists this package.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Check";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(ExtensionParser.ACTION_CHECK_EXTENSIONS), ri);
		// The first authority, "provider.com.ext.one", answers /info. The second, "ext.one",
		// equals the uri that the info row reports, and the source's own paths are queried under
		// it.
		Robolectric.setupContentProvider(ExtProvider.class, "provider." + pkg);
		Robolectric.setupContentProvider(ExtProvider.class, pkg.replace("com.", ""));
	}

	static int tileOf(GridView grid, Object parser) {
		// The match is by identity. A result of -1 means the parser has no tile, which the removal
		// check relies on.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (grid.getAdapter().getItem(i) == parser)
				return i;
		return -1;
	}

	static AddExtensionFragment openAddDialog(MainActivity main, GridView grid) throws Exception {
		// The last tile is clicked as the add-extension entry. The wait ends once the fragment
		// tagged "AddExtension" shows three rows in its list.
		shadowOf(grid).performItemClick(grid.getAdapter().getCount() - 1);
		final AddExtensionFragment[] f = new AddExtensionFragment[1];
		waitFor(5000, () -> (f[0] = (AddExtensionFragment) main.getSupportFragmentManager().findFragmentByTag("AddExtension")) != null
				&& f[0].getView() != null && ((ListView) f[0].getView().findViewById(R.id.list_exts)).getAdapter().getCount() == 3);
		return f[0];
	}

	static void tapRow(AddExtensionFragment f, int row) {
		ListView list = (ListView) f.getView().findViewById(R.id.list_exts);
		shadowOf(list).performItemClick(row);
		idle();
	}

	static void yes() {
		// Confirms the latest alert dialog with its positive button, then idles so the result is
		// applied.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void addReadAndRemoveExtensions() throws Exception {
		// try-with-resources closes the loopback even when an assertion in the body fails.
		try (Loopback net = Loopback.start()) { // covers of the catalog rows are fetched over http
			addReadAndRemove();
		}
	}

	void addReadAndRemove() throws Exception {
		installExtension("com.ext.one");
		installExtension("com.ext.two");
		ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().switchContent(MainActivity.TAB_CATALOGS);
		idle();
		GridView grid = (GridView) main.get().findViewById(android.R.id.list);

		AddExtensionFragment dialog = openAddDialog(main.get(), grid);
		ListView list = (ListView) dialog.getView().findViewById(R.id.list_exts);
		// Rows 0 and 1 hold the ext.one and ext.two parsers; the title assertion confirms row 0.
		// The parser ids must differ so that both sources can be kept at once.
		ExtensionParser one = ((AddExtensionFragment.WrapExtension) list.getAdapter().getItem(0)).extension;
		ExtensionParser two = ((AddExtensionFragment.WrapExtension) list.getAdapter().getItem(1)).extension;
		assertEquals("Src ext.one", one.title);
		assertEquals(0x9001, one.parserId);
		assertNotEquals(one.parserId, two.parserId);

		// Without a settings step: added at once.
		tapRow(dialog, 0);
		yes();
		assertTrue(app.Parsers.contains(one));
		// Besides joining app.Parsers, the added source must hold an id other than Long.MAX_VALUE.
		assertTrue(one.id != Long.MAX_VALUE);
		// Tapped again: already added.
		tapRow(dialog, 0);
		assertEquals(app.getString(R.string.extension_already_added), ShadowToast.getTextOfLatestToast());

		// With a settings step: its screen opens, and the source is added when it confirms.
		tapRow(dialog, 1);
		yes();
		// The started intent's action matches ext.two's prefs value, and its EXTENSION_URI extra
		// carries the src "ext.two". The source is not in Parsers until the ACTION_CONFIRM
		// broadcast has been handled.
		Intent settings = next(main.get(), "com.ext.two.SETTINGS");
		assertEquals("ext.two", settings.getStringExtra(ExtensionParser.EXTENSION_URI));
		assertFalse(app.Parsers.contains(two));
		app.sendBroadcast(new Intent(ExtensionParser.ACTION_CONFIRM));
		idle();
		assertTrue(app.Parsers.contains(two));
		// The dialog is dismissed and the looper idled so the grid shows the new tiles before
		// tileOf is used.
		dialog.dismiss();
		idle();

		// Both are tiles now; the first one's catalog, a manga added from it, its chapters and pages.
		assertTrue(tileOf(grid, two) >= 0);
		shadowOf(grid).performItemClick(tileOf(grid, one));
		// Tapping ext.one's tile starts LoaderActivity. Its manga list fills from /mangas, so the
		// test waits for both rows.
		Intent open = next(main.get(), LoaderActivity.class.getName());
		LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class, open).setup().get();
		ListView mangas = (ListView) loader.findViewById(R.id.lv_load_manga);
		waitFor(5000, () -> mangas.getAdapter().getCount() == 2);
		// Moon's index is looked up because the list order is not assumed.
		int moon = ((LightManga) mangas.getAdapter().getItem(0)).title.equals("Moon") ? 0 : 1;
		shadowOf(mangas).performItemClick(moon);
		MangaInfoActivity infoScreen = Robolectric.buildActivity(MangaInfoActivity.class, next(loader, MangaInfoActivity.class.getName())).setup().get();
		infoScreen.findViewById(R.id.info_add).performClick();
		waitFor(5000, () -> infoScreen.isFinishing());
		// The result parcel only supplies the id. The stored manga is read from globalData.
		long id = ((MangaItem) shadowOf(infoScreen).getResultIntent().getParcelableExtra("manga")).id;
		MangaItem manga = app.globalData.getMangaById(id);
		assertEquals("Moon", manga.Title);
		// The description comes from the first /mangas/get row, whose link parameter is the manga
		// link.
		assertEquals("About " + manga.MangaLink, manga.Description);
		assertEquals(2, manga.Chapters.size());
		ChapterItem ch = (ChapterItem) manga.Chapters.get(0);
		// getChapterComplete must succeed and leave two pages on the chapter. The first page's
		// image resolves through /page/get to the chapter link plus "/p1.png".
		assertTrue(one.getChapterComplete(ch, manga.MangaLink));
		assertEquals(2, ch.pages.size());
		assertEquals("http://img.example/" + manga.MangaLink + "/c1/p1.png", one.getChapterPageImage(ch.pages.get(0).LinkPage));

		// Long press on the tile removes the source and its manga.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, tileOf(grid, one), 0);
		yes();
		assertFalse(app.Parsers.contains(one));
		assertEquals(-1, tileOf(grid, one));
		assertNull(app.globalData.getMangaById(id));
		assertFalse(app.DBAdapter.hasManga(manga.MangaLink));
	}
}
