/*
 * Checks the characters screen of a manga. Rows are seeded into a separate SQL database reached
 * through IntentAndDbSteps.db(), matched to the manga, loaded into the fragment's list and kept
 * locally. A tapped row then opens in CharInfoActivity, whose cover image is served by a Loopback.
 * Every seeded row carries MARK in its link, so the cleanup after each test deletes only those
 * rows; the test also calls that cleanup in the middle to prove the second load comes from local
 * storage.
 */
package org.welvovan.mangawatchman.activity;

import org.welvovan.mangawatchman.StartTest;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.mangawatchman.IntentAndDbSteps;
import org.welvovan.mangawatchman.Loopback;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.fragments.CharactersFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.MangaItem;

@RunWith(RobolectricTestRunner.class)
public class CharactersJobsTest {
	/**
	 * Put into each seeded link, so the LIKE pattern in cleanDb matches only rows this test made.
	 */
	static final String MARK = "characters-job";

	@After
	public void cleanDb() throws Exception {
		try (Connection c = IntentAndDbSteps.db(); Statement st = c.createStatement()) {
			// Runs after every test, and once inside the test to empty the source database before
			// the second opening.
			st.executeUpdate("DELETE FROM characters WHERE link LIKE '%" + MARK + "%'");
		}
	}

	/**
	 * A manga of parser 512 whose link is built from the title with spaces turned into hyphens:
	 * "Chars Alpha" gives ".../Chars-Alpha". It is stored in both the database and globalData so
	 * the host activity can find it by id.
	 */
	static MangaItem storedManga(ApplicationEx app, String title) {
		MangaItem m = MangaItem.CreateMangaItem();
		m.parserId = 512;
		m.Title = title;
		m.MangaLink = "http://www.mangareader.net/" + title.replace(' ', '-');
		m.Directory = ApplicationEx.AppDir + "mangareader/" + m.Uniq + "/";
		app.DBAdapter.insertManga(m);
		app.globalData.addManga(m);
		return m;
	}

	static CharactersFragment openChars(ApplicationEx app, MangaItem m) {
		MangaHostActivity host = Robolectric.buildActivity(MangaHostActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("mw-full://show_manga?manga_id=" + m.id + "&title=x"))).setup().get();
		// Null if the host did not add a fragment under the "fragm_chars" tag.
		return (CharactersFragment) host.getSupportFragmentManager().findFragmentByTag("fragm_chars");
	}

	@Test
	public void charactersComeFromTheFullTextDatabaseAndOpenThroughTheProvider() throws Exception {
		try (Connection c = IntentAndDbSteps.db(); Statement st = c.createStatement()) {
			// Only Zed and Amy list "[chars alpha]" in manga_list, and Bob lists only "[chars
			// beta]"; the test expects exactly the first two. Zed alone has a cover URL, and his
			// summary contains HTML.
			st.executeUpdate("INSERT INTO characters (name, summary, cover, link, manga_list) VALUES "
					+ "('Zed', '<b>Bold</b> hero', 'http://img.example/zed.png', 'http://wiki.example/" + MARK + "/zed', '[chars alpha],[other]'),"
					+ "('Amy', 'Friend', '', 'http://wiki.example/" + MARK + "/amy', '[chars alpha]'),"
					+ "('Bob', 'Elsewhere', '', 'http://wiki.example/" + MARK + "/bob', '[chars beta]')");
		}
		// A 4x3 PNG encoded in memory, served as Zed's cover so its width can be recognised later.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The Loopback is closed by try-with-resources when the test ends, even on failure.
		try (Loopback net = Loopback.start()) {
			net.put("http://img.example/zed.png", png.toByteArray(), "image/png");
			ApplicationEx app = (ApplicationEx) StartTest.start().getApplication();
			MangaItem alpha = storedManga(app, "Chars Alpha");
			CharactersFragment chars = openChars(app, alpha);
			final ListView list = (ListView) chars.getView().findViewById(R.id.chars_list);
			// Loading is asynchronous, so the test polls (10000 is the wait limit passed to
			// waitFor) until both rows are in the adapter.
			StartTest.waitFor(10000, () -> list.getAdapter().getCount() == 2);
			assertEquals("Loaded 2 characters!", ShadowToast.getTextOfLatestToast());
			// Rows come back sorted by name, Amy before Zed, although Zed was inserted first.
			assertEquals("Amy", chars.characters.get(0).name);
			assertEquals("Zed", chars.characters.get(1).name);

			// kept in the local database: the next opening doesn't ask the full-text database
			cleanDb();
			chars = openChars(app, alpha);
			final ListView again = (ListView) chars.getView().findViewById(R.id.chars_list);
			StartTest.waitFor(10000, () -> again.getAdapter().getCount() == 2);

			// a tap opens the character through the content provider
			again.performItemClick(null, 1, 1);
			Intent open = IntentAndDbSteps.nextStarted(chars.getActivity(), CharInfoActivity.class);
			assertEquals("Chars Alpha", open.getStringExtra("manga_title"));
			final CharInfoActivity info = Robolectric.buildActivity(CharInfoActivity.class, open).setup().get();
			final TextView name = (TextView) info.findViewById(R.id.char_info_name);
			StartTest.waitFor(10000, () -> "Zed".equals(name.getText().toString()));
			// The HTML tags of the summary are stripped, so the summary reads "Bold hero".
			assertEquals("Bold hero", ((TextView) info.findViewById(R.id.char_info_description)).getText().toString());
			assertEquals("http://wiki.example/" + MARK + "/zed", ((TextView) info.findViewById(R.id.char_info_link)).getText().toString());
			// The action bar title joins the manga title and the character name with " - ".
			assertEquals("Chars Alpha - Zed", info.getActionBar().getTitle());
			final ImageView image = (ImageView) info.findViewById(R.id.char_info_image);
			// the layout's placeholder gives way to the 4x3 cover
			StartTest.waitFor(10000, () -> image.getDrawable().getIntrinsicWidth() == 4);
			// The Loopback records each request as "METHOD url", which proves the cover was
			// fetched over HTTP.
			assertTrue(net.requests.contains("GET http://img.example/zed.png"));

			// no character id: the screen closes
			assertTrue(Robolectric.buildActivity(CharInfoActivity.class, new Intent(app, CharInfoActivity.class)).setup().get().isFinishing());
		}
	}
}
