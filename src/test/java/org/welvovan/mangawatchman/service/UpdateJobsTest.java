/*
 * Runs the update path end to end: the repeating alarm armed at app start fires, its PendingIntent
 * starts UpdateService, and runService drives the service synchronously. The tests then read back
 * stored chapters, notifications, the HTML report, the download queue and the tab badge broadcast.
 * addManga stores a manga with one chapter count from the Loopback site, then raises the site's
 * count, so the service finds the difference as new chapters. Static settings and the download
 * queue outlive a test, so tearDown resets them.
 */
package org.welvovan.mangawatchman.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.welvovan.mangawatchman.Loopback;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.DownloadQueueActivity;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.ReportUpdateActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.helpers.MangaContextMenu;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserMangaReader;

/** the update alarm, UpdateService, its notification, report and queued downloads. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
	static final String HOST = "http://www.mangareader.net";
	/**
	 * The alarm shadow reads what the app scheduled when it started.
	 */
	final ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
	final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

	@After
	public void tearDown() {
		DownloadService.taskQueue1.clear();
		MainActivity.IsBusy = false;
		ApplicationEx.PrefUseWiFiConnectionOnly = false;
		UpdatingAlarmService.PrefUpdateFrequency = "normal";
		UpdatingAlarmService.PrefUpdateOnStartup = false;
	}

	/**
	 * Builds a chapter-list page with one link per chapter from from to to, each titled as name i
	 * : part, which is the form the stored titles take. When from is greater than to, as in
	 * page("cut", 1, 0), the page lists no chapters.
	 */
	static String page(String name, int from, int to) {
		StringBuilder sb = new StringBuilder("<html>\n<div id=\"readmangasum\">\n<h2>About</h2>\n<p>A story.</p>\n</div>\n");
		for (int i = from; i <= to; i++)
			sb.append("<div class=\"chico_manga\"></div>\n<td><a href=\"/" + name + "/" + i + "\">" + name + " " + i + "</a> : part</td>\n");
		return sb.append("</html>\n").toString();
	}

	/** Adds a manga as the catalog does (its first load marks every chapter old), its site then shows {@code now} chapters. */
	MangaItem addManga(Loopback net, String name, int chapters, int now, int status, boolean autoDownload) {
		net.put(HOST + "/" + name, page(name, 1, chapters));
		ParserClass parser = app.Parsers.getParserByLocalId(ParserMangaReader.ID);
		MangaItem m = MangaItem.CreateMangaItem();
		m.setTitle(name);
		m.setMangaLink(HOST + "/" + name);
		m.parserId = ParserMangaReader.ID;
		m.Directory = parser.directory + name + "/";
		// Loads the first page's chapters into m before the insert, so they are stored as already
		// seen.
		assertTrue(parser.getMangaComplete(m, null));
		m.setStatus(status);
		if (autoDownload) m.params.setParam(MangaItem.PARAM_PREF_DOWNLOAD_NEW, true);
		app.DBAdapter.insertManga(m);
		// Only after the insert does the site show more chapters; for example tale goes from 1 to
		// 3, which the update counts as 2 new.
		net.put(HOST + "/" + name, page(name, 1, now));
		return m;
	}

	List<String> chapters(MangaItem m) {
		List<String> titles = new ArrayList<>();
		// Titles are read from cursor column 2, in cursor order.
		try (Cursor c = app.DBAdapter.getAllChaptersCursor(m.id)) {
			while (c.moveToNext()) titles.add(c.getString(2));
		}
		return titles;
	}

	/**
	 * Checks that the intent targets UpdateService, then calls onHandleIntent directly on this
	 * thread between create and destroy. Idling the main looper afterwards lets posted work land
	 * before the asserts.
	 */
	void runService(Intent started) {
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
		ServiceController<UpdateService> sc = Robolectric.buildService(UpdateService.class, started).create();
		sc.get().onHandleIntent(started);
		sc.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmRunsUpdateThatStoresNewChaptersReportsAndQueuesDownloads() throws Exception {
		try (Loopback net = Loopback.start()) {
			MangaItem tale = addManga(net, "tale", 1, 3, MangaItem.MANGA_STATUS_ONGOING, true);
			MangaItem other = addManga(net, "other", 1, 2, MangaItem.MANGA_STATUS_ONGOING, false);
			MangaItem done = addManga(net, "done", 1, 2, MangaItem.MANGA_STATUS_COMPLETE, false);
			// gone has no loaded chapters and no registered page, and done is marked complete; the
			// asserts below show which of them the update fetches.
			MangaItem gone = MangaItem.CreateMangaItem();
			gone.setTitle("gone");
			gone.setMangaLink(HOST + "/gone");
			gone.parserId = ParserMangaReader.ID;
			app.DBAdapter.insertManga(gone);
			// Drops the setup fetches so that only the service's requests are checked.
			net.requests.clear();

			// the alarm armed at app start fires
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			assertEquals(UpdatingAlarmService.INTERVAL_NORMAL, alarm.interval);
			// Sending the alarm's PendingIntent and idling queues the service start that
			// runService consumes.
			alarm.operation.send();
			shadowOf(Looper.getMainLooper()).idle();
			runService(shadowOf(app).getNextStartedService());

			// tale and other gain their new chapters. done is complete and is never requested,
			// while gone is requested even though its site has no page.
			assertEquals(List.of("tale 1 : part", "tale 2 : part", "tale 3 : part"), chapters(tale));
			assertEquals(List.of("other 1 : part", "other 2 : part"), chapters(other));
			assertEquals(List.of("done 1 : part"), chapters(done));
			assertFalse(net.requests.contains("GET " + HOST + "/done"));
			assertTrue(net.requests.contains("GET " + HOST + "/gone"));

			NotificationManager nm = app.getSystemService(NotificationManager.class);
			// Only the second notification id is posted; its text of 3 counts tale's 2 new
			// chapters and other's 1.
			assertNull(shadowOf(nm).getNotification(512));
			Notification n = shadowOf(nm).getNotification(528);
			assertEquals("3 new chapters!", shadowOf(n).getContentText().toString());
			assertEquals(ReportUpdateActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
			// The report links each updated manga by a show-manga URI with its id and title and
			// gives a count per manga; gone and done, with nothing new, are absent.
			String report = new String(Files.readAllBytes(new File(UpdateService.REPORT_FILE).toPath()), "UTF-8");
			assertTrue(report, report.contains("mw-full://show_manga?manga_id=" + tale.id + "&title=tale\" >tale</a>"));
			assertTrue(report, report.contains(" 2 new chapters") && report.contains(" 1 new chapters"));
			assertFalse(report, report.contains(">gone<") || report.contains(">done<"));

			// new chapters of the auto-download manga are queued, and recent lists all three
			List<ServiceTask> queued = new ArrayList<>();
			// The cast through List<?> only satisfies the ArrayList parameter type; the same list
			// object is filled.
			DownloadService.fillTasksList((ArrayList<ServiceTask>) (List<?>) queued);
			// Only tale has auto-download on, so its two new chapters, in chapter order, are the
			// whole queue, and DownloadService is started.
			assertEquals(List.of("tale 2 : part", "tale 3 : part"), List.of(queued.get(0).chapterTitle, queued.get(1).chapterTitle));
			assertEquals(2, queued.size());
			assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			// recentChapters holds all three new chapters, and the last tab-indicator broadcast
			// carries the same 3.
			assertEquals(3, app.globalData.recentChapters.size());
			Intent badge = null;
			for (Intent b : shadowOf(app).getBroadcastIntents())
				if ("_tab_ind_".equals(b.getAction())) badge = b;
			assertEquals(3, badge.getIntExtra("tab_ind_value", 0));

			// the library's "download new" on the other manga queues its new, not yet downloaded chapter
			MangaItemHelper.loadChaptersDB(other, app.DBAdapter, false);
			assertEquals(1, other.newChapterCount);
			DownloadQueueActivity host = Robolectric.buildActivity(DownloadQueueActivity.class).setup().get();
			MangaContextMenu menu = new MangaContextMenu(host);
			menu.setInfo(other);
			menu.show();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ListAdapter items = dialog.getListView().getAdapter();
			int pick = -1;
			for (int i = 0; i < items.getCount(); i++)
				if (((MenuItem) items.getItem(i)).getItemId() == R.id.mi_download_new) pick = i;
			shadowOf(dialog).clickOnItem(pick);
			// Queuing finishes after the click returns, so the loop polls up to 200 times, 10 ms
			// apart, idling the looper, until the queue reaches 3: tale's 2 plus other's new one.
			for (int i = 0; i < 200 && DownloadService.sizeTasks() < 3; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(3, DownloadService.sizeTasks());
			// The queued chapter is other's second chapter, index 1, the one the update added.
			assertTrue(DownloadService.isChapterDownloading(other.Chapters.get(1).id));
		}
	}

	@Test
	public void vanishedChaptersAreDroppedUnlessDownloaded() throws Exception {
		try (Loopback net = Loopback.start()) {
			// cut is stored with chapters 1 to 3, and its site then briefly lists none.
			MangaItem m = addManga(net, "cut", 3, 0, MangaItem.MANGA_STATUS_ONGOING, false);
			ChapterItem kept = (ChapterItem) m.Chapters.get(0);
			// Chapter 1 gets a page and a store folder, which counts as downloaded, and the manga
			// is inserted again to save that.
			kept.addPage("http://img.mangareader.net/cut/1/p1.png", HOST + "/cut/1");
			new File(kept.storeDir).mkdirs();
			app.DBAdapter.insertManga(m);
			// The site now lists 3 and 4. Chapter 2 has vanished and is dropped, chapter 1 has
			// vanished too but stays because it was downloaded, and chapter 4 is added.
			net.put(HOST + "/cut", page("cut", 3, 4));
			runService(new Intent(app, UpdateService.class));
			assertEquals(List.of("cut 1 : part", "cut 3 : part", "cut 4 : part"), chapters(m));
		}
	}

	@Test
	public void alarmSchedulingFollowsSettingsAndTheReceiverChecksItsRules() {
		long now = System.currentTimeMillis();
		// High frequency with update on startup schedules a single alarm at INTERVAL_HIGH whose
		// first trigger is within FIRST_RUN of now, with 5000 ms of slack.
		UpdatingAlarmService.PrefUpdateOnStartup = true;
		UpdatingAlarmService.PrefUpdateFrequency = "high";
		UpdatingAlarmService.refreshUpdateRepeating(app, true);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
		assertEquals(UpdatingAlarmService.INTERVAL_HIGH, a.interval);
		assertTrue(a.triggerAtTime - now < UpdatingAlarmService.FIRST_RUN + 5000);
		// off still schedules an alarm, at INTERVAL_OFF and with no early first run.
		UpdatingAlarmService.PrefUpdateFrequency = "off";
		UpdatingAlarmService.refreshUpdateRepeating(app, true);
		a = alarms.peekNextScheduledAlarm();
		assertEquals(UpdatingAlarmService.INTERVAL_OFF, a.interval);
		assertTrue(a.triggerAtTime - now >= UpdatingAlarmService.INTERVAL_OFF);
		// the settings screen writes the frequency; the alarm follows
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefUpdateFrequency", "daily").commit();
		assertEquals(UpdatingAlarmService.INTERVAL_DAILY, alarms.peekNextScheduledAlarm().interval);

		// "update now" from the menu starts the service
		while (shadowOf(app).getNextStartedService() != null) ;
		// The loop above emptied the started-service queue, so the next entry can only be this
		// start.
		UpdatingAlarmService.updatingNow(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// no update at boot, while the main screen is busy, without a network, or off Wi-Fi when Wi-Fi only
		UpdatingAlarmService receiver = new UpdatingAlarmService();
		receiver.onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
		MainActivity.IsBusy = true;
		receiver.onReceive(app, new Intent(app, UpdatingAlarmService.class));
		MainActivity.IsBusy = false;
		ApplicationEx.PrefUseWiFiConnectionOnly = true;
		receiver.onReceive(app, new Intent(app, UpdatingAlarmService.class));
		ApplicationEx.PrefUseWiFiConnectionOnly = false;
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		receiver.onReceive(app, new Intent(app, UpdatingAlarmService.class));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
