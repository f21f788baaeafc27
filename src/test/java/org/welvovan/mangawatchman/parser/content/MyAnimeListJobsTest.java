/*
 * Checks the search of ParserContentMyAnimeList against canned Loopback pages. A detail page gives
 * one MangaItem with title, status, genres and synopsis. A page saying no results gives an empty
 * list, and a query with no registered page gives null.
 */
package org.welvovan.mangawatchman.parser.content;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.mangawatchman.Loopback;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;
import org.welvovan.mangawatchman.items.MangaItem;

/** The MyAnimeList answers the edit dialog's "search info" reads: one detail page, a list, none. */
@RunWith(RobolectricTestRunner.class)
public class MyAnimeListJobsTest {
	/**
	 * Common head put before each canned page.
	 */
	static final String HEAD = "<html>\n<head>\n<meta>\n<meta>\n";

	@Test
	public void singleAnswerListAndEmptyList() throws Exception {
		try (Loopback net = Loopback.start()) {
			// The synopsis runs across a line break and a br tag, and the expected ending long
			// story. shows the tag read as a space.
			net.put("http://myanimelist.net/manga.php?q=Solo", HEAD + "<title>Solo - MyAnimeList.net</title>\n"
					+ "<h1><div style=\"x\"></div>Solo</h1>\n<span>Type:</span> One Shot\n<span>Status:</span> Finished\n"
					+ "<span>Genres:</span>\n<a href=\"/g/22\">Romance</a>, <a href=\"/g/9\">Mecha</a>\n"
					+ "<h2>Synopsis</h2>One\nlong<br />story.</td>\n<span>Status:</span> Publishing\n");
			net.put("http://myanimelist.net/manga.php?q=None", HEAD + "<title>Manga - MyAnimeList.net</title>\n<p>No results</p>\n");
			ParserContentMyAnimeList mal = new ParserContentMyAnimeList();
			ArrayList<MangaItem> solo = mal.GetSearchMangas("Solo");
			assertEquals(1, solo.size());
			MangaItem m = solo.get(0);
			assertEquals("Solo", m.Title);
			assertEquals(3, (int) m.Status);
			assertTrue(m.GenreList.contains(MangaGenre.Romance) && m.GenreList.contains(MangaGenre.Mecha));
			assertTrue(m.Description.endsWith("long story."));
			assertEquals(0, mal.GetSearchMangas("None").size());
			// No page is registered for this query, so the failed fetch yields null, unlike the
			// empty list of a no-results page.
			assertNull(mal.GetSearchMangas("Nothing"));
		}
	}
}
