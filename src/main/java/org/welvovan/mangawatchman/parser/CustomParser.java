/*
 * Template-driven scraper: a JSON template with four sections (manga list, manga page, chapter
 * page, image page) is turned into small text-search extractors that pull values out of downloaded
 * HTML by locating marker strings and cutting the text between two tokens. The constructor builds
 * every extractor once, and the parse methods only read them. getCatalogUrls yields the list
 * pages, getMangaListComplete walks each list page to create manga items, getMangaComplete fills
 * in details and new chapters, getChapterCompleteFromString collects page links, and
 * getPageImageFromString extracts the image address. beforeMangaListComplete must run before a
 * list scan so the auto-increment rating counter restarts.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Behaviour comes entirely from the template passed in; the fields below are set in the
 * constructor and are not changed by the parse methods, except currentAutoIncRating.
 */
public class CustomParser extends ParserClass {
	
    GetString pagenationGetNextPage;
    String pagenationStartUrl;
    /**
     * True appends newly found chapters to the dating list in page order; false prepends them, so
     * the timestamps given in getChaptersFromPage run in the opposite direction.
     */
    private boolean chaptersOrder = true;
    int iterateStep = 1;
    /**
     * Amount added to the running rating for each listed manga; zero leaves ratings untouched.
     */
    int ratingAutoInc = 0;
    int ratingAutoIncStart = 0;
	/**
	 * False when any of the four template sections is missing; in that case no extractor is built
	 * and parsing must not be attempted.
	 */
	public boolean configuarationOk = false;
	public final String iconUri; 

    private String lang;
    private String directoryName;
	private boolean isMature;
    
	/**
	 * Raw template sections kept after construction; the extractors are built from them.
	 */
	JSONObject mangaComplete;
	JSONObject chapterComplete;
	JSONObject pageComplete;
	
    String completeCatalogUrl;
    String iterateBaseUrl;
    /**
     * Numeric iterator bounds, inclusive on both ends, used by getCatalogUrls.
     */
    int    iterateFrom;
    int    iterateTo;
    String iterateSufix;
    /**
     * Fixed suffixes appended to iterateBaseUrl when no numeric range applies.
     */
    String[] iterateAppendArray;

    AddChapter        addManga;
    GetString         getTitle;
    GetString         getAuthor;
    GetString         getSummary;
    GetString         getCover;
    GetString         addGenre;
    GetArrayString    addGenres;
    GetString         getRating;
    GetDetect         getIsMature;
    GetString         getChaptersFromPage;
    GetDetect         getReadLeftToRight;
    GetDetect         getReadRightToLeft;
    GetDetect         getStatusComplete;
    GetDetect         getStatusOngoing;
    GetDetect         getStatusLicensed;
    AddChapter        addChapter;
    GetString         addPage;
    GetArrayString    addPages;
    GetString         pageLinkPrefix;
    boolean           pageImages;
    boolean           removeFirstPage;
    boolean           removeLastPage;
    GetString         pageLinkSufix;
    GetString         getImage;

    String secondHalfPageMatch;
    String secondHalfPageText;

    /**
     * Running rating, reseeded from ratingAutoIncStart by beforeMangaListComplete and advanced
     * once per manga added.
     */
    int currentAutoIncRating;

