/*
 * Runs Program in a separate JVM with the test classpath, a temporary working folder and
 * dropbox.root set to a folder the test builds. It writes the input to the program's stdin and
 * returns everything it printed. The test fills one manga folder with chapter folders, loose files
 * and a .cbz archive. It then checks the printed listing and where the archive was unpacked. It
 * also checks that the sign-in saved in state.json is reused on a second run and replaced on a
 * third run after it is broken.
 */
package org.welvovan.mangawatchman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** the desktop harness run as the README runs it, in a folder of its own, ENTER on its input. */
public class ProgramJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0};

	static void write(File f, byte[] data) throws Exception {
		// Creates the nested folders the path names.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	String run(File cwd, File dropbox, String input) throws Exception {
		File out = new File(cwd, "out.txt");
		// Uses the same java binary and classpath as this JVM. stderr is merged into out.txt, so
		// errors appear in the returned text.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Ddropbox.root=" + dropbox, Program.class.getName())
				.directory(cwd).redirectErrorStream(true).redirectOutput(out).start();
		// Closing stdin after the input gives the program end of input; with "" it reads no line
		// at all.
		try (OutputStream in = p.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		// A hung run is killed and waited for. The output is read before the assertion so the
		// failure message can show it.
		if (!ended) p.destroyForcibly().waitFor();
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue("Program still running: " + text, ended);
		return text;
	}

	@Test
	public void listsTheDropboxMangaAndKeepsTheSignIn() throws Exception {
		File dropbox = tmp.newFolder("dropbox"), cwd = tmp.newFolder("cwd");
		File manga = new File(dropbox, "Apps/Manga Watcher/Test2");
		write(new File(manga, "Chapter 1/01.png"), PNG);
		write(new File(manga, "Chapter 1/02.jpg"), PNG);
		write(new File(manga, "Chapter 1/notes.txt"), PNG);
		write(new File(manga, "Vol 2/Chapter 2/2.png"), PNG); // pages in natural order: 2 before 10
		write(new File(manga, "Vol 2/Chapter 2/10.png"), PNG);
		write(new File(manga, "Extras/poster.png"), PNG); // one image alone is no chapter
		write(new File(manga, "cover.jpg"), PNG);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(manga, "Chapter 3.cbz")))) {
			for (String name : new String[] {"02.png", "01.PNG", "info.txt", "../../escape.png"}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(PNG);
				zip.closeEntry();
			}
		}

		// One ENTER answers the sign-in prompt. The link it shows is the dropbox.root folder as a
		// file URI.
		String first = run(cwd, dropbox, "\n");
		assertTrue(first, first.contains("1. Go to: " + dropbox.toURI()));
		assertTrue(first, first.contains("Link successful."));
		assertTrue(new File(cwd, "state.json").isFile());
		// Everything before the manga's line is sign-in output; the listing runs to the end.
		String listing = first.substring(first.indexOf("Test2 - "));
		// Chapters are sorted by name, and a nested folder's name is joined to its parent's with a
		// space. Each page line is its index followed by its path. The counts in parentheses are 2
		// for each folder and 0 for the archive. notes.txt, the single-image Extras folder,
		// info.txt and the "../.." entry are left out, and "01.PNG" is listed as index 0 followed
		// by "01.png".
		assertEquals("Test2 - /Apps/Manga Watcher/Test2/cover.jpg\n"
				+ "  Chapter 1(2) /Apps/Manga Watcher/Test2/Chapter 1\n"
				+ "    0/Apps/Manga Watcher/Test2/Chapter 1/01.png\n"
				+ "    1/Apps/Manga Watcher/Test2/Chapter 1/02.jpg\n"
				+ "  Chapter 3.cbz(0) /Apps/Manga Watcher/Test2/Chapter 3.cbz\n"
				+ "    001.png\n"
				+ "    102.png\n"
				+ "  Vol 2 Chapter 2(2) /Apps/Manga Watcher/Test2/Vol 2/Chapter 2\n"
				+ "    0/Apps/Manga Watcher/Test2/Vol 2/Chapter 2/2.png\n"
				+ "    1/Apps/Manga Watcher/Test2/Vol 2/Chapter 2/10.png\n", listing);
		// the archive is unpacked into the harness's manga folder (relative to where it runs), not beyond it
		File unpacked = new File(cwd, "d:/garbage/MW7/dropbox/test2/Chapter 3.cbz");
		// The archive's image is unpacked under this folder, the temporary zip is gone afterwards,
		// and the "../../" entry is not written outside it.
		assertTrue(new File(unpacked, "01.png").isFile());
		assertFalse(new File(unpacked, "temp.zip").exists());
		assertFalse(new File(unpacked, "../../escape.png").exists());

		// the saved sign-in is used again; a broken one is reported and replaced by a new sign-in,
		// also when the input ends without an ENTER
		String second = run(cwd, dropbox, "");
		// With empty input, a working saved sign-in asks nothing, so there is no "Go to" line and
		// the output ends with the same listing.
		assertFalse(second, second.contains("Go to"));
		assertTrue(second, second.endsWith(listing));
		// JSON cut off mid-object, so reading state.json fails.
		Files.write(new File(cwd, "state.json").toPath(), "{\"access_key\":".getBytes("UTF-8"));
		String third = run(cwd, dropbox, "");
		// The parse error is printed first, then a new sign-in succeeds even though the input ends
		// without an ENTER.
		assertTrue(third, third.startsWith("State: state.json is not valid JSON"));
		assertTrue(third, third.contains("Link successful."));
	}
}
