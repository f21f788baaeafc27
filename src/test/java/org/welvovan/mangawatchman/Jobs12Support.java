package org.welvovan.mangawatchman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

/** Shared step of the issue-12 job tests: the next activity started, waited for. */
public class Jobs12Support {
	/** Waits for the next started activity of the given class (others started meanwhile are skipped). */
	public static Intent nextStarted(Activity from, Class<?> cls) throws Exception {
		final Intent[] next = new Intent[1];
		StartTest.waitFor(10000, () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
				&& next[0].getComponent() != null && next[0].getComponent().getClassName().equals(cls.getName()));
		return next[0];
	}
}
