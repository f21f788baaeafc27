/*
 * Builds a library of two mangas in two categories, backs it up from the main menu, empties the
 * library in memory and in the database, restores it and compares the results. library() renders
 * the database as one sorted string, so the state before and after can be compared whatever the
 * ids or row order. Backup and restore report through a dialog, which okDialog polls for. Between
 * the steps, a file that is not a backup must fail to restore, and at the end an XML .backup file
 * must bring back a reader setting.
 */
package org.welvovan.mangawatchman.backup;

import static org.welvovan.mangawatchman.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.adapters.MangaCategoryAdapter;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.items.helper.MangaItemsHelper;

/** a library backed up from the main menu and restored into an empty one. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
	ApplicationEx app;

	/**
	 * Author and description hold '&', a newline, '=' and '%', so the comparison after restore
	 * covers these characters. Only the database gets the manga, and its first chapter is read.
	 */
	MangaItem manga(String title, Long category, String... chapters) {
		MangaItem m = new MangaItem();
		m.parserId = 5376L;
		m.Title = title;
		m.Author = "Au & thor";
		m.Description = "Line 1\nline 2 = 100%";
		m.MangaLink = "/sd/" + title;
		m.Uniq = title;
		m.Directory = "/sd/" + title + "/";
		m.Categories.add(category);
		for (String ch : chapters) {
			ChapterItem c = ChapterItem.CreateChapterItem();
			c.setTitle(ch);
			c.setLinkDir(m.MangaLink + "/" + ch);
			c.setStoreDir(m.Directory + ch + "/");
			m.Chapters.add(c);
		}
		m.Chapters.get(0).setRead(true);
		app.DBAdapter.insertManga(m);
		return m;
	}

	/**
	 * Reads the titles of all categories in the database.
	 */
	ArrayList<String> categories() {
		ArrayList<String> titles = new ArrayList<>();
		Cursor c = app.DBAdapter.getAllCategories();
		while (c.moveToNext())
			titles.add(new CategoryItem(c).Title);
		DBAdapter.closeCursor(c);
		return titles;
	}

	/** Each manga as "title|author|description|category titles|chapter:read ...". */
	String library() {
		MangaItems items = new MangaItems();
		MangaItemsHelper.loadItemsDB(items, app.DBAdapter, app.Parsers, false);
		ArrayList<String> rows = new ArrayList<>();
		for (Object o : items) {
			MangaItem m = (MangaItem) o;
			// Chapters come from the database, so read marks are compared as stored.
			MangaItemHelper.loadChaptersDB(m, app.DBAdapter, true);
			StringBuilder row = new StringBuilder(m.Title + "|" + m.Author + "|" + m.Description + "|");
			// For each category id, every category is scanned and the title of each match is
			// appended, with no separator between titles.
			for (Long id : m.Categories) {
				Cursor c = app.DBAdapter.getAllCategories();
				while (c.moveToNext())
					if (new CategoryItem(c).id.equals(id))
						row.append(new CategoryItem(c).Title);
				DBAdapter.closeCursor(c);
			}
			for (BaseChapterItem ch : m.Chapters)
				row.append("|").append(ch.title).append(":").append(ch.isRead);
			rows.add(row.toString());
		}
		// Sorting makes the string independent of load order and row ids.
		java.util.Collections.sort(rows);
		return rows.toString();
	}

	/**
	 * Waits up to 5 s for a showing dialog whose message equals text exactly.
	 */
	void okDialog(String text) throws Exception {
		waitFor(5000, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && text.equals(shadowOf(d).getMessage().toString());
		});
	}

	/**
	 * Opens the restore list and clicks the entry whose text equals name; if no entry matches,
	 * nothing is clicked.
	 */
	void restore(MainActivity main, String name) {
		shadowOf(main).clickMenuItem(R.id.mi_restore_archive);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = list.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(name))
				shadowOf(list).clickOnItem(i);
	}

	@Test
	public void backupAndRestoreIntoAnEmptyLibrary() throws Exception {
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		CategoryItem fav = new CategoryItem(""), later = new CategoryItem("");
		fav.setTitle("Favourites");
		later.setTitle("Later");
		app.DBAdapter.insertCategory(fav);
		app.DBAdapter.insertCategory(later);
		manga("Moon", fav.id, "c1", "c2");
		manga("Sun", later.id, "s1", "s2", "s3");
		String before = library();
		ArrayList<String> categoriesBefore = categories();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		shadowOf(main).clickMenuItem(R.id.mi_backup_archive);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("mine");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		okDialog(app.getString(R.string.msg_backup_proc_complete));
		assertTrue(new File(ApplicationEx.BackupDir, "mine.backup2").isFile());

		// A file that is not a backup is listed but fails.
		Files.write(new File(ApplicationEx.BackupDir, "notes.backup2").toPath(), "hello".getBytes());
		restore(main, "notes.backup2");
		okDialog(app.getString(R.string.msg_restore_proc_fail));

		// Empty the library and its pages, then restore.
		for (Object o : app.globalData.mangas1.toArray())
			app.globalData.removeManga((MangaItem) o);
		// The home category is kept; every other category is removed from memory.
		for (Object o : app.Categories.toArray())
			if (o != app.homeCategory)
				app.Categories.removeCategory((CategoryItem) o);
		// The tables are emptied directly so that the restore fills a truly empty database.
		app.DBAdapter.db.delete("t_manga", null, null);
		app.DBAdapter.db.delete("t_chapter", null, null);
		app.DBAdapter.db.delete("t_category", null, null);
		// An empty list prints as "[]".
		assertEquals("[]", library());
		restore(main, "mine.backup2");
		okDialog(app.getString(R.string.msg_restore_proc_complete));
		assertEquals(before, library());
		assertTrue(categories().containsAll(categoriesBefore));
		// The in-memory library fills asynchronously, so the test waits for both mangas.
		waitFor(5000, () -> app.globalData.mangas1.size() == 2);
		// the restored categories are library pages again, each with its manga
		MangaCategoryAdapter pages = (MangaCategoryAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter();
		// The pages must list the unsorted page first, then each restored category followed by its
		// manga's title.
		waitFor(5000, () -> {
			StringBuilder shown = new StringBuilder();
			for (int i = 0; i < pages.getCount(); i++) {
				shown.append(pages.getTitle(i));
				for (MangaItem m : pages.getItem(i).items)
					shown.append(" ").append(m.Title);
				shown.append("|");
			}
			return shown.toString().equals("Unsorted|Favourites Moon|Later Sun|");
		});

		// An old XML backup brings back the reader's settings as well.
		Files.write(new File(ApplicationEx.BackupDir, "old.backup").toPath(),
				"<backup><prefs><prefReadingDirection>right_to_left</prefReadingDirection></prefs></backup>".getBytes());
		restore(main, "old.backup");
		// PrefReadingDir is a static field set once the restore has read the prefs.
		waitFor(5000, () -> "right_to_left".equals(WatchActivity.PrefReadingDir));
	}
}
