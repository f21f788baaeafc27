/*
 * Reads a manga site whose manga pages may sit behind an age notice. The manga page is read line
 * by line. A mature notice restarts the whole read on the linked page, and the first <h1> leads to
 * the summary a few lines later. The chapter list marker leads to one line holding every chapter
 * anchor. New chapters are dated after the read. Chapter pages give page links derived from the
 * chapter link and the image inside the content div.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserAnimeA extends ParserClass {

	public static final long ID = 8448L;
	public static final String CATALOG = "assets://animeA.dump";
	public static final String TITLE = "animeA";
	public static final String HOST = "http://manga.animea.net/";
	public static final String DIRECTORY_NAME = "animeA";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";

	private static final String MangaMatureUniq = "If you are above the age of 18";
	private static final String MangaMatureToken1 = "<a href=\"";
	private static final String MangaMatureToken2 = "\"";

	private static final String ChapterLinkUniq = "class=\"chapters_list\"";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\"";

	private static final String ChapterImagesLineBefore = "name=\"page\"";
	private static final String ChapterImagesLinkToken1 = "<option value=\"";
	private static final String ChapterImagesLinkToken2 = "\"";

	private static final String ChapterImageUniq = "<div id=\"content\">";
	private static final String ChapterImageToken1 = "<img src=\"";
	private static final String ChapterImageToken2 = "\"";

	private static final String TAG = "MangaAnimeA";

	public ParserAnimeA(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, image_id);
		this.useRatingSort = false;
		this.mangaUriPostfix = "?skip=1";
	}

	@Override
	public String getPublicCatalog() {
		return "http://manga.animea.net/browse.html";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		String line, value, title, link, dir;
		int start, end;
		long time = System.currentTimeMillis();
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		// The constructor sets mangaUriPostfix to ?skip=1. Removing that text here keeps it out of
		// the stored uniq key and directory.
		mItem.setUniq(mItem.Uniq.replace("?skip=1", ""));
		mItem.setDirectory(mItem.Directory.replace("?skip=1", ""));		
		boolean alreadySummery = false;
		try {
			while ((line = reader.readLine()) != null) {
				mangaComleteReadLine(mItem, line, reader);
				value = getLineValue(line, MangaMatureUniq, MangaMatureToken1, MangaMatureToken2);
				// When the age notice is found, its link becomes the absolute manga link and
				// mature is set to 1. The whole read then restarts through getMangaComplete, whose
				// result is returned, and the rest of this page is not read.
				if (value != null) {
					link = getAbsolutLink(value, mItem.MangaLink);
					mItem.setMangaLink(link);
					mItem.setMature(1);
					return getMangaComplete(mItem, null);
				}
				
				// alreadySummery lets only the first <h1> count. The summary is taken from the
				// fourth line after it, and the three lines in between are skipped.
				if(!alreadySummery && line.contains("<h1>"))
				{
					alreadySummery = true;
					reader.readLine();
					reader.readLine();
					reader.readLine();
					line = reader.readLine();
					if(line.contains("No summary found"))
					{
						mItem.Description = "No summary found";
						continue;	
					}
					
					// Tags are stripped with a regex. If the paragraph does not close on this
					// line, further lines are stripped and joined until a line with </p> is
					// reached.
					String note = line.replaceAll("<[^>]*>", "");
					if(!line.contains("</p>"))
					{
						while((line = reader.readLine()) != null && !line.contains("</p>"))
						{
							note += line.replaceAll("<[^>]*>", "");
						}
					}
					mItem.setDescription(note);
					
					continue;
				}

				// The anchors are all on the second line after the marker. Each pass takes the
				// href as the link, made absolute against the host, and then the text between ">
				// and </a> as the title. A missing token stops the walk.
				if (line.indexOf(ChapterLinkUniq) >= 0) {
					reader.readLine();
					line = reader.readLine();
					start = line.indexOf(ChapterLinkToken1);
					while (start > 0) {
						start += ChapterLinkToken1.length();
						end = line.indexOf(ChapterLinkToken2, start);
						if (end < start)
							break;
						link = getAbsolutLink(line.substring(start, end),
								this.host);

						start = line.indexOf("\">", end);
						if (start < 0)
							break;
						start += "\">".length();
						end = line.indexOf("</a>", start);
						if (end < start)
							break;

						title = line.substring(start, end);
						dir = mItem.Directory + getPageName(link);
						if (!link.contains("scanlator")) {
							if (mItem.getChapterBy(title, link, dir) == null) {
								BaseChapterItem chItem = BaseChapterItem
										.CreateChapterItem();
								chItem.setTitle(title);
								chItem.setLinkDir(link);
								chItem.setStoreDir(dir);
								mItem.Chapters.add(chItem);
								ch_adds.add(chItem);
							}
						}

						start = line.indexOf(ChapterLinkToken1, end);
					}

				}

			}
			int j = 0;
			// Dates go in reverse of page order. With new chapters A, B and C found in that order,
			// A ends with time+2 and C with time.
			for (int i = ch_adds.size() - 1; i >= 0; i--) {
				BaseChapterItem ch_item = ch_adds.get(i);
				ch_item.setDate(time + j);
				j++;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder content) {
		platformWrap.log(2, TAG, "Start GetChapterCompleteFromString");
		String main_img;
		ArrayList<String> pages = new ArrayList<String>();
		// For a linkDir ending in x.html, mainDir ends in x. It is then passed with -page-
		// appended, and .html, as the last two getPagesList arguments.
		String mainDir = chItem.linkDir.replace(".html", "");
		getPagesList(content, pages, ChapterImagesLineBefore, ChapterImagesLinkToken1, ChapterImagesLinkToken2, "</select>", mainDir + "-page-", ".html");
		main_img = getPageImageFromString(content);
		platformWrap.log(2, TAG, "main_img: " + main_img);
		if (main_img != null) {
			// Only the first page gets the image found in this content; later pages get an empty
			// image string.
			for (String link : pages) {
				chItem.addPage(main_img, link);
				main_img = "";
			}
			return true;
		}
		// Returns false when no image is found, unlike the return for a found image.
		return false;
	}

	@Override
	protected String getPageImageFromString(StringBuilder content) {
		// Searches from offset 0 using the content div marker and the img src tokens.
		return getLineValueSB(content, ChapterImageUniq, ChapterImageToken1,
				ChapterImageToken2, 0);
	}

	@Override
	public String getLanguage() {
		return "EN";
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		// Expected values for a sample title, set in the initializer block of an anonymous
		// MangaTestTemplate subclass.
		return new MangaTestTemplate() {{
			title = "Bakuman";
			author = "OHBA Tsugumi";
			mangaLink = "http://manga.animea.net/bakuman.html";
			genres = true;
			summary = true;
			cover = "http://cdn.animea.net/gfx/manga/series/thumbs200x275/585.jpg?a";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			minChapters = 175;
		}};
	}
}
