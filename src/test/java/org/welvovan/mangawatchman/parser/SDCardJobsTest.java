/*
 * Builds a folder tree of images and archives under ApplicationEx.AppDir, adds it as a manga
 * through the catalogs tab's first tile and its OpenDialog, then checks the stored manga, its
 * chapters and how an archive chapter is unpacked. openSdCardDialog switches tabs, clicks grid
 * item 0 and waits for the file list. clickEntry opens a named entry and waits for the listing to
 * change. addThroughDialog chains both, presses the add row and builds the MangaInfoActivity from
 * the intent started for result. The dialog must be listing files before clickEntry runs.
 */
package org.welvovan.mangawatchman.parser;

import org.welvovan.mangawatchman.AppSteps;
import org.welvovan.mangawatchman.StartTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.MangaInfoActivity;
import org.welvovan.mangawatchman.activity.ReaderSteps;
import org.welvovan.mangawatchman.fragments.OpenDialog;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;

/** a folder tree on the SD card becomes a manga through the catalogs' SD-card tile. */
@RunWith(RobolectricTestRunner.class)
public class SDCardJobsTest {

	/** Catalogs tab -> SD-card tile -> OpenDialog -> "Add <folder>" -> MangaInfoActivity -> Add. */
	@Test
	public void folderTreeBecomesMangaThroughCatalogs() throws Exception {
		MainActivity main = ReaderSteps.start();
		// The trailing slash lets file paths be appended directly.
		String root = ApplicationEx.AppDir + "Berserk/";
		ReaderSteps.png(root + "cover.png");
		// Chapter folders sit one level down, Vol 1/Ch 2 and Vol 1/Ch 10; their titles join both
		// names, as in "Vol 1 Ch 2".
		ReaderSteps.png(root + "Vol 1/Ch 2/01.png");
		ReaderSteps.png(root + "Vol 1/Ch 2/02.png");
		ReaderSteps.png(root + "Vol 1/Ch 10/01.png");
		ReaderSteps.png(root + "Vol 1/Ch 10/02.png");
		ReaderSteps.png(root + "Vol 1/Ch 10/10.png");
		ReaderSteps.png(root + "Notes/only.png"); // one image: not a chapter
		// The entries are zipped as p2 before p1 and include a text file; later asserts expect p1
		// first and readme.txt left out.
		ReaderSteps.zip(root + "Extra.cbz", "p2.png", "p1.png", "readme.txt");
		ReaderSteps.zip(root + "Omake.zip", "x/1.png", "x/2.png");

		MangaInfoActivity act = addThroughDialog(main, "Berserk");
		View add = act.findViewById(R.id.info_add);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		// Adding finishes the activity; the rest of the test relies on the manga being stored by
		// then.
		StartTest.waitFor(10000, act::isFinishing);

		// the same folder once more: the info screen refuses to add it twice
		act = addThroughDialog(main, "Berserk");
		act.findViewById(R.id.info_add).performClick();
		assertFalse(act.isFinishing());
		// The refusal is a toast made of info_already_added, a space and the title, and the
		// activity stays open.
		assertEquals(act.getString(R.string.info_already_added) + " Berserk", ShadowToast.getTextOfLatestToast());

		ApplicationEx app = (ApplicationEx) main.getApplication();
		// Scans every manga row and keeps the last one titled Berserk.
		Cursor c = app.DBAdapter.getAllMangaCursor(false);
		MangaItem manga = null;
		while (c.moveToNext()) {
			MangaItem m = MangaItemHelper.CreateMangaItemFromDb(c, false);
			if (m.Title.equals("Berserk"))
				manga = m;
		}
		c.close();
		assertNotNull(manga);
		assertEquals(ParserSDCard.ID, (long) manga.parserId);
		// ImageLink is the absolute path of the folder's cover.png.
		assertEquals(new File(root + "cover.png").getAbsolutePath(), manga.ImageLink);
		MangaItemHelper.loadChaptersDB(manga, app.DBAdapter, false);
		List<String> titles = new ArrayList<>();
		for (BaseChapterItem ch : manga.Chapters)
			titles.add(ch.title);
		// The four chapters are the two image folders and the two archives; Notes holds a single
		// image and does not count.
		assertEquals(4, titles.size());
		assertTrue(titles.toString(), titles.contains("Vol 1 Ch 2") && titles.contains("Vol 1 Ch 10")
				&& titles.contains("Extra.cbz") && titles.contains("Omake.zip"));

		// a zip chapter reads: its pages are unpacked into Zip/<name>/ in name order
		ChapterItem cbz = null;
		for (BaseChapterItem ch : manga.Chapters)
			if (ch.title.equals("Extra.cbz"))
				cbz = (ChapterItem) ch;
		// An archive chapter is stored under ZipDir plus the archive's name plus a slash.
		assertEquals(ApplicationEx.ZipDir + "Extra.cbz/", cbz.storeDir);
		// getChapterComplete unpacks the archive and fills pages.
		assertTrue(app.sdcardParser.getChapterComplete(cbz, manga.MangaLink));
		assertEquals(2, cbz.pages.size());
		// Pages come in name order, so p1.png is first although it was zipped second.
		assertEquals("p1.png", cbz.pages.get(0).PageName);
		assertTrue(new File(cbz.storeDir + "p2.png").isFile());
		assertFalse(new File(cbz.storeDir + "readme.txt").exists());

		// a rotation with the folder dialog open closes it: its browser and listeners stay behind
		openSdCardDialog(main);
		// After recreation no fragment with the tag OpenManga remains.
		assertNull(AppSteps.recreated(main).getSupportFragmentManager().findFragmentByTag("OpenManga"));
	}