	/**
	 * The title and host keys are required: a missing one makes toString throw
	 * NullPointerException before any configuration check runs.
	 */
	public CustomParser(JSONObject templ, long parserId) {
		super(templ.get("title").toString(), "", (String) templ.get("folder"), templ.get("host").toString(), templ.get("host").toString(), parserId, 0);
		
		iconUri = (String) templ.get("icon");

		lang = (String) templ.get("language");
        directoryName = (String) templ.get("folder");
		// Without a folder key, the directory name is derived from the title after making it
		// file-name safe.
		if(directoryName == null)
			directoryName = GlobalFilesUtils.createValidFileName(title);
		// Booleans may be written as true/false, as the number 1, or as text; see
		// getBoolFromJSONObject.
		isMature = getBoolFromJSONObject(templ, "is_mature", isMature);
        chaptersOrder = getBoolFromJSONObject(templ, "chapters_order", chaptersOrder);
        JSONObject mangaListComplete = (JSONObject) templ.get("manga_list_complete");
        mangaComplete = (JSONObject)templ.get("manga_complete");
        chapterComplete = (JSONObject)templ.get("chapter_complete");
        pageComplete = (JSONObject)templ.get("page_complete");
        
        // All four sections are required. On failure the constructor returns early, leaving every
        // extractor null and configuarationOk false for callers to check.
        configuarationOk = mangaListComplete != null && mangaComplete != null && chapterComplete != null && pageComplete != null;
        if(configuarationOk == false)
        {
        	if(mangaListComplete == null)
        		System.out.println("Configuration is broken, manga_list_complete is undefined!");
        	if(mangaComplete == null)
        		System.out.println("Configuration is broken, manga_complete is undefined!");
        	if(chapterComplete == null)
        		System.out.println("Configuration is broken, chapter_complete is undefined!");
        	if(pageComplete == null)
        		System.out.println("Configuration is broken, page_complete is undefined!");
        	if(pageComplete == null)
        		System.out.println("Configuration is broken, page_complete is undefined!");
        	return;
        }
        completeCatalogUrl = (String) mangaListComplete.get("complete_catalog_url");
        
        JSONObject iterateObj = (JSONObject) mangaListComplete.get("iterator");
        if(iterateObj != null)
        {
        	iterateBaseUrl = (String) iterateObj.get("base_url");
	        // Example: base_url "list?page=" with from 1, to 3, step 1 and no sufix yields
	        // list?page=1, list?page=2 and list?page=3.
	        JSONObject iterateNums = (JSONObject) iterateObj.get("append_nums");
	        if(iterateNums != null)
	        {
		        iterateFrom = getIntFromJSONObject(iterateNums, "from", iterateFrom);
		        iterateTo = getIntFromJSONObject(iterateNums, "to", iterateTo);
		        iterateStep = getIntFromJSONObject(iterateNums, "step", iterateStep);
		        iterateSufix = (String) iterateNums.get("sufix");
	        }
	        JSONArray iterateArray = (JSONArray) iterateObj.get("append_array");
	        if(iterateArray != null)
	        {
			    iterateAppendArray = new String[iterateArray.size()];
			    for(int i = 0; i < iterateArray.size(); i++)
			    	iterateAppendArray[i] = (String) iterateArray.get(i);
	        }
        }
        
    	// Optional: without rating_auto_inc, ratingAutoInc stays 0 and list parsing assigns no
    	// ratings.
    	JSONObject ratingAutoIncObj = (JSONObject) mangaListComplete.get("rating_auto_inc");
        if(ratingAutoIncObj != null)
        {
        	ratingAutoInc = getIntFromJSONObject(ratingAutoIncObj, "inc", ratingAutoInc);
        	ratingAutoIncStart = getIntFromJSONObject(ratingAutoIncObj, "start", ratingAutoIncStart);
		}

        // The add_manga block defines how repeated entries on a list page are found;
        // getMangaListComplete needs it to be present.
        addManga = createAddChapter(mangaListComplete, "add_manga");

		getTitle           = createString(mangaComplete, "title");
		getAuthor          = createString(mangaComplete, "author");
		getSummary         = createString(mangaComplete, "summary");
		getCover           = createString(mangaComplete, "cover");
		addGenre           = createString(mangaComplete, "add_genre");
		addGenres          = createArrayString(mangaComplete, "add_genres");
		getRating          = createString(mangaComplete, "rating");
		getIsMature        = createDetect(mangaComplete, "is_mature");
		getChaptersFromPage = createString(mangaComplete, "chapters_from_page");
		// Reading direction and status detectors are optional; when their block is absent the
		// detectors stay null and getMangaComplete skips them.
		JSONObject readDirObj = (JSONObject) mangaComplete.get("read_dir");
        if(readDirObj != null)
        {
			getReadLeftToRight = createDetect(readDirObj, "left_to_right");
			getReadRightToLeft = createDetect(readDirObj, "right_to_left");
        }
        JSONObject statusObj = (JSONObject) mangaComplete.get("status");
        if(statusObj != null)
        {
			getStatusComplete = createDetect(statusObj, "complete");
			getStatusOngoing  = createDetect(statusObj, "ongoing");
			getStatusLicensed = createDetect(statusObj, "licened");
        }
		addChapter         = createAddChapter(mangaComplete, "add_chapter");

		addPage            = createString(chapterComplete, "add_page");
		addPages           = createArrayString(chapterComplete, "add_pages");
		pageLinkPrefix     = createString(chapterComplete, "prefix");
		// With images set, each page link is stored as an image address; otherwise it is stored as
		// a page address whose image is extracted later.
		pageImages         = getBoolFromJSONObject(chapterComplete, "images", false);
		removeFirstPage    = getBoolFromJSONObject(chapterComplete, "remove_first", false);
		removeLastPage     = getBoolFromJSONObject(chapterComplete, "remove_last", false);
		pageImages         = getBoolFromJSONObject(chapterComplete, "images", false);
		pageLinkSufix      = createString(chapterComplete, "sufix");
		
		getImage           = createString(pageComplete, "image");
	    // Only an object form is accepted; any other value leaves both fields null, which disables
	    // getPageItemSecondHalf.
	    Object secondHalfPage = pageComplete.get("secondHalfPage");
        if(secondHalfPage instanceof JSONObject)
        {
        	JSONObject secondHalfPageObj = (JSONObject)secondHalfPage;
    	    secondHalfPageMatch = (String)secondHalfPageObj.get("match");
    	    secondHalfPageText = (String)secondHalfPageObj.get("text");
        }
		
	}
	
