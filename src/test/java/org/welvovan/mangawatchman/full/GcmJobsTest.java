/*
 * Runs the sync server in process on a free port and sets it as the HTTP proxy, so requests to the
 * sync host reach it. otherDevice acts as a second device of the same account, reads the pushes
 * queued for this device from the server's outbox, and hands each to deliver, which passes it
 * through the GCM library's receiver into GCMIntentService. Setup gives the device an id, builds a
 * fresh sync client, registers an extension parser backed by a content provider, and turns manga
 * and read-state sync on. The tests then wait for add, mark-read and remove pushes to take effect,
 * and check what is ignored when data is unknown or manga sync is off.
 */
package org.welvovan.mangawatchman.full;

import static org.welvovan.mangawatchman.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.fragments.ExtensionsJobsTest;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.parser.ExtensionParser;

/** the pushes the sync server sends to the account's other devices, handled by GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class GcmJobsTest {
	/**
	 * Base of the server's manga endpoints; with the proxy properties set, these requests go to
	 * the local server.
	 */
	static final String BASE = "http://sync.example:8080/pages/manga/";
	HttpServer server;
	ApplicationEx app;
	/**
	 * The password in the form the sync client sends, computed once per test instance.
	 */
	String pass = MangaWatcherSync.encryptPass("lee", "pw");

	@Before
	public void setUp() throws Exception {
		// port 0: the server takes a free port of its own
		server = syncserver.SyncServer.start(0, null);
		// HttpURLConnection reads these proxy properties; tearDown clears them so later tests
		// reach hosts directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		// The host device has an id (Robolectric's has none until set).
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-b");
		// Built after the device id is set, so the new client sees it.
		app.mw7sync = new MangaWatcherSync(app);
		Robolectric.setupContentProvider(ExtensionsJobsTest.ExtProvider.class, "ext.one");
		// The source named by parser_uri in the pushed manga JSON.
		app.Parsers.addExtension(new ExtensionParser(app, "ext.one", "Src one", "http://ext.one.example/", "ext_one", "", "en", 0x9001));
		// Static preferences, both turned on for every test here.
		MangaWatcherSync.PrefAllowMangasSync = true;
		MangaWatcherSync.PrefAllowReadedSync = true;
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Posts the form body and reads the whole response as one token, since the \A delimiter
	 * matches only at the start of input.
	 */
	static String call(String op, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + op).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(form.getBytes("UTF-8"));
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	/** Another device of the account does something; the pushes for this device are delivered. */
	void otherDevice(String op, String key, String value) throws Exception {
		// Only the value is URL-encoded; the sender uses a registration id different from this
		// device's.
		String form = "login=lee&pass=" + pass + "&reg_id=other&" + key + "=" + URLEncoder.encode(value, "UTF-8");
		assertTrue(call(op, form).startsWith("OK::"));
		// Each operation is expected to queue exactly one push for this device.
		JSONArray pushes = new JSONObject(call("gcm/outbox", "reg_id=" + app.mw7sync.regId)).getJSONArray("items");
		assertEquals(1, pushes.length());
		deliver(pushes.getJSONObject(0).getString("message"), pushes.getJSONObject(0).getString("object"));
	}

	/** GCM's broadcast reaches the library's receiver, which starts GCMIntentService. */
	void deliver(String message, String object) {
		// Mirrors a GCM receive broadcast, carrying the message and object extras.
		Intent push = new Intent(GCMRegistrar.INTENT_RECEIVE).putExtra("message", message).putExtra("object", object);
		new GCMBroadcastReceiver().onReceive(app, push);
		// Started services are drained until the receive one appears.
		Intent started;
		do // (the registration started at sign-up may come first)
			started = shadowOf(app).getNextStartedService();
		while (!GCMRegistrar.INTENT_RECEIVE.equals(started.getAction()));
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// onMessage is called directly on a created service instance.
		Robolectric.buildService(GCMIntentService.class, started).create().get().onMessage(app, started);
	}

	/**
	 * Reloads the chapters from the database on each call, so polling sees newly stored read
	 * flags.
	 */
	int readCount(MangaItem m) {
		MangaItemHelper.loadChaptersDB(m, app.DBAdapter, false);
		int n = 0;
		for (BaseChapterItem ch : m.Chapters)
			n += ch.isRead ? 1 : 0;
		return n;
	}

	@Test
	public void pushesAddMarkAndRemoveManga() throws Exception {
		// Signed in, this device registers with GCM and then with the sync server.
		assertTrue(app.mw7sync.doSignUp("lee", "pw"));
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMRegistrar.INTENT_REGISTRATION, registration.getAction());
		// onHandleIntent is not public on the base service, so it is reached by reflection to
		// process the registration intent.
		java.lang.reflect.Method handle = com.google.android.gcm.GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(Robolectric.buildService(GCMIntentService.class, registration).create().get(), registration);
		assertTrue(app.mw7sync.regId.startsWith("stand-in-"));

		// A manga on the registered extension source; its catalog link m/1 is the key later pushes
		// and lookups use.
		String moon = "{\"parser_uri\":\"ext.one\",\"title\":\"Moon\",\"author\":\"Ann\",\"image\":\"\",\"catalog\":\"m/1\",\"uniq\":\"m_1\","
				+ "\"mature\":\"0\",\"rating\":\"4\",\"status\":\"1\",\"reading_direction\":false,\"genre\":\"\"}";
		otherDevice("mangas/add", "content", moon);
		waitFor(5000, () -> app.globalData.getMangaByLink("m/1") != null);
		MangaItem m = (MangaItem) app.globalData.getMangaByLink("m/1");
		assertEquals("Moon", m.Title);
		// An added manga carries a nonzero cloud date and no read chapters.
		assertTrue(m.dateLong > 0);
		assertEquals(0, readCount(m));

		// A read-state push names the chapter by link and by the MD5 of that link.
		otherDevice("readed/array", "items", "[{\"hash\":\"" + GlobalStringUtils.StringToMD5("m/1/c2")
				+ "\",\"link\":\"m/1/c2\",\"is_read\":true,\"manga_link\":\"m/1\"}]");
		waitFor(5000, () -> readCount(m) == 1);

		otherDevice("mangas/remove", "link", "m/1");
		waitFor(5000, () -> app.globalData.getMangaByLink("m/1") == null);
		assertFalse(app.DBAdapter.hasManga("m/1"));
	}

	@Test
	public void pushesWhileSyncIsOff() throws Exception {
		assertTrue(app.mw7sync.doSignUp("lee", "pw"));
		String sun = "{\"parser_uri\":\"ext.one\",\"title\":\"Sun\",\"author\":\"\",\"image\":\"\",\"catalog\":\"m/2\",\"uniq\":\"m_2\","
				+ "\"mature\":\"0\",\"rating\":\"0\",\"status\":\"0\",\"reading_direction\":false,\"genre\":\"\",\"date_long\":5}";
		// An unknown source and a manga unknown here are ignored.
		deliver(GCMIntentService.MES_ADD_MANGA, sun.replace("ext.one", "ext.none"));
		// An unknown source and a manga not in the library are both ignored; only Sun is added,
		// leaving one manga.
		deliver(GCMIntentService.MES_REMOVE_MANGA, "{\"catalog\":\"m/9\",\"date_long\":6}");
		deliver(GCMIntentService.MES_ADD_MANGA, sun);
		waitFor(5000, () -> app.globalData.getMangaByLink("m/2") != null);
		assertNull(app.globalData.getMangaByLink("m/9"));
		assertEquals(1, app.globalData.mangas1.size());

		// With manga sync off, an add is ignored and a removal only clears the cloud date.
		MangaWatcherSync.PrefAllowMangasSync = false;
		deliver(GCMIntentService.MES_ADD_MANGA, sun.replace("m/2", "m/3"));
		deliver(GCMIntentService.MES_REMOVE_MANGA, "{\"catalog\":\"m/2\",\"date_long\":6}");
		MangaItem m = (MangaItem) app.globalData.getMangaByLink("m/2");
		waitFor(5000, () -> m.dateLong == 0);
		assertNotNull(app.globalData.getMangaByLink("m/2"));
		assertTrue(app.DBAdapter.hasManga("m/2"));
		assertFalse(app.DBAdapter.hasManga("m/3"));
	}
}
