/*
 * Reads a manga site whose whole chapter list sits inside one select element on a single line. The
 * manga page is skipped up to that line. The option values and labels are then walked with
 * indexOf, and each new chapter is dated as it is found. For a chapter page, the page select gives
 * the page links, joined to the chapter link, and the image is built from a relative src.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class NarutoKunHuParser extends ParserClass
{
	public static final long ID = 1024L * 20L;
	public static final String CATALOG = "assets://naruto-kun-hu.dump";
	public static final String TITLE = "Naruto-Kun.Hu";
	public static final String HOST = "http://naruto-kun.hu/";
	public static final String DIRECTORY_NAME = "naruto-kun-hu";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";

	private static final String ChapterLinkUniq = "<select name=\"chapter\"";
	private static final String ChapterLinkToken1 = "<option value=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = ">";
	private static final String ChapterTitleToken2 = "</option>";

	private static final String ChapterImagesUniq = "<select name=\"page\"";
	private static final String ChapterImagesLinkToken1 = "<option value=\"";
	private static final String ChapterImagesLinkToken2 = "\"";

	private static final String ChapterImageToken1 = "<img src=\"";
	private static final String ChapterImageToken2 = "\"";

	
	public NarutoKunHuParser(int image_id)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, "", ID, image_id);
	}
	@Override
	public String getPublicCatalog()
	{
		return "http://naruto-kun.hu/manga";
	}
	@Override
	public String getLanguage()
	{
		return "HUN";
	}
	@Override
	public String getDirectoryName()
	{
		return DIRECTORY_NAME;
	}
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters)
	{
		String line, title, link, dir;
		int start, end;
		try
		{
			while((line = reader.readLine()) != null)
			{
			    // Only the line holding the chapter select matters; every line before it is read
			    // and discarded.
			    if(line.indexOf(ChapterLinkUniq) >= 0) break;
			}
			// no chapter list on the page
			if(line == null) return true;

			long time = System.currentTimeMillis();
			ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
			int j=0;
			start = line.indexOf(ChapterLinkToken1);
			// Each pass takes the option value as the link, joined to the manga link with a slash.
			// It then takes the text between > and </option> as the title. A missing closing quote
			// or </option> stops the walk.
			while(start > 0)
			{
				start += ChapterLinkToken1.length();
				end = line.indexOf(ChapterLinkToken2, start);
				if(end < 0) break;
				link = GlobalLinksUtils.addPathSlash(mItem.MangaLink) + line.substring(start, end);
				
				start = line.indexOf(ChapterTitleToken1, end);
				start += ChapterTitleToken1.length();
				end = line.indexOf(ChapterTitleToken2, start);
				if(end < 0) break;
				title = line.substring(start, end);
				// The store directory is the manga directory plus the page name of the link, with
				// a trailing slash.
				dir = mItem.Directory + getPageName(link) + "/";
				if(mItem.getChapterBy(title, link, dir) == null)
				{
					BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
					chItem.setTitle(title);
					chItem.setLinkDir(link);
					chItem.setStoreDir(dir);
					// Dates rise in page order: the first new chapter gets time, the next gets
					// time+1, and so on. j counts only the chapters actually added, so skipped
					// duplicates leave no gap.
					chItem.setDate(time + j);
					mItem.Chapters.add(chItem);
					ch_adds.add(chItem);
					j++;
				}
				start = line.indexOf(ChapterLinkToken1, end);
			}
		} catch (IOException e)
		{
			e.printStackTrace();
			// A read error gives false. Reaching the end of the page with no chapter select gives
			// true.
			return false;
		}
		return true;
	}
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder content)
	{
		String main_img, page;
		ArrayList<String> pages = new ArrayList<String>();
		int index = content.indexOf(ChapterImagesUniq);
		// Without a page select, pages stays empty and no page is added, yet true is still
		// returned when an image is found.
		if(index >= 0)
		{
			getPagesList(content, pages, ChapterImagesUniq, ChapterImagesLinkToken1, ChapterImagesLinkToken2, "</select>", GlobalLinksUtils.addPathSlash(chItem.linkDir), "");
		}
		main_img = getPageImageFromString(content);
		if(main_img != null)
		{
			for (String link : pages)
			{
				page = link;
				chItem.addPage(main_img, page);
				main_img = "";
			}
			return true;
		}
		return false;
	}
	@Override
	protected String getPageImageFromString(StringBuilder content)
	{
		// Only an img whose src starts with mangas is taken. The value found is placed after the
		// fixed prefix, so a value of mangas/a.jpg becomes the prefix followed by mangas/a.jpg.
		final String uniq_token = "<img src=\"mangas";
		final String prefix = "http://naruto-kun.hu/manga/";
		String link = getLineValueSB(content, uniq_token, ChapterImageToken1, ChapterImageToken2, 0);
		if (link != null)
			return prefix + link;
		return null;
	}

	@Override
	public MangaTestTemplate getTestTemplate()
	{
		// Expected data for a sample title, set in the initializer block of an anonymous
		// MangaTestTemplate subclass.
		return new MangaTestTemplate() {{
			title = "Fairy Tail";
			mangaLink = "http://naruto-kun.hu/manga/Fairy_Tail";
			minChapters = 332;
		}};
	}

}