	public String getLanguage()
	{
		return lang;
	}

	public String getDirectoryName() {
		return directoryName;
	}

	public String getCompleteCatalogUrl() {
		return completeCatalogUrl;
	}

	public String getDumpFilename() {
		return directoryName+".json";
	}

	/**
	 * Returns null when no iterator base URL is configured. When from is not below to (including
	 * both left at 0), the append array is used instead, or null if there is none, so equal bounds
	 * never give a single numbered page. Otherwise numbers from..to are appended, e.g. from 1, to
	 * 5, step 2 gives pages 1, 3 and 5.
	 */
	public ArrayList<String> getCatalogUrls() {
    	ArrayList<String> result = null;
    	if(iterateBaseUrl == null)
    		return result;
    	if(iterateFrom >= iterateTo)
    	{
    		if(iterateAppendArray != null)
    		{
	    		result = new ArrayList<String>();
	    		for(String s: iterateAppendArray)
	    			result.add(iterateBaseUrl + s);
    		}
    		return result;
    	}
    	
    	result = new ArrayList<String>();
    	// iterateStep must be positive for this loop to reach the upper bound.
    	for(int i = iterateFrom; i <= iterateTo; i = i + iterateStep)
    	{
            result.add(iterateBaseUrl + i + ((iterateSufix != null)?iterateSufix:""));
    	}
    	
    	return result;
	}
	
	/**
	 * Call once before scanning the list pages so ratings restart from the configured start value.
	 */
	public void beforeMangaListComplete()
	{
		currentAutoIncRating = ratingAutoIncStart;
	}
	
	public void endMangaListComplete()
	{

	}

