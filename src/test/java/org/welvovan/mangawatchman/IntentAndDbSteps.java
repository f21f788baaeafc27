package org.welvovan.mangawatchman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.sql.Connection;
import java.sql.DriverManager;

/** Shared steps of the job tests: the next activity started, waited for; the full-text database. */
public class IntentAndDbSteps {
	/** Waits for the next started activity of the given class (others started meanwhile are skipped). */
	public static Intent nextStarted(Activity from, Class<?> cls) throws Exception {
		final Intent[] next = new Intent[1];
		// Each poll consumes one started intent, and non-matching ones are dropped for good.
		StartTest.waitFor(10000, () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
				&& next[0].getComponent() != null && next[0].getComponent().getClassName().equals(cls.getName()));
		return next[0];
	}

	/** A connection to the MariaDB database that FTHelper searches, for the tests' own rows. */
	public static Connection db() throws Exception {
		// This needs a MariaDB server on localhost:3306 holding that database and user. Otherwise
		// DriverManager throws and the test fails.
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/mangawatchman", "mangawatchman", "");
	}
}
