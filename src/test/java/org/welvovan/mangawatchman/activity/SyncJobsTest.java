/*
 * Exercises the sync account screens and library sync against a sync server started in-process on
 * a free port. The JVM's HTTP proxy properties point at that server, so requests to the sync host
 * land on it. setUp also registers an extension parser whose content provider supplies the manga
 * data, and tearDown stops the server and clears the proxy. Tests sign in or up through
 * AccountActivity, sync from the main menu, and check the account's contents through serverMangas,
 * which reads them as a separate HTTP client would. The static sync flags on MangaWatcherSync are
 * set by each test before it syncs.
 */
package org.welvovan.mangawatchman.activity;

import static org.welvovan.mangawatchman.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.fragments.ExtensionsJobsTest;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.MangaContextMenu;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ExtensionParser;

/** the sync account and the library with its read marks on the sync server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
	HttpServer server;
	ApplicationEx app;
	ExtensionParser source;

	@Before
	public void setUp() throws Exception {
		// port 0: the server takes a free port of its own
		server = syncserver.SyncServer.start(0, null);
		// With these properties, plain HTTP requests for the sync host, including those made by
		// serverMangas, are sent to the local server instead of a real host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		// An extension source added earlier holds the library's mangas.
		Robolectric.setupContentProvider(ExtensionsJobsTest.ExtProvider.class, "ext.one");
		// The extension's directory and parserId are the ones addToLibrary gives to every manga.
		source = new ExtensionParser(app, "ext.one", "Src one", "http://ext.one.example/", "ext_one", "", "en", 0x9001);
		app.Parsers.addExtension(source);
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Cleared so that later tests in the same JVM do not route requests through a server that
		// has stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The server's view of the account, read as another client would. */
	static JSONArray serverMangas(String login, String pass) throws Exception {
		// The password is encoded with the same encryptPass the app uses, so the server checks it
		// exactly as it checks the app's requests.
		String q = "http://sync.example:8080/pages/manga/mangas/get?offset=0&last=0&login=" + login + "&pass=" + MangaWatcherSync.encryptPass(login, pass);
		try (Scanner s = new Scanner(new URL(q).openStream(), "UTF-8")) {
			// The "\A" delimiter makes next() return the whole response body, whose items array
			// lists the account's mangas.
			return new JSONObject(s.useDelimiter("\\A").next()).getJSONArray("items");
		}
	}

	/**
	 * Builds a manga of the extension source whose Uniq is the link with '/' replaced by '_'
	 * ("m/1" becomes "m_1"), also used as its directory name. getMangaComplete has to succeed so
	 * the chapters are filled from the provider before the manga is stored in the database and in
	 * memory.
	 */
	MangaItem addToLibrary(String link) {
		MangaItem m = new MangaItem();
		m.parserId = source.parserId;
		m.MangaLink = link;
		m.Uniq = link.replace('/', '_');
		m.Title = "T " + link;
		m.Author = "";
		m.Directory = source.directory + m.Uniq + "/";
		assertTrue(source.getMangaComplete(m, null));
		app.DBAdapter.insertManga(m);
		app.globalData.addManga(m);
		return m;
	}

	/**
	 * Returns as soon as the button is clicked; the request runs on, so callers poll isFinishing
	 * or the latest toast.
	 */
	AccountActivity sign(Class<? extends AccountActivity> screen, boolean up, String login, String pass) throws Exception {
		AccountActivity account = Robolectric.buildActivity(screen).setup().get();
		((EditText) account.findViewById(R.id.account_login)).setText(login);
		((EditText) account.findViewById(R.id.account_pass)).setText(pass);
		account.findViewById(up ? R.id.account_sign_up : R.id.account_sign_in).performClick();
		return account;
	}

	void syncFromMenu(MainActivity main) throws Exception {
		// Reset first, so that a "Mangas Synced!" toast left from an earlier sync cannot end the
		// wait at once.
		ShadowToast.reset();
		shadowOf(main).clickMenuItem(R.id.mi_sync_readed);
		waitFor(5000, () -> "Mangas Synced!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void libraryAndReadMarksComeBackOnASecondDevice() throws Exception {
		// Device one: an empty password is refused before any request; then sign up.
		AccountActivity account = sign(AccountActivity.class, true, "kim", "");
		assertEquals(app.getString(R.string.account_empty_fields), ShadowToast.getTextOfLatestToast());
		// The refusal happens before any request, so no account is signed in.
		assertFalse(app.mw7sync.isAuth());
		account = sign(AccountActivity.class, true, "kim", "secret");
		// Effectively final copy, needed because the lambda below captures it.
		AccountActivity signedUp = account;
		waitFor(5000, () -> signedUp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		assertEquals("kim", app.mw7sync.getName());

		MangaItem moon = addToLibrary("m/1");
		addToLibrary("m/2");
		// The chapter is marked read and the manga stored again, so the read mark is in the
		// database when the sync reads it.
		moon.Chapters.get(0).setRead(true);
		app.DBAdapter.insertManga(moon);
		MangaWatcherSync.PrefAllowMangasSync = true;
		MangaWatcherSync.PrefAllowReadedSync = true;
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		syncFromMenu(main.get());
		JSONArray cloud = serverMangas("kim", "secret");
		assertEquals(2, cloud.length());
		// The server's order is not relied on: whichever item has catalog "m/1" is used.
		JSONObject m1 = cloud.getJSONObject(0).getString("catalog").equals("m/1") ? cloud.getJSONObject(0) : cloud.getJSONObject(1);
		assertEquals(1, m1.getJSONArray("readed").length());
		assertTrue(m1.getJSONArray("readed").getJSONObject(0).getBoolean("is_read"));

		// Device two: an empty library signs in (from the main menu's account screen) and syncs.
		for (long id : new long[]{moon.id, app.globalData.getMangaByLink("m/2").id}) {
			app.DBAdapter.removeManga(id);
			app.globalData.removeManga(app.globalData.getMangaById(id));
		}
		app.mw7sync.clearAuth();
		shadowOf(main.get()).clickMenuItem(R.id.mi_auth_mw7);
		android.content.Intent started;
		// Skips the started activities until SyncActivity, which the sign-in below then builds and
		// uses.
		do // (the changelog screen the main screen opened may come first)
			started = shadowOf(main.get()).getNextStartedActivity();
		while (!started.getComponent().getClassName().equals(SyncActivity.class.getName()));
		AccountActivity signedIn = sign(SyncActivity.class, false, "kim", "secret");
		waitFor(5000, () -> signedIn.isFinishing());
		syncFromMenu(main.get());
		// (the library reloads in the background: wait for the mangas the sync brought, with new ids)
		long oldId = moon.id;
		// The restored rows get new ids, so the check needs an id above oldId + 1. If the first
		// two inserts got ids 5 and 6, a restored m/1 must have id 7 or more.
		waitFor(5000, () -> app.globalData.getMangaByLink("m/2") != null && app.globalData.getMangaByLink("m/1") != null
				&& app.globalData.getMangaByLink("m/1").id > oldId + 1);
		MangaItem back = (MangaItem) app.globalData.getMangaByLink("m/1");
		assertEquals("T m/1", back.Title);
		// Reading chapters from the database shows both chapters came back, with exactly one
		// marked read, as uploaded.
		org.welvovan.mangawatchman.items.helper.MangaItemHelper.loadChaptersDB(back, app.DBAdapter, false);
		assertEquals(2, back.Chapters.size());
		int read = 0;
		for (BaseChapterItem ch : back.Chapters)
			read += ch.isRead ? 1 : 0;
		assertEquals(1, read);

		// Deleting with "from cloud" (on while manga sync is on) removes it on the server too.
		MangaContextMenu menu = new MangaContextMenu(main.get());
		menu.setInfo(back);
		menu.show();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = list.getListView().getAdapter();
		// The menu item is found by its id instead of its position, then the confirmation's
		// positive button deletes.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemId(i) == R.id.mi_delete)
				shadowOf(list).clickOnItem(i);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server ends with one manga left, m/2, and m/1 is gone from memory as well.
		waitFor(5000, () -> serverMangas("kim", "secret").length() == 1 && app.globalData.getMangaByLink("m/1") == null);
		assertNotNull(app.globalData.getMangaByLink("m/2"));
		assertNull(app.globalData.getMangaByLink("m/1"));
	}

	@Test
	public void wrongPasswordAndSignOut() throws Exception {
		// The device id is set before the sync object is rebuilt.
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-a");
		app.mw7sync = new MangaWatcherSync(app);
		// The account is created directly, without the screen, and auth is cleared so the screen
		// starts signed out.
		assertTrue(app.mw7sync.doSignUp("ray", "right"));
		app.mw7sync.clearAuth();
		// A wrong password: the server's refusal is shown and the screen stays open.
		AccountActivity account = sign(AccountActivity.class, false, "ray", "wrong");
		// String.valueOf turns a missing toast into "null", so the poll never fails on null before
		// the server's refusal arrives.
		waitFor(5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("wrong login or password"));
		assertFalse(account.isFinishing());
		assertFalse(app.mw7sync.isAuth());

		// Signed in, a manga uploaded; signing out forgets the login and the cloud dates.
		account = sign(AccountActivity.class, false, "ray", "right");
		AccountActivity signedIn = account;
		waitFor(5000, () -> signedIn.isFinishing());
		MangaItem moon = addToLibrary("m/1");
		MangaWatcherSync.PrefAllowMangasSync = true;
		// Only mangas are synced in this test, not read marks.
		MangaWatcherSync.PrefAllowReadedSync = false;
		syncFromMenu(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(1, serverMangas("ray", "right").length());
		// A synced manga gets a cloud date above 0, which signing out must reset.
		assertTrue(((MangaItem) app.globalData.getMangaByLink("m/1")).dateLong > 0);
		AccountActivity signed = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// A fresh account screen opened while signed in shows the signed-in panel instead of the
		// form.
		assertEquals(android.view.View.VISIBLE, signed.findViewById(R.id.account_signed).getVisibility());
		signed.findViewById(R.id.account_sign_out).performClick();
		waitFor(5000, () -> signed.findViewById(R.id.account_form).getVisibility() == android.view.View.VISIBLE);
		assertFalse(app.mw7sync.isAuth());
		// Signing out also turns manga sync off.
		assertFalse(MangaWatcherSync.PrefAllowMangasSync);
		waitFor(5000, () -> app.globalData.getMangaByLink("m/1") != null && ((MangaItem) app.globalData.getMangaByLink("m/1")).dateLong == 0);
		// The server still holds the manga: signing out only forgets local state.
		assertEquals(1, serverMangas("ray", "right").length());
	}
}
