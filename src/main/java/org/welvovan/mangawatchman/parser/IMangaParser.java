/*
 * Contract for a manga source: list its mangas, fill in a manga's chapters, fill in a chapter's
 * pages, and resolve a page link to an image link.
 */
package org.welvovan.mangawatchman.parser;

import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;

public interface IMangaParser {
	public String getLanguage();

	public MangaItems getMangaList();

	public boolean getMangaComplete(BaseMangaItem mItem, ArrayList<BaseChapterItem> currentChapters);

	public boolean getChapterComplete(BaseChapterItem chapter, String mangaLink);

	String getChapterPageImage(String linkToPage);
}