	/**
	 * Reads the whole stream into memory before matching, since the extractors search the complete
	 * text. An IOException prints a trace and reports failure.
	 */
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
        StringBuilder str = new StringBuilder();
		char buffer[] = new char[1024];
		int n;
		try
		{
			while((n = reader.read(buffer)) > 0)
			{
				str.append(buffer, 0, n);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return getMangaComplete(str, mItem, chapters);
	}

	/**
	 * Returns only the manga found on this page, while also appending them to the shared list
	 * passed in. Entries where either the link or the title cannot be extracted are skipped.
	 */
	public ArrayList<BaseMangaItem> getMangaListComplete(StringBuilder str, ArrayList<BaseMangaItem> list) {
		ArrayList<BaseMangaItem> result = new ArrayList<BaseMangaItem>();
		addManga.reset(str);
		while(addManga.next(str))
		{
			String link = addManga.getLink(str);
			String title = addManga.getTitle(str);
			if(link == null || title == null)
				continue;

			BaseMangaItem manga = BaseMangaItem.CreateMangaItem();
			manga.StartDate = System.currentTimeMillis();
			manga.parserId = parserId;
			manga.parserUri = getParserUri();
			manga.Title = title;
			// Relative links from the page are resolved against the site host.
			manga.MangaLink = GlobalLinksUtils.getAbsolutTrueUrl(host, link);
			// Example: start 0 and inc 10 give the listed manga ratings 10, 20, 30 in page order,
			// continuing across pages until beforeMangaListComplete is called again.
			if(ratingAutoInc != 0)
			{
				currentAutoIncRating += ratingAutoInc;
				manga.Rating = currentAutoIncRating; 
			}
            result.add(manga);
            list.add(manga);
		}
		return result;
	}

	/**
	 * Each detail extractor is optional and only overwrites the field it targets. Returns false
	 * only when a separate chapter page was configured but could not be obtained.
	 */
	public Boolean getMangaComplete(StringBuilder str, BaseMangaItem mItem, ArrayList<String> chapters) {
		if(getTitle != null)
			mItem.Title = GlobalStringUtils.fromHtmlToString(getTitle.getValue(str));
		if(getAuthor != null)
			mItem.Author = GlobalStringUtils.fromHtmlToString(getAuthor.getValue(str));
		if(getSummary != null)
			mItem.Description = GlobalStringUtils.fromHtmlToString(getSummary.getValue(str));
		if(getCover != null)
			mItem.ImageLink = getCover.getValue(str);
		// A detector counts as found only when getValue is above 0. Left-to-right wins when both
		// match; when neither matches, the existing direction is kept.
		if(getReadLeftToRight != null && getReadLeftToRight.getValue(str) > 0)
			mItem.ReadIsRightToLeft = false;
		else if(getReadRightToLeft != null && getReadRightToLeft.getValue(str) > 0)
			mItem.ReadIsRightToLeft = true;
		// status codes: 4 licensed, 2 complete, 1 ongoing
		if(getStatusLicensed != null && getStatusLicensed.getValue(str) > 0)
			mItem.Status = 4;
		else if(getStatusComplete != null && getStatusComplete.getValue(str) > 0)
			mItem.Status = 2;
		else if(getStatusOngoing != null && getStatusOngoing.getValue(str) > 0)
			mItem.Status = 1;
		// Unparsable or missing rating text becomes 0.
		if(getRating != null)
			mItem.Rating = GlobalTypeUtils.getIntDef(getRating.getValue(str), 0);
		if(getIsMature != null)
			mItem.Mature = getIsMature.getValue(str) > 0 ? 1 : 0;
		if(addGenre != null)
		{
			// Collects every occurrence rather than just the first, so several genres can be
			// added.
			ArrayList<String> genres = addGenre.getValues(str, 0);
			if(genres != null)
				for(String g: genres)
					addGenreFromString(mItem, g);
		}
		// When the chapter list lives on another page, str is replaced by that page's text. A
		// missing link or a failed download returns false before any chapter is read.
		if(getChaptersFromPage != null)
		{
			String link = getChaptersFromPage.getValue(str);
			str = null;
			if(link != null)
			{
				try {
					str = getStringFromUri(link);
				} catch (FileNotFoundException e) {
					return false;
				}
			}
			if(str == null)
				return false;
		}
		getChaptersFromPage(str, mItem, chapters);
		return true;
	}
	
	/**
	 * Chapters already known to the item, matched through getChapterBy by title, link and folder,
	 * are left as they are; only new ones are added and dated. Requires the add_chapter block.
	 */
	void getChaptersFromPage(StringBuilder str, BaseMangaItem mItem, ArrayList<String> chapters)
	{
    	String link;
    	String title;
        
        final long time = System.currentTimeMillis();
        ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();

        addChapter.reset(str); 
        while (addChapter.next(str))
        {
        	link = addChapter.getLink(str);
        	title = addChapter.getTitle(str);
        	if (link == null || title == null)
                continue;
    		// Each chapter is stored in a subfolder of the manga directory named after its
    		// file-safe title.
    		String folder = mItem.Directory + GlobalFilesUtils.createValidFileName(title);
        	BaseChapterItem ch = mItem.getChapterBy(title, link, folder);
            
            if(ch == null)
            {
            	BaseChapterItem chItem = BaseChapterItem.CreateChapterItem();
            	chItem.setTitle(title);
            	chItem.setLinkDir(link);
            	chItem.setStoreDir(folder);
            	
                mItem.Chapters.add(chItem);
                if(chaptersOrder)
                	ch_adds.add(chItem);
                else
                	ch_adds.add(0, chItem);
            }
        }
        // Gives new chapters consecutive millisecond timestamps. Example: A, B, C found in that
        // order get t, t+1, t+2 when chaptersOrder is true, and C=t, B=t+1, A=t+2 when it is
        // false.
        for(int i = 0, j = 0; i < ch_adds.size(); i++, j++)
        {
        	BaseChapterItem ch_item = ch_adds.get(i);
        	ch_item.setDate(j + time);
        }
       
        // Status 5 marks a manga with no detected status and no chapters; it returns to 0 once
        // chapters appear.
        if(mItem.Status.intValue() == 0 && mItem.Chapters.size() == 0)
        	mItem.Status = 5;
        else if(mItem.Status.intValue() == 5 && mItem.Chapters.size() > 0)
        	mItem.Status = 0;
	}
	
	/**
	 * The add_pages rule takes precedence over add_page; with neither, no pages are added and the
	 * method still returns true.
	 */
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
		ArrayList<String> pages = new ArrayList<String>();
		if(addPages != null)
			addPages.getValue(pages, str);
		else if(addPage != null)
			pages.addAll(addPage.getValues(str, 0));

		String linkPrefix = null;
		if(pageLinkPrefix != null)
			linkPrefix = pageLinkPrefix.getValue(str);

		String linkSufix = null;
		if(pageLinkSufix != null)
			linkSufix = pageLinkSufix.getValue(str);

		for (int i = 0; i < pages.size(); i++)
		{
			// The skip rules use positions in the extracted list, so with a single page and both
			// flags set that page is dropped.
			if(removeFirstPage && i == 0) continue;
			if(removeLastPage && i == pages.size()-1) continue;
			String page = pages.get(i);
			// Each link is resolved against the chapter link first; the prefix and suffix are then
			// applied to the absolute result.
			String s = GlobalLinksUtils.getAbsolutTrueUrl(chItem.linkDir, page);
			if(linkPrefix != null)
				s = linkPrefix + s;
			if(linkSufix != null)
				s += linkSufix;
			System.out.println("Page: " + s);
			if(pageImages)
				chItem.addPage(s, "");
			else
				chItem.addPage("", s);
		}
		return true;
	}
	
