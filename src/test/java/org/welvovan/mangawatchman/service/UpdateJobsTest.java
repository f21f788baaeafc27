package org.welvovan.mangawatchman.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.welvovan.mangawatchman.Loopback;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserMangaReader;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
	static final String HOST = "http://www.mangareader.net";

	static String mangaPage(int chapters) {
		StringBuilder sb = new StringBuilder("<html>\n<div id=\"readmangasum\">\n<h2>About</h2>\n<p>A test story.</p>\n</div>\n");
		for (int i = 1; i <= chapters; i++)
			sb.append("<div class=\"chico_manga\"></div>\n<td><a href=\"/tale/" + i + "\">Tale " + i + "</a> : part</td>\n");
		return sb.append("</html>\n").toString();
	}

	@Test
	public void explore() throws Exception {
		ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
		try (Loopback net = Loopback.start()) {
			net.put(HOST + "/tale", mangaPage(1));
			ParserClass parser = app.Parsers.getParserByLocalId(ParserMangaReader.ID);
			MangaItem m = MangaItem.CreateMangaItem();
			m.setTitle("Tale");
			m.setMangaLink(HOST + "/tale");
			m.parserId = ParserMangaReader.ID;
			m.Directory = parser.directory + "tale/";
			m.params.setParam(MangaItem.PARAM_PREF_DOWNLOAD_NEW, "true");
			assertTrue(parser.getMangaComplete(m, null));
			app.DBAdapter.insertManga(m);
			net.put(HOST + "/tale", mangaPage(3));

			ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
			List<ShadowAlarmManager.ScheduledAlarm> alarms = sam.getScheduledAlarms();
			System.out.println("alarms " + alarms.size());
			ShadowAlarmManager.ScheduledAlarm a = sam.getNextScheduledAlarm();
			System.out.println("alarm " + a.getType() + " " + (a.getTriggerAtMs() - System.currentTimeMillis()) + " " + a.getIntervalMs());
			a.operation.send();
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			System.out.println("started " + started);
			UpdateService svc = Robolectric.buildService(UpdateService.class, started).create().get();
			svc.onHandleIntent(started);
			svc.onDestroy();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("requests " + net.requests);
			System.out.println(new String(Files.readAllBytes(new File(UpdateService.REPORT_FILE).toPath())));
			System.out.println(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications());
			System.out.println("queue " + DownloadService.sizeTasks() + " next " + shadowOf(app).getNextStartedService());
			android.database.Cursor c = app.DBAdapter.getAllChaptersCursor(m.id);
			System.out.println("db chapters " + c.getCount()); c.close();
			for (Intent b : shadowOf(app).getBroadcastIntents()) System.out.println("bc " + b + " " + b.getExtras());
			System.out.println("recent " + app.globalData.getClass());
		}
	}
}
