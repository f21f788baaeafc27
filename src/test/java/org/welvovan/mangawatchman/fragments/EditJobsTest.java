/*
 * Drives the manga edit screen end to end under Robolectric, with a Loopback server answering only
 * the addresses registered with put. A manga with one downloaded chapter is stored and opened in
 * MangaHostActivity, and the edit fragment is opened on it. A search is made first with nothing
 * registered, then with canned search and detail pages, and the picked result fills author,
 * description, genres and cover. After the title, reading direction, status, storage folder and
 * cover are changed and saved, the test checks memory, disk and database, then checks that
 * recreating the activity with the dialog open drops the edit fragment.
 */
package org.welvovan.mangawatchman.fragments;

import org.welvovan.mangawatchman.AppSteps;
import org.welvovan.mangawatchman.StartTest;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.mangawatchman.IntentAndDbSteps;
import org.welvovan.mangawatchman.Loopback;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.MangaHostActivity;
import org.welvovan.mangawatchman.activity.OpenFileActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;

@RunWith(RobolectricTestRunner.class)
public class EditJobsTest {
	/**
	 * Opening lines shared by the canned search and detail pages.
	 */
	static final String HEAD = "<html>\n<head>\n<meta>\n<meta>\n";
	static final String MAL = "http://myanimelist.net/";

	/**
	 * Builds a detail page from the given title, status, genre links, author and cover address;
	 * the saved description must start with the first synopsis line.
	 */
	static String detail(String title, String author, String status, String genres, String img) {
		return HEAD + "<title>" + title + " - MyAnimeList.net</title>\n"
				+ "<h1><div style=\"float:right\"></div>" + title + "</h1>\n"
				+ "<span>Type:</span> Manga\n<span>Status:</span> " + status + "\n<span>Genres:</span>\n" + genres + "\n"
				+ "<span>Authors:</span>\n<a href=\"/people/1\">" + author + "</a> (Story)\n"
				+ "<td><div id=\"favOutput\"><img src=\"" + img + "\" alt=\"\"></div>\n"
				+ "<h2>Synopsis</h2>A hero's tale.<br />Part two.</td>\n</html>\n";
	}

