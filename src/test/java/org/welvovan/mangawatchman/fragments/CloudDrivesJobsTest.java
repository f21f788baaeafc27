/*
 * Robolectric tests that drive the catalogs tab through sign-in, folder browsing, adding a manga
 * and reading its zip chapter for the Dropbox and Yandex Disk sources, and that also cover a
 * denied sign-in and a log-out. The two browse tests chain the static helpers in a fixed order:
 * makeManga builds a sample tree on disk, tapTile opens a source, openDialog and openFolder walk
 * the listing, addFromDialog stores the manga, and read opens the reader. The Dropbox test points
 * the dropbox.root property at a temp folder. The Yandex test starts a small WebDAV server on
 * loopback and publishes its address in yandexdisk.webdav. Both properties are process-wide.
 */
package org.welvovan.mangawatchman.fragments;

import static org.welvovan.mangawatchman.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.AuthScreenActivity;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.MangaInfoActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.WrapFile;
import org.welvovan.mangawatchman.parser.ParserClass;

/** the Dropbox and Yandex Disk tiles of the catalogs tab. */
@RunWith(RobolectricTestRunner.class)
public class CloudDrivesJobsTest {

	/**
	 * Runs after every test, so a property set by one test cannot leak into the next test in the
	 * same JVM.
	 */
	@org.junit.After
	public void clearSettings() {
		System.clearProperty("dropbox.root");
		System.clearProperty("yandexdisk.webdav");
	}

	/**
	 * Runs the pending main-looper tasks, so posted UI work such as fragment transactions and
	 * adapter updates is done before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity started whose class or action is the one given (others started meanwhile are skipped). */
	static Intent next(Activity from, String classOrAction) throws Exception {
		// The one-slot array lets the lambda keep the intent it polls, because a lambda can only
		// capture effectively final locals. Each poll pops one intent from the shadow's
		// started-activity queue, so an intent that does not match is used up and lost. A match is
		// tested on the action first and then on the component class name. An intent with no
		// component and a different action is skipped.
		final Intent[] next = new Intent[1];
		waitFor(5000, () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && (classOrAction.equals(next[0].getAction())
				|| next[0].getComponent() != null && next[0].getComponent().getClassName().equals(classOrAction)));
		return next[0];
	}

