/*
 * Starts the app as Android would from its launcher: the launch intent opens the splash, a
 * simulated 3 s lets it start MainActivity, and that activity is built from the started intent.
 * Other tests drive the app through start and waitFor. The test here checks the first tab, the
 * title and the Cache folder.
 */
package org.welvovan.mangawatchman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.SplashScreenActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The launcher's intent opens the splash; 3 s later the main screen shows its six tabs. */
	public static MainActivity start() {
		ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		// Before the clock moves, the splash must not have started anything.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		// Advances the looper clock by 3 s, which runs the splash's delayed work that starts the
		// next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Robolectric records started intents without creating the activities, so the main screen
		// is built here from the recorded intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Idles the main looper until the condition holds (background work runs on real threads), at most millis. */
	public static void waitFor(long millis, Callable<Boolean> done) throws Exception {
		// The deadline is wall-clock time, because the awaited work runs on real threads. Each
		// round idles first, so results posted by those threads are handled before the condition
		// is checked. Past the deadline it throws AssertionError.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(5);
		}
	}

	@Test
	public void launcherOpensTheMainScreen() {
		MainActivity main = start();
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);

		assertEquals("tab_lib", tabs.getCurrentTabTag());
		assertEquals(main.getString(R.string.library), main.getActionBar().getTitle());
		// The Cache folder under AppDir exists after the start.
		assertTrue(new File(ApplicationEx.AppDir, "Cache").isDirectory());
	}
}