	/**
	 * Returns null when the template defines no image rule.
	 */
	protected String getPageImageFromString(StringBuilder str) {
		return getImage == null ? null : getImage.getValue(str);
	}
	/**
	 * Derives the second half's link by a regular-expression replacement on the given link;
	 * returns null when the rule is not configured.
	 */
	public String getPageItemSecondHalf(String link) {
	    return secondHalfPageMatch != null && secondHalfPageText != null ? link.replaceAll(secondHalfPageMatch, secondHalfPageText) : null;
	}

    /**
     * Returns def when the key is absent. Integer or Long values count as true only when equal to
     * 1; other types are read from their text through getBoolDef with def as fallback.
     */
    static boolean getBoolFromJSONObject(JSONObject obj, String name, boolean def)
	{
		Object val = obj.get(name);
		if (val != null) 
		{
			if(val instanceof Boolean)
				def = (Boolean)val;
			else if(val instanceof Integer)
				def = (Integer)val == 1;
			else if(val instanceof Long)
				def = (Long)val == 1;
			else
				def = GlobalTypeUtils.getBoolDef(val.toString(), def);
		}
		return def;
	}

    /**
     * Long values, which the JSON library produces for numbers, are narrowed with intValue; text
     * is parsed with def as fallback.
     */
    static int getIntFromJSONObject(JSONObject obj, String name, int def)
	{
		Object val = obj.get(name);
		if (val != null) 
		{
			if(val instanceof Integer)
				def = (Integer)val;
			else if(val instanceof Long)
				def = ((Long)val).intValue();
			else
				def = GlobalTypeUtils.getIntDef(val.toString(), def);
		}
		return def;
	}

