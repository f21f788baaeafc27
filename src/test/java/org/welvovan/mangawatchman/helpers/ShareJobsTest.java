/*
 * Drives sharing and browsing from the library shelf's context menu, a chapter row's context menu
 * in the manga screen, and the reader's share menu in both single-page and dual-page mode. Each
 * share ends in a started chooser activity; shared unwraps the ACTION_SEND message inside it.
 * choose picks a context-menu entry by its menu id, not its position. The reader tests first write
 * real PNG pages to disk, then check the image share through the JPEG file the reader saves in the
 * cache directory.
 */
package org.welvovan.mangawatchman.helpers;

import org.welvovan.mangawatchman.StartTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.UiJobsHost;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.MangaHostActivity;
import org.welvovan.mangawatchman.activity.SettingsActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.sys.UriHelper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sonyericsson.zoom.ImageZoomView;

/** sharing a manga, a chapter and the reader's page; "browse" opens the chapter's link. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

	/** Picks an entry of the context menu dialog that is showing, by its menu id. */
	static void choose(int menuId) {
		// The context menu must be the newest alert dialog, so the caller opens it just before
		// calling this.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = d.getListView();
		// The adapter's items are the menu's MenuItem objects, so matching getItemId finds the
		// entry wherever it sits; only the first match is clicked.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == menuId) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		// Getting here means the menu lacks the entry, and the test fails with the id in the
		// message.
		throw new AssertionError("no menu entry " + menuId);
	}

	/** The message inside the chooser the activity started. */
	static Intent shared(Activity activity) {
		// Each call takes one entry off the started-activity queue, so an earlier start still
		// queued would be read instead; this is why the first test empties the queue right after
		// startup.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real message in EXTRA_INTENT; both actions are asserted so that
		// a start of anything else fails here, before the text check.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	/**
	 * Depth-first search for the first ImageZoomView that is shown, with all its ancestors
	 * visible, returning its bitmap, or null while none is on screen; the single-page reader test
	 * polls it as a readiness probe.
	 */
	static Bitmap shownPage(View v) {
		if (v instanceof ImageZoomView && v.isShown()) return ((ImageZoomView) v).getBitmap();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Bitmap b = shownPage(((ViewGroup) v).getChildAt(i));
				if (b != null) return b;
			}
		return null;
	}

	@Test
	public void libraryAndChapterMenusShareAndBrowse() throws Exception {
		MainActivity main = StartTest.start();
		ApplicationEx app = (ApplicationEx) main.getApplication();
		// Alpha Saga is given the titles Chapter 1 and Chapter 2, which the chapter list wait
		// below expects as two rows; Beta Tale is given none.
		MangaItem alpha = UiJobsHost.addManga(app, "Alpha Saga", "http://www.mangareader.net/alpha-saga", 0, "Chapter 1", "Chapter 2");
		UiJobsHost.addManga(app, "Beta Tale", "http://www.mangareader.net/beta-tale", 0);
		// Runs posted main-thread work so the shelf reflects both added mangas before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The first pager child is used as the shelf grid. The loop after this line empties the
		// started-activity queue, so the later call to shared reads only the chooser.
		GridView shelf = (GridView) ((ViewPager) main.findViewById(R.id.viewpager)).getChildAt(0);
		while (shadowOf(main).getNextStartedActivity() != null) ;

		// Long-click at position 1 opens the context menu of the second shelf entry; the expected
		// text shows that entry is Beta Tale.
		shelf.getOnItemLongClickListener().onItemLongClick(shelf, null, 1, 1);
		choose(R.id.mi_share);
		Intent send = shared(main);
		assertEquals("text/plain", send.getType());
		// The default share text is the tag, the title and the manga link, separated by spaces.
		assertEquals("#mangawatcher Beta Tale http://www.mangareader.net/beta-tale", send.getStringExtra(Intent.EXTRA_TEXT));

		// Opens the manga screen through the show-manga URI built from the manga's id and title.
		final MangaHostActivity host = Robolectric.buildActivity(MangaHostActivity.class,
				new Intent(Intent.ACTION_VIEW, UriHelper.makeShowMangaUri(alpha.id, alpha.Title))).setup().get();
		// A one-element array lets the lambda pass the found list out, since locals captured by a
		// lambda must be effectively final.
		final ListView[] chapters = new ListView[1];
		// The chapter list fills asynchronously, and the view itself may not exist yet, so the
		// probe looks it up again on each try and waits until both rows are present.
		StartTest.waitFor(5000, () -> {
			PullToRefreshListView v = (PullToRefreshListView) host.findViewById(R.id.lv_chapters);
			chapters[0] = v == null ? null : v.getRefreshableView();
			return chapters[0] != null && chapters[0].getChildCount() == 2;
		});
		// Row order is not assumed: the row holding Chapter 1 is searched for. If neither row
		// matches, row stays -1 and the lookup below fails the test.
		int row = -1;
		for (int i = 0; i < 2; i++)
			if (((ChapterItem) chapters[0].getItemAtPosition(i)).title.equals("Chapter 1")) row = i;
		chapters[0].getChildAt(row).findViewById(R.id.chapter_row_layout).performLongClick();
		choose(R.id.mi_share);
		// The chapter's link is the manga link plus a chapter path, with the same default tag in
		// front.
		assertEquals("#mangawatcher Chapter 1 http://www.mangareader.net/alpha-saga/Chapter-1", shared(host).getStringExtra(Intent.EXTRA_TEXT));

		// The menu closed when share was picked, so it is opened again to pick browse.
		chapters[0].getChildAt(row).findViewById(R.id.chapter_row_layout).performLongClick();
		choose(R.id.mi_browse);
		// Browse starts a plain VIEW intent on the chapter link, with no chooser around it.
		Intent browse = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("http://www.mangareader.net/alpha-saga/Chapter-1"), browse.getData());
	}

	@Test
	public void readerSharesItsChapterOrItsPageWithTheTagSet() throws Exception {
		ApplicationEx app = (ApplicationEx) StartTest.start().getApplication();
		// A custom tag tells this reader's text apart from the default tag checked in the first
		// test.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefTag", "#mine").commit();
		File dir = new File(ApplicationEx.AppDir, "ShareLocal");
		dir.mkdirs();
		String pages = "";
		// Writes two 40x60 PNG pages named 01.png and 02.png. Their absolute paths, joined by
		// commas, become the page list of the read URI.
		for (int i = 1; i <= 2; i++) {
			Bitmap b = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
			File f = new File(dir, "0" + i + ".png");
			f.deleteOnExit();
			try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
			pages += (pages.isEmpty() ? "" : ",") + f.getAbsolutePath();
		}
		Uri read = UriHelper.makeReadMangaUri(dir.getAbsolutePath() + "/", pages, "http://www.mangareader.net/local/1", 0, "Local One");
		final WatchActivity reader = Robolectric.buildActivity(WatchActivity.class, new Intent(Intent.ACTION_VIEW, read)).setup().get();
		// The image share is expected to write this file; deleting it first means the checks below
		// can only pass on a fresh write.
		File saved = new File(ApplicationEx.CacheDir + "watch.jpg");
		saved.delete();

		// The first entry of the share dialog shares the chapter as text, starting with the custom
		// tag.
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.mi_share));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("#mine Local One http://www.mangareader.net/local/1", shared(reader).getStringExtra(Intent.EXTRA_TEXT));

		// The page must be on screen before the image share, since the shared image is the page
		// being shown.
		StartTest.waitFor(5000, () -> shownPage(reader.getWindow().getDecorView()) != null);
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.mi_share));
		// The second entry shares the shown page as a JPEG stream. Its text has no tag, and a
		// decoded width of 40 proves that the written file holds the page.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent send = shared(reader);
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Local One http://www.mangareader.net/local/1", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());

		reader.onOptionsItemSelected(new RoboMenuItem(R.id.mi_settings_watch));
		assertEquals(SettingsActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());

		// the dual-page reader shares the page it shows as well (a library chapter of these pages)
		MangaItem lib = UiJobsHost.addManga(app, "Dual One", "http://www.mangareader.net/dual", 0);
		// A library chapter stored in the same folder. Each comma-separated page entry joins a
		// remote link to a local file name with a tilde, so that the reader finds the PNGs written
		// above.
		ChapterItem ch = new ChapterItem();
		ch.setTitle("Ch 1");
		ch.setLinkDir("http://www.mangareader.net/dual/1");
		ch.setStoreDir(dir.getAbsolutePath() + "/");
		ch.setPages("http://www.mangareader.net/dual/01.png~01.png,http://www.mangareader.net/dual/02.png~02.png");
		app.DBAdapter.insertChapter(ch, lib.id);
		// The reader kind is a static setting; it is set back right after setup so that later
		// readers get the single-page kind.
		WatchActivity.PrefReaderKind = "pagination_dual";
		final WatchActivity dual = Robolectric.buildActivity(WatchActivity.class,
				new Intent(Intent.ACTION_VIEW, UriHelper.makeReadMangaUri(lib.id, ch.id, lib.Title))).setup().get();
		WatchActivity.PrefReaderKind = "pagination";
		saved.delete();
		// Ready once the left image holds a drawable 40 pixels wide, the width of the written
		// pages.
		StartTest.waitFor(5000, () -> {
			ImageView left = (ImageView) dual.findViewById(R.id.image_left);
			return left != null && left.getDrawable().getIntrinsicWidth() == 40;
		});
		dual.onOptionsItemSelected(new RoboMenuItem(R.id.mi_share));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Uri.fromFile(saved), shared(dual).getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(saved.isFile());
		assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());
	}
}
