package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class MangaStreamParser extends ParserClass {

	public final static long ID = 24576L;
	public final static String TITLE = "MangaStream";
	public final static String DIRECTORY_NAME = "mangastreamto";
	public final static String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";

	public MangaStreamParser(int image_id) {
		// HOST and CATALOG are compile-time constants, so they are already set here even though
		// they are declared further down.
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, image_id);
	}

	@Override
	public String getLanguage() {
		return "EN";
	}

	public final static String HOST = "http://www.mangastream.to/";
	public static final String CATALOG = "assets://mangastreamto.dump";

	@Override
	public String getPublicCatalog() {
		return "http://www.mangastream.to/series.html";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	static final String ChaptersUniq = "id=\"id_chapter\"";
	static final String ChapterLinkToken1 = "value=\"";
	static final String ChapterLinkToken2 = "\"";
	static final String ChapterTitleToken1 = ">";
	static final String ChapterTitleToken2 = "</option>";

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader file, ArrayList<String> currentChapters) {
		BaseChapterItem chItem;
		long time = System.currentTimeMillis();
		try {
			String curLine;
			while ((curLine = file.readLine()) != null) {
				if (curLine.contains(ChaptersUniq)) {
					// The marker line holds no option, so reading starts from the next line.
					curLine = file.readLine();
					// each following line is one <option> of the chapter select
					while (true) {
						String chapterLink = getLineValue(curLine, ChapterLinkToken1, ChapterLinkToken1, ChapterLinkToken2);
						String chapterTitle = getLineValue(curLine, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2);
						// A line that lacks either the value or the title ends the chapter list.
						if (chapterLink == null) break;
						if (chapterTitle == null) break;
						String linkChapter = mItem.MangaLink.replace(".html", "-chapter-") + chapterLink + ".html";

						chItem = BaseChapterItem.CreateChapterItem();
						chItem.setLinkDir(linkChapter);
						chItem.setTitle(chapterTitle);

						// The store folder is named after the option value, not the title.
						chItem.setStoreDir(mItem.Directory + GlobalFilesUtils.createValidFileName(chapterLink) + "/");

						// time++ gives every chapter a distinct, increasing date in page order.
						chItem.date = time++;
						mItem.Chapters.add(chItem);
						curLine = file.readLine();

						// A page ending inside the select gives a null line here, which also
						// ends the chapter list.
						if (curLine == null || curLine.contains("</select>")) break;
					}
				} // chapter
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns true even when no chapter was found or reading failed.
		return true;
	};

	static final String PagesUniq = "id=\"id_page\"";
	static final String PagesToken1 = "value=\"";
	static final String PagesToken2 = "\"";

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
		ArrayList<String> pages = new ArrayList<String>();
		// For example, "...fairy-tail-chapter-330.html" becomes "...fairy-tail-chapter-330-page-".
		String baseLink = chItem.linkDir.replace(".html", "-page-");
		getPagesList(str, pages, PagesUniq, PagesToken1, PagesToken2, "</select>", baseLink, ".html");
		String mainImage = getPageImageFromString(str);
		// Only the downloaded page's image is known, so it goes to the first page and every later
		// page gets an empty image link.
		for (String page : pages) {
			chItem.addPage(mainImage, page);
			mainImage = "";
		}

		// A chapter with no page options counts as a failure.
		return pages.size() > 0;
	}

	static final String ImageUniq = "<img src=\"http://img";
	static final String ImageToken1 = "src=\"";
	static final String ImageToken2 = "\"";

	@Override
	protected String getPageImageFromString(StringBuilder str) {
		return getLineValueSB(str, ImageUniq, ImageToken1, ImageToken2, 0);
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		return new MangaTestTemplate() {
			{
				title = "Fairy Tail";
				mangaLink = "http://www.mangastream.to/fairy-tail.html";
				minChapters = 330;
			}
		};
	}

	public final static String TAG = "MangaStreamParser";
}
