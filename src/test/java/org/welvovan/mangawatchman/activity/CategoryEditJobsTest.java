/*
 * Drives the category editor through Robolectric: adding categories through a name dialog,
 * renaming, reordering by a touch drag, deleting, choosing a default, and then ticking the
 * categories of one manga. Each step is checked twice. db() reads the database's category cursor,
 * and titles() reads the main screen's pager adapter, so both the stored rows and the library
 * pages are shown to follow every edit. The editor is built from the intent the main menu started,
 * so the main activity and its pager stay alive for the later checks.
 */
package org.welvovan.mangawatchman.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.welvovan.mangawatchman.AppSteps.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.adapters.MangaCategoryAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.MangaItem;

/** Categories: the editor's list mode (add, rename, reorder, delete, default) and its manga mode. */
@RunWith(RobolectricTestRunner.class)
public class CategoryEditJobsTest {

	/**
	 * Types into the latest alert dialog and presses its positive button, so it assumes the click
	 * just before it opened that dialog.
	 */
	static void name(String text) throws Exception {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		edit(d).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * Lists category names from cursor column 1, marking with "*" each row whose column 4 is 1.
	 * For example, "Horror* Adventure" means Horror is the default. The home "Unsorted" page never
	 * appears here, and an empty table gives "".
	 */
	static String db() {
		StringBuilder s = new StringBuilder();
		Cursor c = app().DBAdapter.getAllCategories();
		while (c.moveToNext()) s.append(c.getString(1)).append(c.getInt(4) == 1 ? "*" : "").append(' ');
		c.close();
		return s.toString().trim();
	}

	/**
	 * Builds one "title:count" entry per pager page, where count is the size of that page's item
	 * list; for example "Unsorted:0 Action:1".
	 */
	static String titles(MangaCategoryAdapter pages) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < pages.getCount(); i++) s.append(pages.getTitle(i)).append(':').append(pages.getItem(i).items.size()).append(' ');
		return s.toString().trim();
	}

	/**
	 * Searches only the list's current child views, so only rows that are laid out can be found. A
	 * missing title fails the test instead of returning null.
	 */
	static View row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.cat_dialog_text)).getText().toString().equals(title))
				return list.getChildAt(i);
		throw new AssertionError("no row " + title);
	}

	/** Drags the row by its grabber onto the row of another title. */
	static void drag(ListView list, String from, String to) throws Exception {
		View row = row(list, from), target = row(list, to);
		View grab = row.findViewById(R.id.cat_image_grabber);
		// x is the grabber's horizontal centre, y is the dragged row's vertical centre, and ty is
		// the target row's vertical centre; all are in the list's coordinates.
		float x = grab.getLeft() + grab.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f, ty = target.getTop() + target.getHeight() / 2f;
		// All three events share the down time t. A single move jumps straight from the row to the
		// target 50 ms in, and the lift follows at 100 ms.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, ty, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, ty, 0));
		settle();
	}

	@Test
	public void editCategoriesThenCategoriesOfOneManga() throws Exception {
		// "Action" is inserted before the main screen starts, and alpha is put into it, so Action
		// starts with one manga.
		ApplicationEx app = app();
		CategoryItem action = new CategoryItem("Action");
		action.setTitle("Action");
		app.DBAdapter.insertCategory(action);
		MangaItem alpha = manga("Alpha", action.id);
		MainActivity main = start();
		MangaCategoryAdapter pages = (MangaCategoryAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter();

		shadowOf(main).clickMenuItem(R.id.mi_edit_categories);
		CategoryEditActivity edit = Robolectric.buildActivity(CategoryEditActivity.class, started(main, CategoryEditActivity.class)).setup().get();
		ListView list = (ListView) edit.findViewById(R.id.cat_dialog_list);
		View buttons = (View) edit.findViewById(R.id.cat_dialog_add).getParent();
		// Two rows: the home "Unsorted" row and Action.
		assertEquals(2, list.getChildCount());

		// an empty name is refused and changes nothing
		buttons.findViewById(R.id.cat_dialog_add).performClick();
		name("");
		assertEquals("Invalid name!", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("Action", db());
		buttons.findViewById(R.id.cat_dialog_add).performClick();
		name("Comedy");
		buttons.findViewById(R.id.cat_dialog_add).performClick();
		name("Horror");
		// New categories are appended in the order they were added; alpha keeps Action's count at
		// 1.
		assertEquals("Unsorted:0 Action:1 Comedy:0 Horror:0", titles(pages));

		// list mode: rename (the library page follows), drag, delete; home has no buttons
		buttons.findViewById(R.id.cat_dialog_edit).performClick();
		settle();
		// INVISIBLE rather than GONE, so the home row keeps the same layout as the others.
		assertEquals(View.INVISIBLE, row(list, "Unsorted").findViewById(R.id.cat_dialog_delete).getVisibility());
		row(list, "Action").findViewById(R.id.cat_dialog_edit).performClick();
		name("Adventure");
		assertEquals("Unsorted:0 Adventure:1 Comedy:0 Horror:0", titles(pages));
		// Dropping Horror onto Adventure puts Horror in Adventure's place and pushes Adventure and
		// Comedy down, both on the pages and in the database order.
		drag(list, "Horror", "Adventure");
		assertEquals("Unsorted:0 Horror:0 Adventure:1 Comedy:0", titles(pages));
		assertEquals("Horror Adventure Comedy", db());
		// Deleting removes the category from storage and its page from the pager alike.
		row(list, "Comedy").findViewById(R.id.cat_dialog_delete).performClick();
		settle();
		assertEquals("Horror Adventure", db());
		assertEquals("Unsorted:0 Horror:0 Adventure:1", titles(pages));

		// default mode: one default at a time
		buttons.findViewById(R.id.cat_dialog_set_default).performClick();
		settle();
		row(list, "Adventure").findViewById(R.id.cat_dialog_check).performClick();
		row(list, "Horror").findViewById(R.id.cat_dialog_check).performClick();
		// Ticking Horror after Adventure leaves Horror as the only starred row; the order stays as
		// dragged.
		assertEquals("Horror* Adventure", db());
		buttons.findViewById(R.id.cat_dialog_done).performClick();
		assertTrue(edit.isFinishing());

		// manga mode (context menu "change categories"): home can't be ticked, ticks are saved
		Intent forManga = new Intent(app, CategoryEditActivity.class).putExtra("action", 1).putExtra("manga_id", alpha.id);
		CategoryEditActivity mode = Robolectric.buildActivity(CategoryEditActivity.class, forManga).setup().get();
		list = (ListView) mode.findViewById(R.id.cat_dialog_list);
		assertEquals(View.GONE, mode.findViewById(R.id.cat_dialog_add).getVisibility());
		assertEquals(View.INVISIBLE, row(list, "Unsorted").findViewById(R.id.cat_dialog_check).getVisibility());
		// Alpha was put into Action, which is now renamed Adventure, so its box starts ticked.
		assertTrue(((CheckBox) row(list, "Adventure").findViewById(R.id.cat_dialog_check)).isChecked());
		row(list, "Horror").findViewById(R.id.cat_dialog_check).performClick();
		row(list, "Adventure").findViewById(R.id.cat_dialog_check).performClick();
		Cursor c = app.DBAdapter.getMangaCursor(alpha.id);
		c.moveToFirst();
		// Column 18 of the manga row holds its category ids as text. This check runs before Done
		// is pressed, so the ticks are stored on each click. With only Horror ticked, the value is
		// the single id at index 1 of app.Categories.
		assertEquals(String.valueOf(app.Categories.get(1).id), c.getString(18));
		c.close();
		mode.findViewById(R.id.cat_dialog_done).performClick();
		settle();
		// Only after Done and settling does the pager move alpha's count from Adventure to Horror.
		assertEquals("Unsorted:0 Horror:1 Adventure:0", titles(pages));
	}
}