	/**
	 * A PNG of w by 2 pixels; each width gives different bytes, so the stored cover can be matched
	 * to the image it came from.
	 */
	static byte[] png(int w) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void editChangesFieldsMovesFolderSetsCoverAndFillsFromMyAnimeList() throws Exception {
		try (Loopback net = Loopback.start()) {
			ApplicationEx app = (ApplicationEx) StartTest.start().getApplication();
			// A second storage root next to AppDir, made canonical so ".." is resolved;
			// registering it lets the directory spinner move the manga there, as newDir checks.
			File ext2 = new File(ApplicationEx.AppDir, "../Ext2").getCanonicalFile();
			app.prefStore.setMangaStoreDirectories("[" + ext2 + "]");
			MangaItem m = MangaItem.CreateMangaItem();
			m.parserId = 512;
			m.Title = "Alpha Beta";
			m.MangaLink = "http://www.mangareader.net/100/alpha.html";
			m.Uniq = "alpha.html";
			m.Directory = ApplicationEx.AppDir + "mangareader/alpha.html/";
			BaseChapterItem ch = BaseChapterItem.CreateChapterItem();
			ch.setTitle("Alpha 1");
			ch.setLinkDir("http://www.mangareader.net/alpha/1");
			ch.setStoreDir(m.Directory + "1/");
			m.Chapters.add(ch);
			new File(ch.storeDir).mkdirs();
			// One page file, so the move of the chapter folder can be seen from where the file
			// ends up.
			Files.write(new File(ch.storeDir, "01.png").toPath(), png(1));
			app.DBAdapter.insertManga(m);
			// Stored in the database and added to globalData, where the check after saving looks
			// the manga up by id.
			app.globalData.addManga(m);

			// Opens the manga through the show_manga deep link with its id.
			MangaHostActivity host = Robolectric.buildActivity(MangaHostActivity.class, new Intent(Intent.ACTION_VIEW,
					Uri.parse("mw-full://show_manga?manga_id=" + m.id + "&title=Alpha"))).setup().get();
			final View info = host.getSupportFragmentManager().findFragmentByTag("fragm_info").getView();
			// Waits up to 10000 ms for the info fragment to show its edit button before clicking
			// it.
			StartTest.waitFor(10000, () -> info.findViewById(R.id.info_edit).getVisibility() == View.VISIBLE);
			info.findViewById(R.id.info_edit).performClick();
			idle();
			EditFragment edit = (EditFragment) host.getSupportFragmentManager().findFragmentByTag("EditFragment");
			View v = edit.getView();

			// MyAnimeList doesn't answer: a message, nothing changes
			v.findViewById(R.id.button_search).performClick();
			// Nothing is registered on the server yet, so the search fails and a toast says so.
			StartTest.waitFor(10000, () -> "Can't load Manga description!".equals(ShadowToast.getTextOfLatestToast()));
			// now it answers with a list of two, to the title URL-encoded
			net.put(MAL + "manga.php?q=Alpha+Beta", HEAD + "<title>Manga - MyAnimeList.net</title>\n<table>\n"
					+ "<td class=\"hoverinfo\">\n<div>\n<div>\n<div>\n<a href=\"" + MAL + "manga/1/Alpha\"><strong>Alpha</strong></a>\n"
					+ "<td class=\"hoverinfo\">\n<div>\n<div>\n<div>\n<a href=\"" + MAL + "manga/2/Alpha_Two\"><strong>Alpha Two</strong></a>\n</table>\n");
			net.put(MAL + "manga/1/Alpha", detail("Alpha", "Ann Author", "Finished", "<a href=\"/g/1\">Action</a>, <a href=\"/g/4\">Comedy</a>", "http://cdn.myanimelist.net/1.png"));
			net.put(MAL + "manga/2/Alpha_Two", detail("Alpha Two", "Bo", "Publishing", "<a href=\"/g/8\">Drama</a>", "http://cdn.myanimelist.net/2.png"));
			net.put("http://cdn.myanimelist.net/1.png", png(5), "image/png");
			v.findViewById(R.id.button_search).performClick();
			// Two results make a pick dialog; each entry shows "title [author]" taken from its
			// detail page.
			StartTest.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			android.app.AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Alpha [Ann Author]", pick.getListView().getAdapter().getItem(0).toString());
			assertEquals("Alpha Two [Bo]", pick.getListView().getAdapter().getItem(1).toString());
			// Picking the first result leads to a fetch of its cover address, which is registered
			// with png(5), and the image is written to the manga's image file.
			shadowOf(pick).clickOnItem(0);
			StartTest.waitFor(10000, () -> net.requests.contains("GET http://cdn.myanimelist.net/1.png") && new File(m.getImageFile()).length() > 0);
			assertEquals("Ann Author", ((EditText) v.findViewById(R.id.edit_author)).getText().toString());

			// title, status, direction, folder and a cover picked from a file
			((EditText) v.findViewById(R.id.edit_title)).setText("Alpha Edited");
			((Spinner) v.findViewById(R.id.spinner_read_dir)).setSelection(1);
			((Spinner) v.findViewById(R.id.spinner_status)).setSelection(4);
			((Spinner) v.findViewById(R.id.spinner_directory)).setSelection(1);
			// Lets the spinner selection callbacks run before the cover is picked.
			idle();
			// This file is picked as the cover; the result returned below names it by folder and
			// file name.
			File pic = new File(ApplicationEx.AppDir, "pic.png");
			Files.write(pic.toPath(), png(7));
			v.findViewById(R.id.image_cover).performClick();
			Intent open = shadowOf(host).getNextStartedActivity();
			assertEquals(OpenFileActivity.class.getName(), open.getComponent().getClassName());
			assertFalse(open.getBooleanExtra("open_archive", true));
			// Acts as the file picker returning its result with store_dir and open_file.
			shadowOf(host).receiveResult(open, Activity.RESULT_OK,
					new Intent().putExtra("store_dir", ApplicationEx.AppDir).putExtra("open_file", "pic.png"));
			// Saving closes the edit fragment, and the wait ends once it is gone.
			v.findViewById(R.id.button_add).performClick();
			StartTest.waitFor(10000, () -> host.getSupportFragmentManager().findFragmentByTag("EditFragment") == null);

			// The manga's relative folder keeps its name under the new root.
			String newDir = ext2 + "/mangareader/alpha.html/";
			MangaItem stored = app.globalData.getMangaById(m.id);
			assertEquals("Alpha Edited", stored.Title);
			assertEquals("Ann Author", stored.Author);
			assertTrue(stored.Description.startsWith("A hero's tale."));
			assertEquals(4, (int) stored.Status);
			// Entry 1 of the read direction spinner is stored as right to left.
			assertTrue(stored.ReadIsRightToLeft);
			assertTrue(stored.GenreList.contains(MangaGenre.Action) && stored.GenreList.contains(MangaGenre.Comedy));
			assertEquals(newDir, stored.Directory);
			// The chapter folder was moved: its page is found under newDir and no longer at the
			// old path.
			assertTrue(new File(newDir + "1/01.png").exists());
			assertFalse(new File(ch.storeDir + "01.png").exists());
			// The cover picked from the file, png(7), replaced the one fetched from the site and
			// is stored as logo.jpg with its bytes unchanged.
			assertArrayEquals(png(7), Files.readAllBytes(new File(newDir + "logo.jpg").toPath()));
			MangaItem fromDb = new MangaItem();
			fromDb.id = m.id;
			// Reloading the chapters from the database shows that their stored folders were
			// rewritten as well.
			MangaItemHelper.loadChaptersDB(fromDb, app.DBAdapter, false);
			assertEquals(newDir + "1/", fromDb.Chapters.get(0).storeDir);

			// a rotation with the edit dialog open closes it: the manga it edits is not kept
			info.findViewById(R.id.info_edit).performClick();
			idle();
			// Reopens the edit dialog, then rebuilds the activity from its saved state; no
			// EditFragment may survive.
			assertNull(AppSteps.recreated(host).getSupportFragmentManager().findFragmentByTag("EditFragment"));
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
