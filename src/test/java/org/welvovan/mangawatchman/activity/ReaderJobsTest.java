package org.welvovan.mangawatchman.activity;

import org.welvovan.mangawatchman.StartTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import android.widget.AdapterView;
import android.widget.ListView;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.mangawatchman.Loopback;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.fragments.BaseReaderFragment;
import org.welvovan.mangawatchman.fragments.ReaderPagesV2Fragment;
import org.welvovan.mangawatchman.fragments.ReaderDualPagesFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserMangaReader;

/** reading through mw-full://read_manga and "Open file". */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
	static final String SITE = "http://www.mangareader.net/";
	Loopback net;
	ApplicationEx app;
	MangaItem manga;

	/**
	 * Captured when JUnit creates the instance for each test method, so each test restores the
	 * value that held before it ran.
	 */
	final String readerKind = WatchActivity.PrefReaderKind;

	@After
	public void tearDown() {
		WatchActivity.PrefReaderKind = readerKind;
		// Null in the tests that never call library().
		if (net != null)
			net.close();
	}

	/** A library manga of the MangaReader site: "Ch 1" downloaded (2 pages), "Ch 2" and "Ch 3" on the site. */
	MangaItem library(String viewer) throws Exception {
		ReaderSteps.start();
		app = (ApplicationEx) org.robolectric.RuntimeEnvironment.getApplication();
		net = Loopback.start();
		manga = MangaItem.CreateMangaItem();
		manga.Title = "Vagabond";
		manga.parserId = ParserMangaReader.ID;
		manga.MangaLink = SITE + "vagabond";
		manga.Uniq = "vagabond";
		manga.Directory = ApplicationEx.AppDir + "mangareader/vagabond/";
		// The viewer is stored per manga as "pref_viewer"; null leaves the parameter unset.
		if (viewer != null)
			manga.params.setParam("pref_viewer", viewer);
		for (int c = 1; c <= 3; c++) {
			ChapterItem ch = new ChapterItem();
			ch.setTitle("Ch " + c);
			ch.setLinkDir(SITE + "vagabond/" + c);
			ch.setStoreDir(manga.Directory + c);
			// Dates 1, 2 and 3 follow the chapter numbers.
			ch.setDate((long) c);
			manga.Chapters.add(ch);
			if (c == 1) {
				// Two page entries separated by a comma, each an image URL and its page URL joined
				// by "~". The matching image files are written to disk, so this chapter needs no
				// network.
				ch.setPages("http://i1.mangareader.net/vagabond/1/a.png~" + SITE + "vagabond/1,"
						+ "http://i1.mangareader.net/vagabond/1/b.png~" + SITE + "vagabond/1/2");
				ReaderSteps.png(ch.storeDir + "a.png");
				ReaderSteps.png(ch.storeDir + "b.png");
			} else {
				// Chapters 2 and 3 each get a first page whose pageMenu select lists two pages, a
				// second page, and an 8x12 PNG for each page's image.
				net.put(SITE + "vagabond/" + c, "<html><select id=\"pageMenu\" name=\"selectpage\">"
						+ "<option value=\"/vagabond/" + c + "\">1</option><option value=\"/vagabond/" + c + "/2\">2</option></select>"
						+ "<div id=\"imgholder\"><img id=\"img\" src=\"http://i1.mangareader.net/vagabond/" + c + "/x.png\"></div></html>");
				net.put(SITE + "vagabond/" + c + "/2", "<html><div id=\"imgholder\"><img id=\"img\" src=\"http://i1.mangareader.net/vagabond/" + c + "/y.png\"></div></html>");
				net.put("http://i1.mangareader.net/vagabond/" + c + "/x.png", ReaderSteps.pngBytes(8, 12), "image/png");
				net.put("http://i1.mangareader.net/vagabond/" + c + "/y.png", ReaderSteps.pngBytes(8, 12), "image/png");
			}
		}
		app.DBAdapter.insertManga(manga);
		app.globalData.addManga(manga);
		return manga;
	}

	/** The view intent a chapter row (or a report link) sends, checked to reach WatchActivity. */
	WatchActivity open(Uri uri) {
		Intent view = new Intent(Intent.ACTION_VIEW, uri);
		// Resolves the view intent, asserts it reaches WatchActivity, and then sets that class
		// explicitly on the intent before building the activity.
		ResolveInfo ri = app.getPackageManager().resolveActivity(view, 0);
		assertEquals(WatchActivity.class.getName(), ri.activityInfo.name);
		view.setClassName(app, ri.activityInfo.name);
		ActivityController<WatchActivity> c = Robolectric.buildActivity(WatchActivity.class, view).setup();
		return c.get();
	}

	static BaseReaderFragment reader(WatchActivity a) {
		// Takes the first fragment of the support manager, so the reader must be the first
		// fragment added.
		return (BaseReaderFragment) a.getSupportFragmentManager().getFragments().get(0);
	}

	static void key(WatchActivity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** A finger drags the page up by dy pixels (the vertical reader turns pages by scrolling only). */
	static void drag(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		// Starts 10 px above the bottom centre of the view.
		int x = v.getWidth() / 2, y = v.getHeight() - 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves, each dy/10 further up and 500 ms apart in event time, with 20 ms of looper
		// time idled between them. For dy = 1000 the finger goes to y-100, y-200, and so on up to
		// y-1000. dy*i is computed before the division by 10.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, x, y - dy * i / 10, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// Repeats the end point 500 ms after the last step, then lifts there.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_MOVE, x, y - dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 6500, MotionEvent.ACTION_UP, x, y - dy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Opens "Ch 1", turns to its last page (read mark), then on into "Ch 2" (statistics, pages from the site). */
	void readsToTheNextChapter(String viewer) throws Exception {
		library(viewer);
		ChapterItem ch1 = (ChapterItem) manga.Chapters.get(0);
		// The all-time count from before reading, so the later check can require a rise of exactly
		// one.
		int before = app.statListening.commonStatArray.getAllTimeCount();
		WatchActivity a = open(Uri.parse("mw-full://read_manga?manga_id=" + manga.id + "&chapter_id=" + ch1.id + "&title=Vagabond"));
		BaseReaderFragment r = reader(a);
		// Both pages of Ch 1 must be loaded before turning.
		StartTest.waitFor(10000, () -> r.currentChapter != null && r.currentChapter.pages.size() == 2);
		assertEquals("Ch 1", r.currentChapter.title);
		assertEquals(0, (int) r.currentChapter.pageIndex);
		View list = a.findViewById(R.id.vertical_list);

		// Only the vertical reader has a vertical_list; it turns pages by a drag of one full list
		// height, while the other readers use DPAD_RIGHT.
		if (list != null)
			drag(list, list.getHeight());
		else
			key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		StartTest.waitFor(10000, () -> r.currentChapter.pageIndex == 1);
		// Reaching the last page, index 1 of 2, stores the read mark.
		assertTrue(app.DBAdapter.getChapterById(ch1.id).isRead);

		if (list != null)
			StartTest.waitFor(10000, () -> {
				drag(list, list.getHeight());
				return r.currentChapter.title.equals("Ch 2");
			});
		else
			key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		StartTest.waitFor(10000, () -> r.currentChapter.title.equals("Ch 2") && r.currentChapter.pages.size() == 2);
		assertEquals(before + 1, app.statListening.commonStatArray.getAllTimeCount());
		// the downloaded chapter keeps its files; the web chapter's pages came from the site
		assertTrue(new File(ch1.storeDir + "a.png").isFile());
		// The web chapter's first image is downloaded into its own store directory.
		StartTest.waitFor(10000, () -> new File(r.currentChapter.storeDir + "x.png").isFile());
		// The request log is the failure message, so a miss shows what was actually fetched.
		assertTrue(net.requests.toString(), net.requests.contains("GET " + SITE + "vagabond/2"));
	}

	/** Main menu "Open file" -> OpenFileActivity -> MainActivity's result -> WatchActivity in folder mode. */
	WatchActivity openFile(MainActivity main, String... path) throws Exception {
		shadowOf(main).clickMenuItem(R.id.mi_open_file);
		// The picker was started for a result, and its intent is kept to deliver that result back
		// later.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<OpenFileActivity> c = Robolectric.buildActivity(OpenFileActivity.class, pick).setup();
		OpenFileActivity of = c.get();
		ListView list = (ListView) of.findViewById(R.id.list_files);
		// Clicks each name in turn, finding its position by a linear search over the adapter's
		// File items.
		for (String name : path) {
			int i = 0;
			while (!((File) list.getAdapter().getItem(i)).getName().equals(name))
				i++;
			shadowOf(list).performItemClick(i);
		}
		StartTest.waitFor(10000, of::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(of).getResultCode());
		// The picker is torn down before the result reaches the main activity, which then starts
		// WatchActivity.
		c.pause().stop().destroy();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(of).getResultIntent());
		Intent view = shadowOf(main).getNextStartedActivity();
		ActivityController<WatchActivity> w = Robolectric.buildActivity(WatchActivity.class, view).setup();
		return w.get();
	}

	@Test
	public void openFileReadsFolderAndZip() throws Exception {
		MainActivity main = ReaderSteps.start();
		app = (ApplicationEx) main.getApplication();
		String comics = ApplicationEx.SDCardDir + "/Comics/";
		// Written out of order; the reader lists the three pages starting with 01.png, and picking
		// 02.png opens at index 1.
		ReaderSteps.png(comics + "Ch1/02.png");
		ReaderSteps.png(comics + "Ch1/01.png");
		ReaderSteps.png(comics + "Ch1/10.png");
		// A .cbz archive holding two images in folder "b" and a text file.
		ReaderSteps.zip(comics + "vol.cbz", "b/2.png", "b/1.png", "info.txt");

		WatchActivity a = openFile(main, "Comics", "Ch1", "02.png");
		BaseReaderFragment r = reader(a);
		StartTest.waitFor(10000, () -> r.currentChapter != null);
		assertEquals(3, r.currentChapter.pages.size());
		assertEquals("01.png", r.currentChapter.pages.get(0).PageName);
		assertEquals(1, (int) r.currentChapter.pageIndex);
		// Waiting for the bitmap means the key press is handled after the first page has loaded.
		StartTest.waitFor(10000, () -> r.getBitmapPage() != null);
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(2, (int) r.currentChapter.pageIndex);
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT); // past the end: no next chapter, stays
		assertEquals(2, (int) r.currentChapter.pageIndex);
		a.finish();

		a = openFile(main, "Comics", "vol.cbz");
		BaseReaderFragment z = reader(a);
		StartTest.waitFor(10000, () -> z.currentChapter != null);
		assertEquals(2, z.currentChapter.pages.size());
		assertEquals(ApplicationEx.ZipDir, z.currentChapter.storeDir);
		StartTest.waitFor(10000, () -> z.getBitmapPage() != null);
		// The entry "b/1.png" is extracted into ZipDir as "b 1.png"; the text file is not
		// extracted, and the chapter counts only the two images.
		assertTrue(new File(ApplicationEx.ZipDir + "b 1.png").isFile());
		assertFalse(new File(ApplicationEx.ZipDir + "info.txt").exists());
	}

	/** With the reader setting on the vertical list, an opened folder fills the list. */
	@Test
	public void openFileInVerticalReader() throws Exception {
		MainActivity main = ReaderSteps.start();
		app = (ApplicationEx) main.getApplication();
		// The reader kind comes from the "prefReaderKind" setting here, since a file has no manga
		// parameters.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefReaderKind", "pagination_vert").commit();
		ReaderSteps.png(ApplicationEx.SDCardDir + "/Comics/Ch1/01.png");
		ReaderSteps.png(ApplicationEx.SDCardDir + "/Comics/Ch1/02.png");
		WatchActivity a = openFile(main, "Comics", "Ch1", "01.png");
		assertTrue(reader(a) instanceof ReaderPagesV2Fragment);
		AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.vertical_list);
		StartTest.waitFor(10000, () -> list.getAdapter().getCount() == 2);
	}

	/** With the dual-page reader, the picked loose image shows as the current page. */
	@Test
	public void openFileInDualReader() throws Exception {
		MainActivity main = ReaderSteps.start();
		app = (ApplicationEx) main.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefReaderKind", "pagination_dual").commit();
		ReaderSteps.png(ApplicationEx.SDCardDir + "/Pics/Tide Pool/p1.png");
		// p2 is rewritten as a 40x12 image, so a width of 40 proves the shown page is the one
		// picked.
		java.nio.file.Files.write(ReaderSteps.png(ApplicationEx.SDCardDir + "/Pics/Tide Pool/p2.png").toPath(), ReaderSteps.pngBytes(40, 12));
		ReaderSteps.png(ApplicationEx.SDCardDir + "/Pics/Tide Pool/p3.png");
		WatchActivity a = openFile(main, "Pics", "Tide Pool", "p2.png");
		BaseReaderFragment r = reader(a);
		assertTrue(r instanceof ReaderDualPagesFragment);
		StartTest.waitFor(10000, () -> r.getBitmapPage() != null);
		assertEquals(1, (int) r.currentChapter.pageIndex);
		assertEquals(40, r.getBitmapPage().getWidth());
	}

	/** "Continue reading" (chapter_id = Long.MAX_VALUE) opens the first unread chapter; with none left it closes with a toast. */
	@Test
	public void continueReadingPicksFirstUnread() throws Exception {
		library("simple");
		// Stored read flags: Ch 1 read, Ch 2 unread, Ch 3 read.
		for (int i = 0; i < 3; i++) {
			ChapterItem ch = (ChapterItem) manga.Chapters.get(i);
			ch.setRead(i != 1);
			app.DBAdapter.insertChapter(ch, manga.id);
		}
		Uri cont = Uri.parse("mw-full://read_manga?manga_id=" + manga.id + "&chapter_id=" + Long.MAX_VALUE + "&title=Vagabond");
		WatchActivity a = open(cont);
		BaseReaderFragment r = reader(a);
		StartTest.waitFor(10000, () -> r.currentChapter != null);
		assertEquals("Ch 2", r.currentChapter.title);

		ChapterItem ch2 = (ChapterItem) manga.Chapters.get(1);
		// With Ch 2 read too, no chapter is left unread, so the same URI closes the screen with a
		// toast.
		ch2.setRead(true);
		app.DBAdapter.insertChapter(ch2, manga.id);
		WatchActivity b = open(cont);
		StartTest.waitFor(10000, b::isFinishing);
		assertEquals("No unread chapters!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The next four tests run the same scenario, each with one pref_viewer value; only the
	 * vertical kind gives the vertical_list that the scenario drags.
	 */
	@Test
	public void simpleReader() throws Exception {
		readsToTheNextChapter("simple");
	}

	@Test
	public void pagesReader() throws Exception {
		readsToTheNextChapter("pagination");
	}

	@Test
	public void verticalReader() throws Exception {
		readsToTheNextChapter("pagination_vert");
	}

	@Test
	public void dualReader() throws Exception {
		readsToTheNextChapter("pagination_dual");
	}
}
