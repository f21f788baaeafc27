package org.welvovan.common.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welvovan.mangawatchman.Loopback;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.SplashScreenActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;

/** J24: the new-version check that MainActivity starts, its offer and the download of the new file. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterJobsTest {
	static final String PAGE = "http://downloads.example/manga-watcher-public/downloads";

	/** The page lists the newest file first; each link is followed by its size and date lines. */
	static String page(String newest) {
		return "<html><body><ul>\n"
				+ "<li><a class=\"file\" href=\"/manga-watcher-public/files/manga-watcher-" + newest + ".apk\">manga-watcher-" + newest + ".apk</a>\n"
				+ "<span class=\"size\">2.1 MB</span>\n"
				+ "<span class=\"date\"><time datetime=\"2014-05-02T10:00:00\">May 2</time></span>\n"
				+ "<li><a href=\"files/readme.txt\">readme</a>\n"
				+ "<li><a href=\"files/manga-watcher-0.9.apk\">manga-watcher-0.9.apk</a>\n"
				+ "<span class=\"size\">2.0 MB</span>\n"
				+ "</ul></body></html>\n";
	}

	@After
	public void clearPage() {
		System.clearProperty("autoupdater.page");
	}

	static MainActivity start() {
		ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		return main;
	}

	/** Idles the main looper until the background task has handed on its result (bounded). */
	static <T> T await(Supplier<T> what) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = what.get();
			if (t != null) return t;
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void mainScreenOffersTheNewVersionAndDownloadsIt() throws Exception {
		byte[] apk = "PK\3\4 a new version".getBytes("UTF-8");
		try (Loopback net = Loopback.start()) {
			net.put(PAGE, page("1.2"));
			net.put("http://downloads.example/manga-watcher-public/files/manga-watcher-1.2.apk", apk, "application/vnd.android.package-archive");
			System.setProperty("autoupdater.page", PAGE);
			MainActivity main = start();

			AlertDialog offer = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
			assertNotNull("no offer", offer);
			assertEquals("Version 1.2 is available. Download and install it?", shadowOf(offer).getMessage().toString());
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			Intent install = await(() -> {
				Intent next = shadowOf(main).getNextStartedActivity();
				return next == null || Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
			});
			assertNotNull("no install", install);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			File file = new File(install.getData().getPath());
			assertEquals(new File(ApplicationEx.CacheDir, "1.2.apk").getAbsolutePath(), file.getAbsolutePath());
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			assertTrue(net.requests.toString(), net.requests.contains("GET http://downloads.example/manga-watcher-public/files/manga-watcher-1.2.apk"));
		}
	}
}