	static byte[] png() {
		// A 4x6 ARGB bitmap compressed to PNG gives a small but real image, so covers and pages
		// are valid image files.
		Bitmap bmp = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A manga folder: a cover, chapter "Ch 1" (a folder of two pages) and "Ch 2.zip" (two pages). */
	static File makeManga(File dir) throws Exception {
		File ch1 = new File(dir, "Ch 1");
		// mkdirs also creates dir itself (for example root/Manga/Blue Sky), which is why cover.png
		// can be written straight after.
		ch1.mkdirs();
		Files.write(new File(dir, "cover.png").toPath(), png());
		Files.write(new File(ch1, "01.png").toPath(), png());
		Files.write(new File(ch1, "02.png").toPath(), png());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "Ch 2.zip")))) {
			// The entry names p2 and p10 are the two files that read() waits for once the archive
			// has been unpacked.
			for (String name : new String[]{"p2.png", "p10.png"}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(png());
				zip.closeEntry();
			}
		}
		return dir;
	}

	/** Main screen, catalogs tab; taps the tile of the parser. */
	static ActivityController<MainActivity> tapTile(ParserClass parser) {
		// setup() runs create, start and resume. switchContent followed by idle then renders the
		// catalogs grid.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().switchContent(MainActivity.TAB_CATALOGS);
		idle();
		GridView grid = (GridView) main.get().findViewById(android.R.id.list);
		// The match is by identity (==), so the adapter must hold the very parser object that the
		// application exposes. If none matches, pos stays -1 and the assertTrue fails.
		int pos = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (grid.getAdapter().getItem(i) == parser)
				pos = i;
		assertTrue(pos >= 0);
		shadowOf(grid).performItemClick(pos);
		return main;
	}

	static OpenDialog openDialog(MainActivity main) throws Exception {
		final OpenDialog[] d = new OpenDialog[1];
		// The dialog is ready when the fragment tagged "OpenManga" exists, its contentView is
		// built and its loading view is GONE, so the first listing is on screen.
		waitFor(5000, () -> (d[0] = (OpenDialog) main.getSupportFragmentManager().findFragmentByTag("OpenManga")) != null
				&& d[0].contentView != null && d[0].contentView.findViewById(R.id.view_loading).getVisibility() == View.GONE);
		return d[0];
	}

	static void openFolder(OpenDialog dialog, String name) throws Exception {
		// The row is found by WrapFile name. After the click, the wait for the loading view to
		// turn GONE again ensures the next folder's listing is shown before another lookup.
		ListView list = (ListView) dialog.contentView.findViewById(R.id.list_files);
		int pos = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((WrapFile) list.getAdapter().getItem(i)).getName()))
				pos = i;
		assertTrue(name, pos >= 0);
		shadowOf(list).performItemClick(pos);
		waitFor(5000, () -> dialog.contentView.findViewById(R.id.view_loading).getVisibility() == View.GONE);
	}

	/** The add panel of the dialog; then the info screen that LoaderActivity.addManga opens, and its Add. */
	static MangaItem addFromDialog(ActivityController<MainActivity> main, OpenDialog dialog) throws Exception {
		// The add panel leads to a MangaInfoActivity start, which next() takes from the main
		// activity's queue. Its Add button finishes the screen with a result intent carrying the
		// "manga" parcel. The parcel's id is then used to fetch the app's own stored copy from
		// globalData, so later assertions check the live state rather than the parceled copy.
		dialog.contentView.findViewById(R.id.layout_add_cast).performClick();
		MangaInfoActivity info = Robolectric.buildActivity(MangaInfoActivity.class, next(main.get(), MangaInfoActivity.class.getName())).setup().get();
		info.findViewById(R.id.info_add).performClick();
		waitFor(5000, () -> info.isFinishing());
		MangaItem manga = shadowOf(info).getResultIntent().getParcelableExtra("manga");
		return ((ApplicationEx) info.getApplication()).globalData.getMangaById(manga.id);
	}

	/** Opens the reader on the zip chapter: the archive is fetched and its pages unpacked. */
	static void read(MainActivity main, MangaItem manga) throws Exception {
		// Chapter order is asserted: index 0 is the "Ch 1" folder and index 1 is the archive, and
		// the reader is opened on the archive.
		assertEquals("Ch 1", manga.Chapters.get(0).title);
		ChapterItem zip = (ChapterItem) manga.Chapters.get(1);
		assertTrue(zip.isZip());
		WatchActivity.readThisChapter(main, manga, zip);
		// readThisChapter starts an ACTION_VIEW intent. It is captured here and used to build the
		// WatchActivity.
		Intent read = next(main, Intent.ACTION_VIEW);
		Robolectric.buildActivity(WatchActivity.class, read).setup();
		// The first wait ends when both unpacked pages are in the chapter's storeDir. The second
		// requires that no temp.zip is left there.
		waitFor(5000, () -> new File(zip.storeDir, "p10.png").exists() && new File(zip.storeDir, "p2.png").exists());
		waitFor(5000, () -> !new File(zip.storeDir, "temp.zip").exists());
	}

	@Test
	public void dropboxSignInBrowseAddAndRead() throws Exception {
		// The manga sits under Manga/Blue Sky, so the dialog is walked first into "Manga" and then
		// into "Blue Sky".
		File root = Files.createTempDirectory("dbx").toFile();
		System.setProperty("dropbox.root", root.getPath());
		makeManga(new File(root, "Manga/Blue Sky"));
		ApplicationEx app = (ApplicationEx) org.robolectric.RuntimeEnvironment.getApplication();
		// The source starts logged out, so tapping its tile must start AuthScreenActivity instead
		// of the open dialog.
		assertFalse(app.dropboxParser.isLogIn());

		ActivityController<MainActivity> main = tapTile(app.dropboxParser);
		Intent auth = next(main.get(), AuthScreenActivity.class.getName());
		// The auth screen is built from the captured intent. It must finish with RESULT_OK, after
		// which the parser reports a login and "Local Dropbox" as its catalog text.
		ActivityController<AuthScreenActivity> authScreen = Robolectric.buildActivity(AuthScreenActivity.class, auth).setup();
		waitFor(5000, () -> authScreen.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(authScreen.get()).getResultCode());
		assertTrue(app.dropboxParser.isLogIn());
		assertEquals("Local Dropbox", app.dropboxParser.getPublicCatalog());
		// A pause/resume pass gives MainActivity its return from the auth screen. The test then
		// waits for the open dialog without tapping the tile again.
		main.pause().resume();

		OpenDialog dialog = openDialog(main.get());
		openFolder(dialog, "Manga");
		openFolder(dialog, "Blue Sky");
		MangaItem manga = addFromDialog(main, dialog);
		assertEquals("Blue Sky", manga.Title);
		assertEquals(2, manga.Chapters.size());
		read(main.get(), manga);
	}

	/** A WebDAV server on loopback over a local folder: PROPFIND (depth 1), GET, and "/?userinfo". */
	static HttpServer webDav(File root, String token) throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 asks for the default. The handler
		// decodes the raw path and maps it to a file under root.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
			File f = new File(root, path);
			byte[] body;
			int code = 200;
			// The token is checked first. Any request without the exact "OAuth <token>" header
			// gets a 401 with an empty body, whatever its method.
			if (!("OAuth " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				code = 401;
				body = new byte[0];
			} else if ("userinfo".equals(ex.getRequestURI().getQuery())) {
				body = "uid:7\nlogin:reader\n".getBytes(StandardCharsets.UTF_8);
			} else if (ex.getRequestMethod().equals("PROPFIND")) {
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">");
				File[] kids = f.isDirectory() ? f.listFiles() : new File[0];
				davEntry(xml, path, f);
				for (File k : kids)
					davEntry(xml, (path.endsWith("/") ? path : path + "/") + k.getName(), k);
				body = xml.append("</d:multistatus>").toString().getBytes(StandardCharsets.UTF_8);
				code = 207;
			} else {
				// Every other authorized method is answered like a GET, with the raw bytes of the
				// mapped file.
				body = Files.readAllBytes(f.toPath());
			}
			// A length of -1 tells HttpServer that no body follows. Otherwise the exact byte count
			// sets Content-Length, and the body is written only when it is not empty.
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			if (body.length > 0)
				ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		System.setProperty("yandexdisk.webdav", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	static void davEntry(StringBuilder xml, String path, File f) throws java.io.IOException {
		// URLEncoder uses form encoding, so spaces turn into "+" and slashes into %2F; both are
		// then mapped back. For example, "/Manga/Blue Sky" becomes "%2FManga%2FBlue+Sky" and then
		// "/Manga/Blue%20Sky". A folder gets a trailing slash if it lacks one, plus a collection
		// resourcetype. A file gets an empty resourcetype and its getcontentlength.
		String href = URLEncoder.encode(path, "UTF-8").replace("+", "%20").replace("%2F", "/");
		xml.append("<d:response><d:href>").append(href).append(f.isDirectory() && !path.endsWith("/") ? "/" : "").append("</d:href><d:propstat><d:prop>")
				.append(f.isDirectory() ? "<d:resourcetype><d:collection/></d:resourcetype>" : "<d:resourcetype/><d:getcontentlength>" + f.length() + "</d:getcontentlength>")
				.append("</d:prop></d:propstat></d:response>");
	}

	@Test
	public void yandexDiskSignInBrowseAddAndRead() throws Exception {
		File root = Files.createTempDirectory("dav").toFile();
		makeManga(new File(root, "Manga/Blue Sky"));
		// Two manga are placed side by side, so the test must pick "Red Sea" by name rather than
		// take the only entry.
		makeManga(new File(root, "Manga/Red Sea"));
		HttpServer server = webDav(root, "tok1");
		try {
			ApplicationEx app = (ApplicationEx) org.robolectric.RuntimeEnvironment.getApplication();
			assertFalse(app.yandexDiskParser.isLogIn());
			ActivityController<MainActivity> main = tapTile(app.yandexDiskParser);
			// The tile tap must start an ACTION_VIEW sign-in page whose URL carries client_id=.
			// Pausing main stands in for leaving the app for that page.
			Intent browser = next(main.get(), Intent.ACTION_VIEW);
			assertTrue(browser.getDataString().contains("client_id="));
			main.pause();

			// The OAuth page redirects to mw-yandex://, which opens AuthScreenActivity.
			Intent redirect = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("mw-yandex://token#access_token=tok1&token_type=bearer"));
			// resolveActivity checks that the manifest routes the mw-yandex scheme to
			// AuthScreenActivity.
			assertEquals(AuthScreenActivity.class.getName(),
					app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
			// The fragment carries access_token=tok1, the same token the server requires, so later
			// listings and downloads are authorized.
			ActivityController<AuthScreenActivity> authScreen = Robolectric.buildActivity(AuthScreenActivity.class, redirect).setup();
			waitFor(5000, () -> authScreen.get().isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(authScreen.get()).getResultCode());
			assertEquals("reader", app.yandexDiskParser.getPublicCatalog());
			main.resume();

			OpenDialog dialog = openDialog(main.get());
			openFolder(dialog, "Manga");
			openFolder(dialog, "Red Sea");
			MangaItem manga = addFromDialog(main, dialog);
			assertEquals("Red Sea", manga.Title);
			assertEquals(2, manga.Chapters.size());
			read(main.get(), manga);
		} finally {
			// stop(0) in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void deniedSignInAndLogOut() throws Exception {
		ApplicationEx app = (ApplicationEx) org.robolectric.RuntimeEnvironment.getApplication();
		// Yandex: the user denies access; the redirect holds no token, so no login.
		Intent denied = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("mw-yandex://token#error=access_denied"));
		ActivityController<AuthScreenActivity> authScreen = Robolectric.buildActivity(AuthScreenActivity.class, denied).setup();
		waitFor(5000, () -> authScreen.get().isFinishing());
		// The expected toast is the auth_fail string, a space and the source title. The catalog
		// text is then the click_to_login string.
		assertEquals(app.getString(R.string.auth_fail) + " " + app.yandexDiskParser.title, ShadowToast.getTextOfLatestToast());
		assertFalse(app.yandexDiskParser.isLogIn());
		assertEquals(app.getString(R.string.click_to_login), app.yandexDiskParser.getPublicCatalog());

		// Dropbox: signed in, then logged out by a long press on its tile; the token is forgotten.
		System.setProperty("dropbox.root", Files.createTempDirectory("dbx").toFile().getPath());
		ActivityController<MainActivity> main = tapTile(app.dropboxParser);
		Robolectric.buildActivity(AuthScreenActivity.class, next(main.get(), AuthScreenActivity.class.getName())).setup();
		waitFor(5000, () -> app.dropboxParser.isLogIn());
		// While signed in, the token must be stored under ACCESS_KEY in the "prefs" preferences.
		// The log-out below must remove it.
		assertTrue(app.getSharedPreferences("prefs", 0).contains("ACCESS_KEY"));
		GridView grid = (GridView) main.get().findViewById(android.R.id.list);
		// The listener is called directly with a null view, and position 1 is taken as the Dropbox
		// tile. The positive button of the confirmation dialog performs the log-out.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 0);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(app.dropboxParser.isLogIn());
		assertFalse(app.getSharedPreferences("prefs", 0).contains("ACCESS_KEY"));
		// Logged out, the tile asks for a sign-in again.
		shadowOf(grid).performItemClick(1);
		// The only check here is that next() finds another AuthScreenActivity start from the same
		// main activity.
		next(main.get(), AuthScreenActivity.class.getName());
	}
}
