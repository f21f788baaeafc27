/*
 * Tests DownloadService and DownloadQueueActivity against a Loopback server that answers manga,
 * chapter and image addresses. addManga registers a manga page and two-page chapters and lets the
 * parser fill the manga; queue adds one ServiceTask per chapter, and runService handles the
 * started intent on the test thread. Results are read from files, the database, broadcasts,
 * notifications and the HTML report. The queue, the pause flag and the connection settings are
 * static, so tearDown resets them after each test.
 */
package org.welvovan.mangawatchman.full;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.welvovan.mangawatchman.Loopback;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.DownloadQueueActivity;
import org.welvovan.mangawatchman.activity.ReportDownloadActivity;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserMangaReader;
import org.welvovan.mangawatchman.service.NetworkMonitorService;

/** DownloadService and the download queue screen, against a site on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
	static final String HOST = "http://www.mangareader.net";
	final ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// These are static, so they are reset here; the next test starts with an empty, unpaused
		// queue and the default network rules.
		DownloadService.taskQueue1.clear();
		DownloadService.DownloadingPause = false;
		ApplicationEx.PrefUseWiFiConnectionOnly = false;
		NetworkMonitorService.PrefAllowAutoPauseDownloading = true;
	}

	/**
	 * A 4 by 4 PNG filled with one colour; the two pages of each chapter use two different
	 * colours.
	 */
	static byte[] png(int color) {
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A manga page with chapters 1..n; chapter i has two pages, the second image only on its own page. */
	MangaItem addManga(Loopback net, String name, int chapters, int missing) {
		StringBuilder sb = new StringBuilder("<html>\n");
		for (int i = 1; i <= chapters; i++) {
			sb.append("<div class=\"chico_manga\"></div>\n<td><a href=\"/" + name + "/" + i + "\">" + name + " " + i + "</a></td>\n");
			String ch = HOST + "/" + name + "/" + i, img = "http://img.mangareader.net/" + name + "/" + i;
			if (i != missing) net.put(ch, "<html><div id=\"selectpage\"><select><option value=\"/" + name + "/" + i + "\">1</option><option value=\"/"
					+ name + "/" + i + "/2\">2</option></select></div><div id=\"imgholder\"><img src=\"" + img + "/p1.png\"/></div></html>");
			// The second page is registered for every chapter, including the missing one.
			net.put(ch + "/2", "<html><div id=\"imgholder\"><img src=\"" + img + "/p2.png\"/></div></html>");
			net.put(img + "/p1.png", png(0xffff0000), "image/png");
			net.put(img + "/p2.png", png(0xff00ff00), "image/png");
		}
		net.put(HOST + "/" + name, sb.append("</html>\n").toString());
		ParserClass parser = app.Parsers.getParserByLocalId(ParserMangaReader.ID);
		MangaItem m = MangaItem.CreateMangaItem();
		m.setTitle(name);
		m.setMangaLink(HOST + "/" + name);
		m.parserId = ParserMangaReader.ID;
		m.Directory = parser.directory + name + "/";
		// The parser reads the registered manga page and fills the chapters; the test stops here
		// if that fails.
		assertTrue(parser.getMangaComplete(m, null));
		app.DBAdapter.insertManga(m);
		return m;
	}

	void queue(MangaItem m) {
		// Each call adds a task and may record a start of the service, which runService takes
		// next.
		for (BaseChapterItem c : m.Chapters)
			DownloadService.startDownloading(app, new ServiceTask(m, (ChapterItem) c));
	}

	/** Runs the service as Android would for the intent the queue started: create, handle, destroy. */
	void runService() {
		// Takes only the next started service intent and asserts that it targets DownloadService.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		ServiceController<DownloadService> sc = Robolectric.buildService(DownloadService.class, started).create();
		// Called directly on the test thread; the tests expect the queue to be empty by the time
		// it returns.
		sc.get().onHandleIntent(started);
		sc.destroy();
		// Runs work the service posted to the main looper before the checks read its results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String report() throws Exception {
		return new String(Files.readAllBytes(new File(DownloadService.REPORT_FILE).toPath()), "UTF-8");
	}

	static String section(String report, String from, String to) {
		// Cuts from the label text ">from<" up to ">to<", or to the end when to is null, so
		// ("Errors", "Cancelled") isolates the errors part.
		return report.substring(report.indexOf(">" + from + "<"), to == null ? report.length() : report.indexOf(">" + to + "<"));
	}

	@Test
	public void queuedChaptersAreDownloadedWithProgressNotificationAndReport() throws Exception {
		try (Loopback net = Loopback.start()) {
			MangaItem m = addManga(net, "tale", 2, 0);
			queue(m);
			assertEquals(2, DownloadService.sizeTasks());
			runService();

			assertEquals(0, DownloadService.sizeTasks());
			for (BaseChapterItem c : m.Chapters) {
				// Both pages of each chapter are saved under their image file names; list order is
				// not defined, hence sorted.
				assertArrayEquals(new String[] {"p1.png", "p2.png"}, sorted(new File(c.storeDir).list()));
				ChapterItem stored = app.DBAdapter.getChapterById(c.id);
				assertTrue(stored.getPages().contains("/p2.png"));
				assertTrue(stored.checkDownload(m.parserId));
			}
			List<String> progress = new ArrayList<>();
			// Each broadcast becomes "ACTION id:progress/max" when it has an id extra, and "ACTION
			// chapter_id" otherwise.
			for (Intent b : shadowOf(app).getBroadcastIntents())
				progress.add(b.getAction() + (b.hasExtra("id") ? " " + b.getLongExtra("id", 0) + ":" + b.getIntExtra("PROGRESS", -1) + "/" + b.getIntExtra("MAX", -1)
						: " " + b.getLongExtra("chapter_id", 0)));
			long c1 = m.Chapters.get(0).id, c2 = m.Chapters.get(1).id;
			// Chapter 1 must report both 2/4 and 4/4, and chapter 2 at least its final 4/4; both
			// must send a finish broadcast.
			assertTrue(progress.toString(), progress.containsAll(List.of("DOWNLOAD_PROGRESS " + c1 + ":2/4", "DOWNLOAD_PROGRESS " + c1 + ":4/4",
					"DOWNLOAD_FINISH " + c1, "DOWNLOAD_PROGRESS " + c2 + ":4/4", "DOWNLOAD_FINISH " + c2)));

			NotificationManager nm = app.getSystemService(NotificationManager.class);
			// No notification is left under id 256, and the one under id 272 opens
			// ReportDownloadActivity.
			assertNull(shadowOf(nm).getNotification(256));
			Notification done = shadowOf(nm).getNotification(272);
			assertEquals(ReportDownloadActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());

			String ok = section(report(), "Downloaded", "Errors");
			// The report is HTML, so the '&' in the read link appears as &amp;.
			assertTrue(ok, ok.contains("mw-full://read_manga?manga_id=" + m.id + "&amp;chapter_id=" + c1));
			assertTrue(ok, ok.contains("chapter_id=" + c2));
			assertFalse(section(report(), "Errors", null).contains("read_manga"));
		}
	}

	/**
	 * Sorts the array in place and returns it.
	 */
	static String[] sorted(String[] a) {
		java.util.Arrays.sort(a);
		return a;
	}

	@Test
	public void failedChaptersAreRemovedAndReportedAsErrors() throws Exception {
		// Auto-pausing is off for this test; tearDown turns it back on.
		NetworkMonitorService.PrefAllowAutoPauseDownloading = false;
		// Registers plenty of free blocks for the storage, so the first run does not fail for lack
		// of space.
		ShadowStatFs.registerStats(ApplicationEx.SDCardDir, 100000, 50000, 50000);
		try (Loopback net = Loopback.start()) {
			// Chapter 3 has no first page; chapter 2's second page is replaced below with one
			// whose image address is not registered.
			MangaItem m = addManga(net, "bad", 3, 3);
			net.put(HOST + "/bad/2/2", "<html><div id=\"imgholder\"><img src=\"http://img.mangareader.net/bad/2/none.png\"/></div></html>");
			queue(m);
			runService();

			BaseChapterItem ok = m.Chapters.get(0), broken = m.Chapters.get(1), noImage = m.Chapters.get(2);
			assertTrue(new File(ok.storeDir, "p2.png").exists());
			// A failed chapter leaves no folder behind.
			assertFalse(new File(broken.storeDir).exists());
			assertFalse(new File(noImage.storeDir).exists());
			String errors = section(report(), "Errors", "Cancelled");
			assertTrue(errors, errors.contains("chapter_id=" + broken.id));
			assertTrue(errors, errors.contains("chapter_id=" + noImage.id));
			assertFalse(section(report(), "Downloaded", "Errors").contains("chapter_id=" + broken.id));

			// no free space: the error says so
			ShadowStatFs.reset();
			// Only 10 free blocks now, so the chapter queued again must fail with the
			// not-enough-space message.
			ShadowStatFs.registerStats(ApplicationEx.SDCardDir, 100000, 10, 10);
			DownloadService.startDownloading(app, new ServiceTask(m, (ChapterItem) broken));
			runService();
			assertTrue(report(), section(report(), "Errors", "Cancelled").contains(app.getString(R.string.msg_download_not_space)));
		}
	}

	@Test
	public void connectionRulesStopDownloads() throws Exception {
		NetworkMonitorService.PrefAllowAutoPauseDownloading = false;
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Wi-Fi down and mobile up: with the Wi-Fi-only setting on, the first task fails with the
		// not-Wi-Fi message.
		setNetwork(cm, ConnectivityManager.TYPE_WIFI, false);
		setNetwork(cm, ConnectivityManager.TYPE_MOBILE, true);
		try (Loopback net = Loopback.start()) {
			MangaItem m = addManga(net, "net", 2, 0);
			// The requests made by addManga are counted, so the last check shows that the service
			// fetched nothing.
			int before = net.requests.size();
			ApplicationEx.PrefUseWiFiConnectionOnly = true;
			DownloadService.startDownloading(app, new ServiceTask(m, (ChapterItem) m.Chapters.get(0)));
			runService();
			assertTrue(report(), section(report(), "Errors", "Cancelled").contains(app.getString(R.string.msg_download_not_wifi)));

			// With both networks down, the second task fails with the no-connection message.
			setNetwork(cm, ConnectivityManager.TYPE_MOBILE, false);
			DownloadService.startDownloading(app, new ServiceTask(m, (ChapterItem) m.Chapters.get(1)));
			runService();
			assertTrue(report(), section(report(), "Errors", "Cancelled").contains(app.getString(R.string.msg_download_not_connect)));
			assertEquals(before, net.requests.size());
		}
	}

	static void setNetwork(ConnectivityManager cm, int type, boolean up) {
		// Builds the NetworkInfo that the shadow ConnectivityManager returns for that type.
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void queueScreenPausesResumesAndCancels() throws Exception {
		try (Loopback net = Loopback.start()) {
			MangaItem m = addManga(net, "que", 3, 0);
			queue(m);
			DownloadQueueActivity act = Robolectric.buildActivity(DownloadQueueActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			ListView lv = (ListView) act.findViewById(R.id.lv_tasks);
			Button pause = (Button) act.findViewById(R.id.download_queue_pause);
			// One row for each of the three queued chapters.
			assertEquals(3, lv.getAdapter().getCount());
			View row = lv.getAdapter().getView(1, null, lv);
			assertEquals("que 2", ((TextView) row.findViewById(R.id.tv_task_title)).getText().toString());

			// a progress broadcast moves that row's progress
			DownloadService.announceDownloadProgress(app, m.Chapters.get(1).id, 1, 4);
			shadowOf(Looper.getMainLooper()).idle();
			row = lv.getAdapter().getView(1, null, lv);
			assertEquals("Downloading 25%", ((TextView) row.findViewById(R.id.tv_task_downloading)).getText().toString());

			// cancel a waiting chapter with its row's button
			row.findViewById(R.id.bt_task_close).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, lv.getAdapter().getCount());
			assertFalse(DownloadService.isChapterDownloading(m.Chapters.get(1).id));

			// pause: the service waits before the first image; cancel the running chapter; resume
			pause.performClick();
			assertTrue(DownloadService.DownloadingPause);
			assertEquals(app.getString(R.string.resume), pause.getText().toString());
			Intent started = shadowOf(app).getNextStartedService();
			ServiceController<DownloadService> sc = Robolectric.buildService(DownloadService.class, started).create();
			// Runs on its own thread because the handler waits while paused.
			Thread worker = new Thread(() -> sc.get().onHandleIntent(started));
			worker.start();
			String ch1 = HOST + "/que/1";
			// Waits up to about 2 s for chapter 1's page request, then 100 ms more for an image
			// request that must not come.
			for (int i = 0; i < 200 && !net.requests.contains("GET " + ch1); i++) Thread.sleep(10);
			Thread.sleep(100);
			assertFalse(net.requests.toString(), net.requests.toString().contains("img.mangareader.net/que/1"));
			// Cancels the running chapter from row 0, then resumes so the worker can go on to
			// chapter 3.
			lv.getAdapter().getView(0, null, lv).findViewById(R.id.bt_task_close).performClick();
			pause.performClick();
			assertEquals(app.getString(R.string.pause), pause.getText().toString());
			// Joins with a 10 s limit; the worker must have finished the rest of the queue.
			worker.join(10000);
			assertFalse(worker.isAlive());
			sc.destroy();
			shadowOf(Looper.getMainLooper()).idle();

			// The cancelled chapter leaves no folder, the remaining one is complete, and the
			// cancelled part of the report names chapter 1.
			assertFalse(new File(m.Chapters.get(0).storeDir).exists());
			assertTrue(new File(m.Chapters.get(2).storeDir, "p2.png").exists());
			assertTrue(section(report(), "Cancelled", null).contains("chapter_id=" + m.Chapters.get(0).id));
			assertEquals(View.GONE, act.findViewById(R.id.download_queue_layout).getVisibility());

			// cancel all empties the queue
			queue(m);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.VISIBLE, act.findViewById(R.id.download_queue_layout).getVisibility());
			// Cancel all empties the list and hides the layout.
			act.findViewById(R.id.download_queue_cancel).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, lv.getAdapter().getCount());
			assertEquals(View.GONE, act.findViewById(R.id.download_queue_layout).getVisibility());
			// a row asked for after the list shrank is an empty one, which a filled row can reuse
			View stale = lv.getAdapter().getView(0, null, lv);
			assertNotNull(stale);

			// deleting the manga whose chapter is downloading cancels its tasks; another manga's
			// chapter queued behind them is still downloaded
			MangaItem other = addManga(net, "oth", 1, 0);
			while (shadowOf(app).getNextStartedService() != null);
			// The start intents from earlier steps were drained just above, so the next one taken
			// comes from this queueing.
			queue(m);
			queue(other);
			shadowOf(Looper.getMainLooper()).idle();
			// The stale view, given back as convertView, is filled with the first row's title.
			assertEquals("que 1", ((TextView) lv.getAdapter().getView(0, stale, lv).findViewById(R.id.tv_task_title)).getText().toString());
			// Pauses before the worker starts, so it waits inside que's first chapter.
			pause.performClick();
			Intent next = shadowOf(app).getNextStartedService();
			ServiceController<DownloadService> sc2 = Robolectric.buildService(DownloadService.class, next).create();
			// Cleared so the wait below sees only this run's requests.
			net.requests.clear();
			Thread worker2 = new Thread(() -> sc2.get().onHandleIntent(next));
			worker2.start();
			for (int i = 0; i < 200 && !net.requests.contains("GET " + ch1); i++) Thread.sleep(10);
			// Cancels every task of que while its first chapter is running; resuming then lets the
			// worker go on to oth's chapter.
			DownloadService.cancelTasks(app, m.id);
			pause.performClick();
			worker2.join(10000);
			sc2.destroy();
			// The other manga's chapter queued behind the cancelled tasks is still downloaded in
			// full.
			assertTrue(new File(other.Chapters.get(0).storeDir, "p2.png").exists());
		}
	}
}
