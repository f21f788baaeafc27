/*
 * Reads chapter lists and page lists for one manga site, built on ParserClass and its text-token
 * helpers. The manga page is read line by line. Each line goes first to mangaComleteReadLine, and
 * is then checked for the description block and for chapter anchors. New chapters are dated once
 * the reader is exhausted. A chapter page arrives as one StringBuilder, from which the page
 * navigation links and the first page image are taken. The constructor flags the parser as deleted
 * and sets a closing message.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class MyTakoyakiParser extends ParserClass
{
	public static final long ID = 17152L;
	public static final String CATALOG = "assets://mytakoyaki.dump";
	public static final String TITLE = "MyTakoyaki";
	public static final String HOST = "http://www.myTakoyaki.com/";
	public static final String DIRECTORY_NAME = "mytakoyaki";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	private static final String MangaDescriptionLineBefore = "<div class=\"det\">";
	private static final String MangaDescriptionToken1 = "<p>";
	private static final String MangaDescriptionToken2 = "</p>";

	private static final String ChapterLinkUniq = "<a class=\"lst\"";
	private static final String ChapterLinkToken1 = "href=\"";
	private static final String ChapterLinkToken2 = "\"";
	private static final String ChapterTitleToken1 = "\">";
	private static final String ChapterTitleToken2 = "</b>";

	private static final String PagesEndToken = "Next</a>";
	private static final String PagesUniq = "Pages navigation: <br/>";
	private static final String PagesToken1 = "<a href=\"";
	private static final String PagesToken2 = "\"";

	private static final String ImageUniq = "<img id=\"img_mng_enl\"";
	private static final String ImageToken1 = "src=\"";
	private static final String ImageToken2 = "\"";


	public MyTakoyakiParser(int image_id)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://www.myTakoyaki.com/wp-content/manga/cover/tbn/", ID, image_id);
		// deleted and deletedMessage are inherited fields; setting them here gives every instance
		// of this parser the same deleted state and message.
		deleted = true;
		deletedMessage = "myTakoyaki has Closed! Due to financial reasons, myTakoyaki has been closed. Thanks for the great times!";
	}
	@Override
	public String getPublicCatalog()
	{
		return "http://www.mytakoyaki.com/manga-list/all/any/name-az/";
	}
	@Override
	public String getDirectoryName()
	{
		return DIRECTORY_NAME;
	}
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters)
	{
		String line;
		long time = System.currentTimeMillis();
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		try
		{
			while((line = reader.readLine()) != null)
			{
				mangaComleteReadLine(mItem, line, reader);
				if(line.indexOf(MangaDescriptionLineBefore) >= 0)
				{
					// The description starts on the line after the marker and must open with <p>
					// there. Lines are then added until one holds </p>, and both tags are stripped
					// from the joined, trimmed text.
					line = reader.readLine();
					if(line.contains(MangaDescriptionToken1))
					{
						StringBuilder description = new StringBuilder(line);
						while(line != null && !line.contains(MangaDescriptionToken2))
						{
							line = reader.readLine();
							description.append(line + "\n");
						}
						String desc = description.toString().trim();
						desc = desc.replace(MangaDescriptionToken1, "");
						desc = desc.replace(MangaDescriptionToken2, "");
						mItem.setDescription(desc);
					}
				}
				if(line.contains(ChapterLinkUniq))
				{
					String sLink = getLineValue(line, ChapterLinkUniq, ChapterLinkToken1, ChapterLinkToken2);
					// The link comes from the anchor line and the title from the line right after
					// it, so this readLine moves the reader one line on before the title is read.
					line = reader.readLine();
					String sTitle = getLineValueAfterUniq(line, ChapterTitleToken1, ChapterTitleToken1, ChapterTitleToken2);
					String sDir = mItem.Directory + getPageName(sLink);
					// getChapterBy returning null means no stored chapter matches the title, link
					// or directory, so known chapters are not added twice; ch_adds collects only
					// the new ones.
					if(mItem.getChapterBy(sTitle, sLink, sDir) == null)
					{
						BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
						chItem.setTitle(sTitle);
						chItem.setLinkDir(sLink);
						chItem.setStoreDir(sDir);
						mItem.Chapters.add(chItem);
						ch_adds.add(chItem);
					}
				}
			}
			int j=0;
			// Dates go in reverse of page order. With new chapters A, B and C found in that order,
			// C gets time, B gets time+1 and A gets time+2.
			for(int i=ch_adds.size()-1; i>= 0; i--)
			{
				BaseChapterItem chItem = ch_adds.get(i);
				chItem.setDate(time+j);
				j++;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		// The result is true in every case; a read error is only printed.
		return true;
	}
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder content)
	{
		String main_img, page;
		ArrayList<String> pages = new ArrayList<String>();
		getPagesList(content, pages, PagesUniq, PagesToken1, PagesToken2, PagesEndToken, "", "");
		main_img = getPageImageFromString(content);
		if(main_img != null)
		{
			for (String link : pages)
			{
				page = link;
				// Only the first page is paired with the image taken from this content. main_img
				// is then emptied, so every later page gets an empty image string.
				chItem.addPage(main_img, page);
				main_img = "";
			}
		}
		return true;
	}
	@Override
	protected String getPageImageFromString(StringBuilder content)
	{
		return getLineValueSB(content, ImageUniq, ImageToken1, ImageToken2, 0);
	}
	@Override
	public String getLanguage()
	{
		return "EN";
	}
}
