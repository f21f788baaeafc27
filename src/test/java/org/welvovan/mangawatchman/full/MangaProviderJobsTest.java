/*
 * Checks MangaProvider through the app's ContentResolver, and the character info screen that shows
 * a character from it. character stores a character row with a small PNG cover written under the
 * app directory, and names joins one column of a cursor into a comma-separated string. The tests
 * cover sort order, projection and selection, single-row and list URIs for mangas, chapters and
 * characters, MIME types, an unmatched URI, and that insert, update and delete change nothing.
 */
package org.welvovan.mangawatchman.full;

import org.welvovan.mangawatchman.StartTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.UiJobsHost;
import org.welvovan.mangawatchman.activity.CharInfoActivity;
import org.welvovan.mangawatchman.items.CharacterItem;
import org.welvovan.mangawatchman.items.MangaItem;

/** MangaProvider answers each URI it matches. */
@RunWith(RobolectricTestRunner.class)
public class MangaProviderJobsTest {

	/**
	 * The cover path includes the manga id, so one name under two manga gives two files; each file
	 * is a 6x6 PNG removed when the JVM exits.
	 */
	static CharacterItem character(ApplicationEx app, long mangaId, String name) throws Exception {
		CharacterItem c = new CharacterItem();
		c.name = name;
		c.summary = "<b>" + name + "</b> of the story";
		c.link = "http://wiki.example/" + name;
		c.cover = "http://wiki.example/" + name + ".png";
		c.file = ApplicationEx.AppDir + "Characters/" + name + "-" + mangaId + ".png";
		new File(c.file).getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(c.file)) { Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o); }
		new File(c.file).deleteOnExit();
		app.DBAdapter.insertChars(mangaId, c);
		return c;
	}

	/**
	 * Consumes and closes the cursor; an empty cursor gives "", two rows give "A,B".
	 */
	static String names(Cursor c, String column) {
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) s.append(s.length() > 0 ? "," : "").append(c.getString(c.getColumnIndexOrThrow(column)));
		c.close();
		return s.toString();
	}

	@Test
	public void characterScreenShowsTheCharacterTheProviderGives() throws Exception {
		ApplicationEx app = (ApplicationEx) StartTest.start().getApplication();
		MangaItem manga = UiJobsHost.addManga(app, "Alpha Saga", "http://www.mangareader.net/alpha-saga", 0);
		character(app, manga.id, "Aki");
		CharacterItem kenji = character(app, manga.id, "Kenji");
		final Activity info = Robolectric.buildActivity(CharInfoActivity.class, new Intent(app, CharInfoActivity.class)
				.putExtra("manga_title", manga.Title).putExtra("char_id", kenji.id)).setup().get();
		// The screen fills its fields asynchronously, so the test waits for the name before
		// reading the rest.
		StartTest.waitFor(5000, () -> ((TextView) info.findViewById(R.id.char_info_name)).getText().length() > 0);
		assertEquals("Kenji", ((TextView) info.findViewById(R.id.char_info_name)).getText().toString());
		// The bold markup in the stored summary does not appear in the shown text.
		assertEquals("Kenji of the story", ((TextView) info.findViewById(R.id.char_info_description)).getText().toString());
		assertEquals("http://wiki.example/Kenji", ((TextView) info.findViewById(R.id.char_info_link)).getText().toString());
		// The action bar title joins the manga title and the character name with " - ".
		assertEquals("Alpha Saga - Kenji", info.getActionBar().getTitle());

		// Opened without a character id (a mistake the screen checks for): it closes.
		Activity none = Robolectric.buildActivity(CharInfoActivity.class, new Intent(app, CharInfoActivity.class).putExtra("manga_title", "x")).setup().get();
		assertEquals(true, none.isFinishing());
	}

	@Test
	public void eachMatchedUriAnswersItsRowsAndTheRestIsRefused() throws Exception {
		ApplicationEx app = (ApplicationEx) StartTest.start().getApplication();
		MangaItem alpha = UiJobsHost.addManga(app, "Alpha Saga", "http://www.mangareader.net/alpha-saga", 0, "Chapter 1", "Chapter 2");
		MangaItem beta = UiJobsHost.addManga(app, "Beta Tale", "http://www.mangareader.net/beta-tale", 0, "Chapter 9");
		CharacterItem aki = character(app, alpha.id, "Aki");
		character(app, alpha.id, "Kenji");
		character(app, beta.id, "Rin");
		ContentResolver cr = app.getContentResolver();

		// Without a sort order titles come in insertion order; "title desc" reverses them.
		assertEquals("Alpha Saga,Beta Tale", names(cr.query(MangaProvider.CONTENT_MANGAS_URI, null, null, null, null), "title"));
		assertEquals("Beta Tale,Alpha Saga", names(cr.query(MangaProvider.CONTENT_MANGAS_URI, null, null, null, "title desc"), "title"));
		assertEquals("Beta Tale", names(cr.query(MangaProvider.getMangaUri(beta.id), null, null, null, null), "title"));
		assertEquals("Chapter 1,Chapter 2", names(cr.query(MangaProvider.getChaptersUri(alpha.id), null, null, null, null), "title"));
		// A projection, a selection and its argument pass through to the query.
		assertEquals("Chapter 9", names(cr.query(MangaProvider.getChaptersUri(beta.id), new String[] {"title"}, "title like ?", new String[] {"Chapter%"}, null), "title"));
		assertEquals("Aki", names(cr.query(MangaProvider.getCharacterUri(aki.id), null, null, null, null), "name"));
		assertEquals("Aki,Kenji", names(cr.query(MangaProvider.getCharactersUri(alpha.id), null, null, null, null), "name"));
		// An unknown manga id yields an empty cursor, not an error.
		assertEquals("", names(cr.query(MangaProvider.getMangaUri(beta.id + 100), null, null, null, null), "title"));

		// List URIs answer the dir MIME type and single-row URIs the item type.
		String dir = "vnd.android.cursor.dir/vnd.welvovan.mangawatchman", item = "vnd.android.cursor.item/vnd.welvovan.mangawatchman";
		assertEquals(dir, cr.getType(MangaProvider.CONTENT_MANGAS_URI));
		assertEquals(item, cr.getType(MangaProvider.getMangaUri(1)));
		assertEquals(dir, cr.getType(MangaProvider.getChaptersUri(1)));
		assertEquals(item, cr.getType(MangaProvider.getCharacterUri(1)));
		assertEquals(dir, cr.getType(MangaProvider.getCharactersUri(1)));
		// A path the provider does not match makes getType throw IllegalArgumentException.
		Uri unknown = Uri.parse("content://org.welvovan.provider.mangawatchman.full/mangas/x");
		try {
			cr.getType(unknown);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// Read only: writes are ignored.
		ContentValues v = new ContentValues();
		v.put("title", "Changed");
		assertNull(cr.insert(MangaProvider.CONTENT_MANGAS_URI, v));
		assertEquals(0, cr.update(MangaProvider.getMangaUri(alpha.id), v, null, null));
		assertEquals(0, cr.delete(MangaProvider.getMangaUri(alpha.id), null, null));
		assertEquals("Alpha Saga", names(cr.query(MangaProvider.getMangaUri(alpha.id), null, null, null, null), "title"));
	}
}