	/**
	 * Three forms are accepted: an object whose detect key holds the marker, an array of
	 * alternative markers, or a plain marker string. An object without detect yields null.
	 */
	static GetDetect createDetect(JSONObject obj, String name)
	{
		GetDetect detect = null;
		if(obj !=null)
		{
			Object val = obj.get(name);
			if (val != null) 
			{
				if(val instanceof JSONObject)
				{
					Object pattern = ((JSONObject)val).get("detect");
					if (pattern != null) 
						detect = new GetDetect((String) pattern);
				}
				else if(val instanceof JSONArray)
				{
					JSONArray arr = (JSONArray)val;
					String[] patterns = new String[arr.size()];
					for(int i = 0; i < arr.size(); i++)
				    	patterns[i] = arr.get(i).toString();
					return new GetDetect(patterns);
				}
				else
					detect = new GetDetect((String) val);
			}
		}
		return detect;
	}

	/**
	 * An object builds a search rule and a string builds a constant value returned as is; any
	 * other type, or no key, yields null.
	 */
	static GetString createString(JSONObject obj, String name)
	{
		GetString s = null;
		if(obj !=null)
		{
			Object val = obj.get(name);
			if (val instanceof JSONObject) 
			{
				s = new GetString((JSONObject) val);
			} else if (val instanceof String)
			{
				s = new GetString((String) val);
			}
		}
		return s;
	}
	
	static GetArrayString createArrayString(JSONObject obj, String name)
	{
		GetArrayString s = null;
		if(obj !=null)
		{
			Object val = obj.get(name);
			if (val != null) 
			{
				s = new GetArrayString((JSONObject) val);
			}
		}
		return s;
	}

	static AddChapter createAddChapter(JSONObject obj, String name)
	{
		AddChapter a = null;
		if(obj !=null)
		{
			Object val = obj.get(name);
			if (val != null) 
			{
				a = new AddChapter((JSONObject) val);
			}
		}
		return a;
	}

	/**
	 * Locates a marker in the text and reports its position, or -1 when it is absent.
	 */
	static class GetDetect
	{
		final String pattern;
		final String[] patterns;

		GetDetect(String pattern)
		{
			this.pattern = pattern;
			this.patterns = null;
		}
		GetDetect(String[] patterns)
		{
			this.patterns = patterns;
			this.pattern = null;
		}
		
		public int getValue(StringBuilder str)
		{
			return getValue(str, 0);
		}

		/**
		 * In the array form the first pattern in list order with a match above position 0 wins,
		 * not the earliest match in the text; a match at position 0 is ignored there, while the
		 * single-pattern form returns 0 as is.
		 */
		public int getValue(StringBuilder str, int i)
		{
			if(patterns != null)
			{
				for(String pattern: patterns)
				{
					int idx = str.indexOf(pattern, i);
					if(idx > 0)
						return idx;
				}
				return -1;
			}
			return str.indexOf(pattern, i);
		}
		
	}

	/**
	 * Cursor over repeated blocks in a page: start and end bound the region, and index points at
	 * the current block, from which link and title are searched. reset must be called before the
	 * first next on each text.
	 */
	static class AddChapter
	{
		int index = 0;
		int start = 0;
		int end = 0;
		GetDetect getStart;
		GetDetect getNext;
		GetDetect getEnd;
		GetString getLink;
		GetString getTitle;
	    int getNextLen;
		
