package org.welvovan.mangawatchman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.welvovan.mangawatchman.activity.MainActivity;

/** Shared steps of the issue-12 job tests: the launcher start, and bounded waits for background work. */
public class Jobs12Support {
	public static MainActivity start() {
		return StartTest.start();
	}

	/** Waits for the next started activity of the given class (others started meanwhile are skipped). */
	public static Intent nextStarted(Activity from, Class<?> cls) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
				&& next[0].getComponent() != null && next[0].getComponent().getClassName().equals(cls.getName()));
		return next[0];
	}

	/** Idles the main looper until the condition holds (background tasks run on real threads); at most 10 s. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
