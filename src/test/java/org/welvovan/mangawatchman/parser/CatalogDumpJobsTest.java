/*
 * Checks when ParserMangaReader fetches its catalog dump and when it reuses its cached copy, and
 * how ParserMangaFox turns semicolon-separated dump lines into LightManga entries. The network is
 * a Loopback server that answers only URLs registered with put. The first test runs in order on
 * one dump file, and each step relies on the file the step before it left behind. The last test
 * maps site genre names onto genres, status and the mature flag.
 */
package org.welvovan.mangawatchman.parser;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.mangawatchman.Loopback;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItem;

/** The catalog dump rules the Catalogs job rests on: when a dump is fetched, and how its lines read. */
@RunWith(RobolectricTestRunner.class)
public class CatalogDumpJobsTest {
	/**
	 * The dump address ParserMangaReader is expected to fetch; Loopback answers it only once put
	 * has registered it.
	 */
	static final String URL = "http://catalog-host.example/files/mangareader.dump";

	@Test
	public void dumpIsFetchedWhenForcedMissingOrStaleAndAStaleCopyServesWhenTheHostFails() throws Exception {
		ParserClass parser = new ParserMangaReader(0);
		File dump = new File(ApplicationEx.AppDir, "catalogs/mangareader.dump");
		try (Loopback net = Loopback.start()) {
			// missing, host down: nothing to show
			assertNull(parser.getLightMangaList(false));
			net.put(URL, "/1/a.html;A;1;1;0;x;\n");
			// Now the host answers, so the missing file is fetched and its single line is read.
			assertEquals(1, parser.getLightMangaList(false).size());
			// fresh copy: not fetched again
			net.put(URL, "/1/a.html;A;1;1;0;x;\n/2/b.html;B;1;1;0;y;\n");
			// The file just written is fresh, so the new two-line answer is not fetched.
			assertEquals(1, parser.getLightMangaList(false).size());
			// forced (the list's refresh)
			assertEquals(2, parser.getLightMangaList(true).size());
			// older than a week: fetched again
			net.put(URL, "/3/c.html;C;1;1;0;z;\n");
			// Backdating the file by eight days, past the one-week limit, makes the next unforced
			// read fetch again.
			dump.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
			assertEquals("C", parser.getLightMangaList(false).get(0).title);
			// stale and the host fails: the stale copy is used
			dump.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		}
		// This Loopback registers nothing, so fetching the stale dump fails and the cached copy is
		// read instead.
		try (Loopback down = Loopback.start()) {
			assertEquals("C", parser.getLightMangaList(false).get(0).title);
		}
		// The failed fetch left the cached file exactly as the last good answer.
		assertEquals("/3/c.html;C;1;1;0;z;\n", new String(Files.readAllBytes(dump.toPath()), "UTF-8"));
	}

	@Test
	public void dumpLinesGiveLinksUniqDirectoryStatusRatingAndGenres() throws Exception {
		// In the worked lines, a relative link gets the site's manga base in front and yields the
		// uniq one_piece, while a full link is kept and its last path part, read.php, is the uniq.
		// The non-numeric rating bad reads as 0, and genre indexes 0,3 give Action and Comedy, so
		// 3,5 gives Comedy and Drama.
		ParserClass fox = new ParserMangaFox(0);
		ArrayList<LightManga> list = fox.getLightMangasFromDump(new java.io.BufferedReader(new java.io.StringReader(
				"/one_piece/;One Piece;12;1;0,3;Oda;/c/op.jpg\n"
				+ "http://other.example/x/read.php?id=7;Other;bad;2;3,5;Me;http://img.example/o.jpg\n")));
		LightManga op = list.get(0);
		assertEquals("http://mangafox.me/manga/one_piece/", op.getLink());
		assertEquals("one_piece", op.getUniq());
		assertEquals("/data/one_piece/", op.getDirectory("/data"));
		assertEquals(12, op.getRating());
		assertEquals(1, op.getStatus());
		assertEquals(Arrays.asList(MangaGenre.Action, MangaGenre.Comedy), op.genres);
		LightManga other = list.get(1);
		assertEquals("http://other.example/x/read.php?id=7", other.getLink());
		assertEquals("read.php", other.getUniq());
		assertEquals(0, other.getRating());
		assertEquals("http://img.example/o.jpg", other.getCoverLink(fox.coverHost));
		// every genre once, in order of first appearance: the genre boxes of the list
		assertEquals(Arrays.asList(MangaGenre.Action, MangaGenre.Comedy, MangaGenre.Drama), fox.usingGenres);
	}

	@Test
	public void genreNamesOfTheSitesMapToGenresAndStatus() {
		// Seven names yield three genres. Completed sets Status to 2 rather than adding a genre,
		// and the adult name sets Mature to 1.
		MangaItem m = MangaItem.CreateMangaItem();
		for (String g : new String[] {" Action", "comédie", "Sci-Fi", "боевик", "Completed", "18_плюс", "unknown"})
			ParserClass.addGenreFromString(m, g);
		assertEquals(Arrays.asList(MangaGenre.Action, MangaGenre.Comedy, MangaGenre.SciFi), m.GenreList);
		assertEquals(2, (int) m.Status);
		assertEquals(1, (int) m.Mature);
	}
}
