/*
 * Registers a Google Drive entry with the fixed id 32800 and empty catalog, directory, host and
 * language. It parses no text and returns null for the test template.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class GoogleDriveParser extends ParserClass {

	public final static long ID = 32800L;

	public GoogleDriveParser(int image_id) {
		super("Google Drive", "", "", "", "", ID, image_id);
	}

	@Override
	public String getLanguage() {
		return "";
	}

	@Override
	public String getDirectoryName() {
		return "";
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader file, ArrayList<String> currentChapters) {
		return null;
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		return null;
	}

}
