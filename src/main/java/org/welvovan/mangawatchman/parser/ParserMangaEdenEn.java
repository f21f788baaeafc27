/*
 * Parses the English section of one manga site and is the parent of the Italian section's parser,
 * which uses the protected constructor. Every request gets a fixed browser User-Agent. The manga
 * reader takes the summary from the meta description tag. It builds each chapter from a link line
 * plus the two lines after it, whose tag texts are joined into the title. The chapter reader takes
 * the pagination links, drops the first and last, resolves the rest against the chapter link, and
 * pairs the first with the main image.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserMangaEdenEn extends ParserClass {

	public static final long ID = 9472;
	/**
	 * Used as the tag for the image log line in getChapterCompleteFromString.
	 */
	private static final String TAG = "ParserMangaEdenEn";
	public static final String CATALOG = "assets://mangaedenEn.dump";
	public static final String HOST = "http://www.mangaeden.com/";
	public static final String TITLE = "MangaEden English";
	public static final String DIRECTORY_NAME = "mangaedenEn";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	
	private static final String MangaDescriptionUniq = "<meta name=\"description\"";
	private static final String MangaDescriptionToken1 = "content=\"";
	private static final String MangaDescriptionToken2 = "\"";

	private static final String ChapterLinkUniq = "class=\"chapterLink\"";
	private static final String ChapterLinkToken1 = "<a href=\"";
	private static final String ChapterLinkToken2 = "\"";
		
	private static final String ChapterImageToken1 = "src=\"";
	private static final String ChapterImageToken2 = "\"";
	private static final String ChapterImageUniq = "id=\"mainImg\"";

	public ParserMangaEdenEn(int image_id)
	{
		super(TITLE, CATALOG, DIRECTORY, HOST, "http://cdn.mangaeden.com/mangasimg/", ID,
			image_id);
		
		// hostDump marks the section path for this language. Subclasses replace it after calling
		// the protected constructor.
		hostDump = HOST + "/en-manga/";
	}
	
	/**
	 * This constructor lets a subclass pass its own constants. It still sets the English hostDump,
	 * which the caller then overrides.
	 */
	protected ParserMangaEdenEn(String title, String catalog, String dir, String host, String cover_host,
			long id, int image_id)
	{
		super(title, catalog, dir, host, cover_host, id, image_id);
		
		hostDump = HOST + "/en-manga/";
	}
	
	protected MangaItems GetMangaListFromString(BufferedReader reader)
	{
		return null;
	}

	@Override
	public void setCookieContent(HttpURLConnection httpConnection) {
		// Only the User-Agent header is set; no cookie is added.
		httpConnection.setRequestProperty("User-Agent", 
			"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem m_item, BufferedReader reader,
			ArrayList<String> chapters) {
		long time = System.currentTimeMillis();
		String line;
		int i, j;
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		
		try {
			while((line = reader.readLine()) != null)
			{
				mangaComleteReadLine(m_item, line, reader);
				
				// The description is the content value up to the next quote, or to the end of the
				// line if there is no closing quote. Each matching line replaces the description
				// set before it.
				if ((i=line.indexOf(MangaDescriptionUniq)) >= 0) {
					if ((i=line.indexOf(MangaDescriptionToken1)) < 0)
						continue;
					i += MangaDescriptionToken1.length();
					j = line.indexOf(MangaDescriptionToken2, i);
					if (j < 0)
						j = line.length();
					m_item.setDescription(line.substring(i, j));
				}
							
				// The link comes from this line. Each of the next two lines adds the text between
				// ">" and "</" to the title, and a line without it adds nothing.
				if (line.indexOf(ChapterLinkUniq) >= 0)
				{
					String link = getLineValue(line, ChapterLinkUniq, 
						ChapterLinkToken1, 
						ChapterLinkToken2); 
					// The two lines read here are not tested for the description or chapter
					// markers.
					line = reader.readLine();
					StringBuilder title = new StringBuilder();
					String title_f = getLineValue(line, ">", ">", "</");
					line = reader.readLine();
					String title_s = getLineValue(line, ">", ">", "</");
					if (title_f != null)
						title.append(title_f);
					if (title_s != null)
						title.append(title_s);
					
					if (link != null)
						link = getAbsolutLink(link, host);
					
					// The directory joins the manga directory (trailing slash removed) with part
					// of the link path, taken at depth 2.
					String dir = GlobalLinksUtils.delPathSlash(m_item.Directory) +
							GlobalLinksUtils.getPathDeepBy(link, 2); 
					// The chapter is kept only if at least one of the two title lines gave text.
					if (title.length() > 0)
					{
						String s = title.toString();
						if (m_item.getChapterBy(s, link, dir) != null)
							continue;
						BaseChapterItem ch_item = BaseChapterItem.CreateChapterItem();
						ch_item.setTitle(s);
						ch_item.setLinkDir(link);
						ch_item.setStoreDir(dir);
						
						m_item.Chapters.add(ch_item);
						ch_adds.add(ch_item);
					}
				}
			}
			j = 0;
			for (i=ch_adds.size()-1; i>=0; i--)
			{
				BaseChapterItem ch_item = ch_adds.get(i);
				ch_item.setDate(j + time);
				j++;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem ch_item, StringBuilder str) {
		ArrayList<String> pages = new ArrayList<String>(); 
		
		getPagesList(str, pages,
			" class=\"pagination",
			"href=\"", "\"",
			"</div>", 
			"",
			"");
		
		// The first and last pagination links are dropped when there are more than one. For
		// example, 5 links leave the middle 3, and a single link is kept as it is.
		if (pages.size() > 1)
		{
			pages.remove(0);
			pages.remove(pages.size()-1);
		}
		
		String main_img = getPageImageFromString(str);
		
		platformWrap.log(2, TAG, "main_img: " + main_img);

		// With no image found, no pages are added, yet the method still returns true.
		if (main_img != null) {
			for (String page : pages)
			{
				// Each relative page href is resolved against the chapter's own link.
				ch_item.addPage(main_img, GlobalLinksUtils.getAbsolutTrueUrl(ch_item.linkDir, page));
				
				main_img = "";
			}
		}
		
		return true;
	}

	@Override
	protected String getPageImageFromString(StringBuilder str) {
		// The src is returned as found and is not made absolute, unlike the other parsers.
		return getLineValueSB(str, ChapterImageUniq,
			ChapterImageToken1, ChapterImageToken2, 0);
	}
	
	@Override
	public String getPublicCatalog() {
		return "http://www.mangaeden.com/en-directory/";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}
	
	@Override
	public String getLanguage() {
		return "EN";
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		MangaTestTemplate res = new MangaTestTemplate(){{
			title = "Fairy Tail";
			author = "MASHIMA Hiro";
 
			mangaLink = "http://www.mangaeden.com/en-manga/fairy-tail/";
			genres = true;
			summary = true;
			cover = "http://cdn.mangaeden.com/mangasimg/16/16ce1af742827a7ce506dc585a5893ba97e6d04f40f81785d3ab6e00.png";
			rating = 1;
			status = 1;
			readRightToLeft = true;
			
			minChapters = 330;
		}};

		return res;
	}
}