	private static MangaInfoActivity addThroughDialog(MainActivity main, String folder) throws Exception {
		OpenDialog dialog = openSdCardDialog(main);
		clickEntry(dialog, folder);
		assertEquals("Add " + folder, ((TextView) dialog.getDialog().findViewById(R.id.text_add_cast)).getText().toString());
		dialog.getDialog().findViewById(R.id.layout_add_cast).performClick();
		// peek leaves the intent in the queue; the next line removes it with get.
		StartTest.waitFor(10000, () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent info = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MangaInfoActivity.class.getName(), info.getComponent().getClassName());
		return Robolectric.buildActivity(MangaInfoActivity.class, info).setup().get();
	}

	private static OpenDialog openSdCardDialog(MainActivity main) throws Exception {
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag(MainActivity.TAB_CATALOGS);
		// Idling lets the catalogs tab's fragment attach before its grid is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) main.findViewById(android.R.id.list);
		// populateItems makes the grid create child views, so the click at position 0 reaches the
		// SD-card tile.
		shadowOf(grid).populateItems();
		grid.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		OpenDialog dialog = (OpenDialog) main.getSupportFragmentManager().findFragmentByTag("OpenManga");
		assertNotNull(dialog);
		ListView list = (ListView) dialog.getDialog().findViewById(R.id.list_files);
		// The file list may fill after the dialog opens, hence the wait for at least one entry.
		StartTest.waitFor(10000, () -> list.getAdapter().getCount() > 0);
		return dialog;
	}

	private static void clickEntry(OpenDialog dialog, String name) throws Exception {
		ListView list = (ListView) dialog.getDialog().findViewById(R.id.list_files);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(name)) {
				// The wait below ends when position 0 holds a different object than before the
				// click, which shows that the folder's contents are now listed.
				Object before = list.getAdapter().getItem(0);
				shadowOf(list).performItemClick(i);
				StartTest.waitFor(10000, () -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != before);
				return;
			}
		}
		// Reached only when no entry's text matches the name.
		throw new AssertionError(name + " not listed");
	}
}
