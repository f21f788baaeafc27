/*
 * Checks crash reporting end to end: a worker thread throws, ACRA builds a JSON report and posts
 * it to an HttpServer on loopback, and the exception then reaches the default handler beneath
 * ACRA. The test application clears ACRA's static fields and installs a recording default handler
 * before running the app's own onCreate, so ACRA sets itself up fresh and chains onto the
 * recorder. The recorded throwables and the prior JVM handler live in statics; the After method
 * restores that handler.
 */
package org.welvovan.mangawatchman.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.welvovan.mangawatchman.MountedApplication;

/** an uncaught exception reaches ACRA, whose sender posts the report to a server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CrashReportJobsTest.NewProcessApp.class)
public class CrashReportJobsTest {
	/**
	 * Synchronized because worker threads append to it while the test thread reads it.
	 */
	static final List<Throwable> platformGot = Collections.synchronizedList(new ArrayList<Throwable>());
	/**
	 * The JVM's default handler as it was before the test application replaced it.
	 */
	static Thread.UncaughtExceptionHandler before;

	/**
	 * The host's part: a new process. ACRA keeps its state in statics, which a JVM running several
	 * tests shares, and Android always has a last-resort handler (which ends the process) under
	 * ACRA's; here it records what reaches it.
	 */
	public static class NewProcessApp extends MountedApplication {
		@Override
		public void onCreate() {
			try {
				// Nulls four named static fields of ACRA so its setup runs as if in a fresh
				// process; a field that cannot be found fails with an AssertionError.
				for (String name : new String[] {"mApplication", "mReportsCrashes", "errorReporterSingleton", "configProxy"}) {
					Field f = ACRA.class.getDeclaredField(name);
					f.setAccessible(true);
					f.set(null, null);
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			// The recorder must be installed before super.onCreate, so that ACRA's handler, set up
			// there, passes crashes on to it.
			before = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> platformGot.add(e));
			super.onCreate();
		}
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	@Test
	public void uncaughtExceptionsArePostedAsJsonReports() throws Exception {
		List<String> posts = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system pick a free port on loopback.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Reads the whole request body in 4 KB chunks, records "METHOD URI body" and answers 200
		// with no response body (length -1).
		server.createContext("/", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n);
			}
			posts.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body.toString("UTF-8"));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			// The configured form URI is checked, then redirected to the loopback server keeping
			// the same path.
			assertEquals("http://bugreport.example/acra/report/empty", ACRA.getConfig().formUri());
			ACRA.getConfig().setFormUri("http://127.0.0.1:" + server.getAddress().getPort() + "/acra/report/empty");

			String[] crashes = {"reader crashed on page 3", "download crashed"};
			for (int i = 0; i < crashes.length; i++) {
				final String msg = crashes[i];
				Thread t = new Thread(() -> { throw new IllegalStateException(msg); }, "worker" + i);
				t.start();
				t.join();
				// Polls every 10 ms, up to 1000 times (about 10 s), until both the i-th post and
				// the i-th platform throwable have arrived.
				for (int w = 0; w < 1000 && (posts.size() <= i || platformGot.size() <= i); w++) Thread.sleep(10);
				assertEquals(i + 1, posts.size());
				String post = posts.get(i);
				assertTrue(post, post.startsWith("POST /acra/report/empty {"));
				// The JSON report starts at the first '{' after the method and path.
				JSONObject report = new JSONObject(post.substring(post.indexOf('{')));
				assertTrue(report.getString("STACK_TRACE"), report.getString("STACK_TRACE").startsWith("java.lang.IllegalStateException: " + msg));
				assertEquals(RuntimeEnvironment.getApplication().getPackageName(), report.getString("PACKAGE_NAME"));
				// once reported, the crash ends the app as the platform does
				assertEquals(msg, platformGot.get(i).getMessage());
			}
		} finally {
			server.stop(0);
		}
	}
}