		AddChapter(JSONObject obj)
		{
			getStart = createDetect(obj, "start");
			getNext = createDetect(obj, "next");
			getEnd = createDetect(obj, "end");
			getLink = createString(obj, "link");
			getTitle = createString(obj, "title");
	    	// Requires next to be a single marker string, since only that form sets pattern.
	    	getNextLen = getNext.pattern.length();
		}
		
		public void reset(StringBuilder str)
		{
			start = 0;
			end = str.length();

	    	if(getStart != null)
	    	{
	    		// A start marker that is not found gives -1, which indexOf treats as 0, so the
	    		// scan then begins at the top of the text.
	    		start = getStart.getValue(str);
	    	}
	    	if(getEnd != null)
	    	{
	    		// A missing end marker gives -1, which next treats as no upper bound.
	    		end = getEnd.getValue(str, start);
	    	}
	    	index = start;
		}
		
		public boolean next(StringBuilder str)
		{
	    	// Steps past the previous match so it is not found again; index 0 is left as is, so a
	    	// block right at the top is still found. Example: next "<li" found at 100, the
	    	// following search starts at 103.
	    	if(index > 0)
	    		index += getNextLen;
	    	index = getNext.getValue(str, index);
			return index >= 0 && (end < 0 || index < end);
		}
		
		public String getLink(StringBuilder str)
		{
			return getLink.getValue(str, index);
		}
		public String getTitle(StringBuilder str)
		{
			return getTitle.getValue(str, index);
		}
	}

	/**
	 * Either a constant value or a search rule: find a marker, then return the trimmed text
	 * between token1 and token2.
	 */
	static class GetString
	{
		final String value;
		String after;
		String before;
		String token1;
		String token2;
		String replaceMatch;
		String replaceText;

		GetString(JSONObject obj)
		{
			this.value = null;

			after = (String) obj.get("after");
			before = (String) obj.get("before");
			token1 = (String) obj.get("token1");
			token2 = (String) obj.get("token2");
			
		    Object replace = obj.get("replace");
            if(replace instanceof JSONObject)
            {
        	    JSONObject replaceJson = (JSONObject)replace;
        	    replaceMatch = (String)replaceJson.get("match");
        	    replaceText = (String)replaceJson.get("text");
            }
            
			// When only token1 is given, it also serves as the marker to search for.
			if(before == null && after == null)
			{
				after = token1;
			}
		}

		GetString(String value)
		{
			this.value = value;
		}
		
		public String getValue(StringBuilder str)
		{
			return getValue(str, 0);
		}

		/**
		 * Example: after "<h1", token1 ">", token2 "</h1>" on "<h1 class=t>Name</h1>" finds "<h1",
		 * then the next ">", and returns "Name". With before instead, the last token1 before that
		 * marker is used as the starting point. Any missing marker or token yields null.
		 */
		public String getValue(StringBuilder str, int i)
		{
			if(value != null)
				return value;
			
    		int start;
    	    if(after != null)
    	    	start = str.indexOf(after, i);
    	    else
    	    	start = str.indexOf(before, i);
    		if(start < 0)
        		return null;
            
            if(after != null)
            	start = str.indexOf(token1, start);
            else
            	start = str.lastIndexOf(token1, start);
    		if(start < 0)
        		return null;
    		start += token1.length();
    		
    		int end = str.indexOf(token2, start);
    		if(start < 0)
        		return null;
    		if(end < 0)
        		return null;

    		String result = str.substring(start, end);
    		return replaceIfNeeded(result);
		}
		
	    String replaceIfNeeded(String s)
	    {
	        // The replacement is a regular expression; the result is trimmed either way.
	        return replaceMatch != null && replaceText != null ? s.replaceAll(replaceMatch, replaceText).trim() : s.trim();
	    }
		
