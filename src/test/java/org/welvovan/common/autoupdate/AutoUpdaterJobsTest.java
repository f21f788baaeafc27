/*
 * Runs the app's update check end to end against a Loopback server. Before MainActivity starts,
 * the autoupdater.page system property is pointed at PAGE; the tests then wait for the offer
 * dialog, answer it, and check the download and the install intent. The check and the download run
 * on real background threads, so each step polls through await, which idles the main looper
 * between tries. Each test opens its own Loopback and puts only the pages it needs, so any other
 * URL answers 404.
 */
package org.welvovan.common.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welvovan.mangawatchman.StartTest;
import org.welvovan.mangawatchman.Loopback;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.SplashScreenActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;

/** the new-version check that MainActivity starts, its offer and the download of the new file. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterJobsTest {
	/**
	 * Links on this page resolve against it: "files/x.apk" becomes
	 * ".../manga-watcher-public/files/x.apk", and a path starting with "/" keeps only the host.
	 */
	static final String PAGE = "http://downloads.example/manga-watcher-public/downloads";

	/** The page lists the newest file first; each link is followed by its size and date lines. */
	static String page(String newest) {
		// Holds two .apk links and one other. The newest has size and date lines, the older has
		// only a size, and the readme link is no .apk, so getApks returns two entries and the
		// older one's date is null.
		return "<html><body><ul>\n"
				+ "<li><a class=\"file\" href=\"/manga-watcher-public/files/manga-watcher-" + newest + ".apk\">manga-watcher-" + newest + ".apk</a>\n"
				+ "<span class=\"size\">2.1 MB</span>\n"
				+ "<span class=\"date\"><time datetime=\"2014-05-02T10:00:00\">May 2</time></span>\n"
				+ "<li><a href=\"files/readme.txt\">readme</a>\n"
				+ "<li><a href=\"files/manga-watcher-0.9.apk\">manga-watcher-0.9.apk</a>\n"
				+ "<span class=\"size\">2.0 MB</span>\n"
				+ "</ul></body></html>\n";
	}

	/**
	 * JUnit builds one instance per test, so this is the value from before the test changed it.
	 */
	private final String runPage = System.getProperty("autoupdater.page");

	@After
	public void restorePage() {
		// Puts back the value read into runPage, since each test points autoupdater.page at PAGE.
		System.setProperty("autoupdater.page", runPage);
	}

	/** Idles the main looper until the background task has handed on its result (bounded). */
	static <T> T await(Supplier<T> what) throws InterruptedException {
		// At most 500 rounds with a 10 ms sleep each, so about five seconds plus idling before it
		// gives up with null. Callers assert the result is not null.
		for (int i = 0; i < 500; i++) {
			// Runs what the background task posted to the main thread, such as showing the dialog,
			// before the supplier is asked.
			shadowOf(Looper.getMainLooper()).idle();
			T t = what.get();
			if (t != null) return t;
			Thread.sleep(10);
		}
		return null;
	}

	/**
	 * An existing 1.2.apk in the cache makes the download take the next name, 1.2-1.apk, and the
	 * install intent must point at that file holding the served bytes.
	 */
	@Test
	public void mainScreenOffersTheNewVersionAndDownloadsIt() throws Exception {
		// Any bytes will do; the downloaded file is compared with them byte for byte.
		byte[] apk = "PK\3\4 a new version".getBytes("UTF-8");
		// Closing the Loopback stops its server and clears the proxy properties it set.
		try (Loopback net = Loopback.start()) {
			net.put(PAGE, page("1.2"));
			net.put("http://downloads.example/manga-watcher-public/files/manga-watcher-1.2.apk", apk, "application/vnd.android.package-archive");
			// Set before the start, because MainActivity begins the check while it comes up.
			System.setProperty("autoupdater.page", PAGE);
			MainActivity main = StartTest.start();

			AlertDialog offer = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
			assertNotNull("no offer", offer);
			assertEquals("Version 1.2 is available. Download and install it?", shadowOf(offer).getMessage().toString());
			// Created after the offer shows and before the click, so only the download sees it.
			new File(ApplicationEx.CacheDir, "1.2.apk").createNewFile(); // left from an earlier download
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			Intent install = await(() -> {
				Intent next = shadowOf(main).getNextStartedActivity();
				// A null keeps the polling going. A started intent other than ACTION_VIEW is
				// consumed and dropped, and the next one is looked at in the following round.
				return next == null || Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
			});
			assertNotNull("no install", install);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The install intent's data is a file URI, so its path is the downloaded file.
			File file = new File(install.getData().getPath());
			assertEquals(new File(ApplicationEx.CacheDir, "1.2-1.apk").getAbsolutePath(), file.getAbsolutePath());
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			// The request log is the failure message, to show what was fetched instead.
			assertTrue(net.requests.toString(), net.requests.contains("GET http://downloads.example/manga-watcher-public/files/manga-watcher-1.2.apk"));
		}
	}

	/** "Don't ask again" turns the check at start off; a file that is not there starts no install. */
	@Test
	public void dontAskAgainStopsTheCheckAtStart() throws Exception {
		try (Loopback net = Loopback.start()) {
			net.put(PAGE, page("1.3"));
			System.setProperty("autoupdater.page", PAGE);
			MainActivity main = StartTest.start();
			AlertDialog offer = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
			((CheckBox) shadowOf(offer).getView()).setChecked(true);
			// The offer's view is its check box; it is checked before the positive click, so the
			// choice is stored with the answer.
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Lets the click's work on the main thread finish before the preference and the static
			// field are read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(false, PreferenceManager.getDefaultSharedPreferences(main).getBoolean("prefAllowCheckNewVersion", true));
			assertEquals(false, AutoUpdater.PrefAllowCheckNewVersion);

			// The apk was not put, so this GET gets 404. Waiting for it shows the download is
			// still tried.
			String apk = "GET http://downloads.example/manga-watcher-public/files/manga-watcher-1.3.apk";
			assertNotNull(await(() -> net.requests.contains(apk) ? apk : null));
			// For about 200 ms of rounds, no started activity may be an ACTION_VIEW install, since
			// the failed download left no file.
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Intent next = shadowOf(main).getNextStartedActivity();
				assertTrue(next == null || !Intent.ACTION_VIEW.equals(next.getAction()));
				Thread.sleep(10);
			}

			// the check at start asks nothing now; a check asked for still finds the version
			ApplicationEx app = (ApplicationEx) main.getApplication();
			// Count before the two checks. Exactly one more request afterwards shows that the
			// first call made none now that the preference is off.
			int asked = net.requests.size();
			final AutoUpdater.ApkHref[] found = new AutoUpdater.ApkHref[1];
			app.autoUpdater.asyncCheckNewVersion(true, apkHref -> found[0] = apkHref);
			// This call reads PAGE and hands the 1.3 entry to the callback.
			app.autoUpdater.asyncCheckNewVersion(false, apkHref -> found[0] = apkHref);
			assertEquals("1.3", await(() -> found[0] == null ? null : found[0].getVersion()));
			assertEquals(asked + 1, net.requests.size());
		}
	}

	/** What the page must hold for an offer: an .apk link other than the installed version. */
	@Test
	public void versionsReadFromThePage() throws Exception {
		try (Loopback net = Loopback.start()) {
			// Nothing is put for PAGE yet, so the fetch gets 404 and getApks returns null rather
			// than an empty list.
			java.util.ArrayList<AutoUpdater.ApkHref> apks = AutoUpdater.getApks(PAGE);
			assertNull(apks); // no page
			net.put(PAGE, page("1.2"));
			apks = AutoUpdater.getApks(PAGE);
			// The readme link is skipped because it is no .apk.
			assertEquals(2, apks.size());
			assertEquals("http://downloads.example/manga-watcher-public/files/manga-watcher-1.2.apk", apks.get(0).href);
			assertEquals("1.2", apks.get(0).getVersion());
			assertEquals("2.1 MB", apks.get(0).size);
			// The date comes from the time element's datetime attribute, not its visible text.
			assertEquals("2014-05-02T10:00:00", apks.get(0).date);
			assertEquals("http://downloads.example/manga-watcher-public/files/manga-watcher-0.9.apk", apks.get(1).href);
			assertEquals("0.9", apks.get(1).getVersion());
			// The older link has a size line but no date line.
			assertNull(apks.get(1).date);

			ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
			// getNewVersion reads the page address from this property.
			System.setProperty("autoupdater.page", PAGE);
			assertEquals("1.2", app.autoUpdater.getNewVersion().getVersion());
			// There is no offer when the newest link names the installed version, even though the
			// older 0.9 link is still on the page.
			net.put(PAGE, page("1.0")); // the installed version
			assertNull(app.autoUpdater.getNewVersion());
			// A page with no .apk link gives no offer either.
			net.put(PAGE, "<html><a href=\"notes.html\">notes</a></html>");
			assertNull(app.autoUpdater.getNewVersion());
		}
	}
}