		/**
		 * Collects one value per occurrence of the after marker, scanning from the top of the
		 * text, and stops at the first occurrence that yields nothing. The search form needs after
		 * to be set.
		 */
		public ArrayList<String> getValues(StringBuilder str, int i)
		{
			ArrayList<String> result = new ArrayList<String>();
			if(value != null)
			{
				result.add(value);
				return result;
			}

	        int startIndex = str.indexOf(after);
			while(startIndex >= 0)
			{
				String s = getLineValueSB(str, after, token1, token2, startIndex);
				if(s == null)
					break;
				result.add(replaceIfNeeded(s));
				startIndex = str.indexOf(after, startIndex + after.length());
			}
			return result;
		}
		
	}
	
    /**
     * Tries the download twice and returns null if both attempts fail or reading throws. Text is
     * decoded with the platform default charset.
     */
    public static StringBuilder getStringFromUri(String uri) throws FileNotFoundException
    {
    	InputStream in = null;
    	for(int i = 0; i < 2; i++)
    	{
    		in = GlobalLinksUtils.getStreamFromUri(uri, GlobalLinksUtils.onTextContentTypelistener);
    		if(in != null)
    			break;
    	}
    	if(in == null)
    		return null;
    	
    	try
    	{
    		StringBuilder builder = new StringBuilder();
	        char[] buff = new char[512];
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	        int c;
	        while ((c = reader.read(buff)) >= 0)
		        builder.append(buff, 0, c);
	        reader.close();
	        
	        return builder;
    	}
    	catch (MalformedURLException e)
		{
    		System.out.println("Error! Can't download url: " + uri);
			e.printStackTrace();
		}
    	catch (IOException e)
    	{
    		System.out.println("Error! Can't download url: " + uri);
			e.printStackTrace();
    	}

    	return null;
    }
    /**
     * Uses 10-second connect and read timeouts. setFollowRedirects is a static setting, so it
     * applies to every HttpURLConnection in the process. Returns null when the content type is not
     * accepted as text. A FileNotFoundException is passed on to the caller; other errors are
     * printed and give null.
     */
    public static InputStream getStreamFromUri(String uri) throws FileNotFoundException
    {
    	InputStream stream = null;
		try
    	{
    	    URL Url = new URL(uri);
    	    URLConnection conn = Url.openConnection();
    	    if(conn != null)
    	    {
    	        HttpURLConnection.setFollowRedirects(true);
    	        conn.setReadTimeout(10000);
    	        conn.setConnectTimeout(10000);
                
    	        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.97 Safari/537.11");
    	        conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
    	        GlobalLinksUtils.onTextContentTypelistener.setRequests(conn);

    	        if(GlobalLinksUtils.onTextContentTypelistener.correctContentType(conn.getContentType()))
    	        {
    	        	stream = GlobalLinksUtils.getInputEncoding(conn);
    	        }
    	    }
    	}
    	catch (MalformedURLException e)
    	{
    		e.printStackTrace();
    	}
        catch (IOException e)
        {
            if(e instanceof FileNotFoundException)
            	throw (FileNotFoundException)e;
            else
            	e.printStackTrace();
        }

		return stream;
    }
	
	/**
	 * Reads a list of values either by splitting one extracted line on a separator or, without
	 * split, by delegating to getPagesList with the start and end markers.
	 */
	static class GetArrayString
	{
		GetArrayString(JSONObject obj)
		{
			start     = (String) obj.get("start");
			end       = (String) obj.get("end");
			after     = (String) obj.get("after");
			split     = (String) obj.get("split");
			token1    = (String) obj.get("token1");
			token2    = (String) obj.get("token2");
		}
		String start;
		String end;
		String after;
		String split;
		String token1;
		String token2;
		
		public void getValue(ArrayList<String> values, StringBuilder str)
		{
			getValue(values, str, 0);
		}

		public void getValue(ArrayList<String> values, StringBuilder str, int i)
		{
	        if(split != null)
	        {
	        	// Stores the fallback in the field itself, so later calls reuse it.
	        	if(after == null)
	            	after = token1;
		        String line = getLineValueSB(str, after, token1, token2, i);
		        if(line != null)
		        {
			        for(String s : line.split(split))
			        	values.add(s);
		        }
	        }
	        else
	        	getPagesList(str, values, start, token1, token2, end, "", "");
		}
	}

}
