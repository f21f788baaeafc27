/*
 * Console harness that installs a desktop implementation of the platform interface into the item
 * and parser classes, then exercises one content source. main sets the static hooks and the app
 * directory, then runs the Dropbox check. On first run that check links an account through browser
 * approval; later runs reuse the token pair saved in a local state file. The other checks cover a
 * Yandex Disk folder, natural-order sorting and a web catalog, and print manga, chapter and page
 * links to standard output. sPlatformWrap sends logging to the console, opens catalogs as files
 * under CatalogDir, and turns JSON replies into manga and chapter items.
 */
package org.welvovan.mangawatchman;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.WebAuthSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.welvovan.common.IPlatformWrap;
import org.welvovan.common.NaturalOrderComparator;
import org.welvovan.common.helpers.JavaHelper;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.DropboxParser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserMeinManga;
import org.welvovan.mangawatchman.parser.YandexDiskParser;

public class Program 
{
	public static String AppDir;
	public static String CatalogDir;
	
	/**
	 * Picks the working and catalog directories by host OS. AppDir becomes the parsers' app
	 * directory, and CatalogDir is the root that getInputStream resolves catalog names against.
	 */
	static
	{
		if (JavaHelper.isWindows())
		{
			AppDir = "d:\\Garbage\\test\\";
			CatalogDir = "d:\\Work\\java\\manga-watcher2\\manga-watcher-android\\assets\\";
		}
		else if (JavaHelper.isMac())
		{
			AppDir = "/tmp/";
			CatalogDir = "/Users/user/Work/java/manga-watcher2/manga-watcher-android/assets/";
		}
		else
		{
			AppDir = "/tmp/";
			CatalogDir = "/tmp/assest/";
		}
	}

	public static void main(String[] args) throws IOException 
	{
		
		// The hooks are assigned before any parser or item is created by the check below.
		BaseMangaItem.platformWrap = sPlatformWrap;
		BaseChapterItem.platformWrap = sPlatformWrap;
		ParserClass.platformWrap = sPlatformWrap;
		ParserClass.AppDirectory = AppDir;
		testDropbox();
	}
	
	/**
	 * Loads one Yandex Disk folder as a manga and prints its title and cover link. It then prints
	 * every chapter with its page count and directory, and each page link prefixed by an index
	 * counted from 0.
	 */
	static void testYandex()
	{
		YandexDiskParser yap = new YandexDiskParser(0);
		yap.yandexDiskApi.setCredentials("demo.user", "YOUR_PASSWORD");
		BaseMangaItem manga = new BaseMangaItem();
		manga.MangaLink = "/garbage/Test/";
		if (yap.getMangaComplete(manga, null))
		{
			System.out.println(manga.Title + " - " + manga.ImageLink);
			for (BaseChapterItem chapter : manga.Chapters)
			{
				System.out.println("  " + chapter.title + "(" + chapter.pages.size() + ") " + chapter.linkDir);
				int i = 0;
				for (PageItem page : chapter.pages)
					System.out.println("    " + (i++) + page.LinkPage);
			}
		}
		
	}
	
	/**
	 * A relative name, so the state file is read and written in the process's working directory.
	 */
	static final String STATE_FILE = "state.json"; 
	/**
	 * Authenticates with Dropbox, then loads a test folder as a manga and prints it, fetching the
	 * pages of any chapter that came back with none.
	 */
	static void testDropbox()
	{
		State state = null;
		// A saved state skips the browser approval and supplies the access token pair directly.
		if(new File(STATE_FILE).exists())
			state = State.load( STATE_FILE ); 	
		AppKeyPair appKeyPair = new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET");
		WebAuthSession was = new WebAuthSession(appKeyPair, Session.AccessType.DROPBOX);
		if (state == null)
		{	
			try {
				WebAuthSession.WebAuthInfo info = was.getAuthInfo();
				System.out.println("1. Go to: " + info.url);
				System.out.println("2. Allow access to this app.");
				System.out.println("3. Press ENTER.");

				try {
					// Blocks until the user presses ENTER after approving access in the browser, or
					// the input ends.
					for (int c = System.in.read(); c != '\n' && c != -1; c = System.in.read()) {}
				} catch (IOException ex) {
					ex.printStackTrace();
					return;
				}
				
				AccessTokenPair accessToken = null;
				// Exchanges the request token approved in the browser for an access token. This
				// only works after the user's approval, which is why the ENTER wait comes first.
				was.retrieveWebAccessToken(info.requestTokenPair); 
				accessToken = was.getAccessTokenPair();
				System.out.println("Link successful.");
				
				state = new State(appKeyPair, accessToken);
				// Saving the key and token pair lets the next run skip the browser step.
				state.save(STATE_FILE);	      
			} catch (DropboxException e) {
				e.printStackTrace();
			}
		}
		// The token pair from a fresh link or from the loaded file is set on the session before
		// the parser receives it.
		was.setAccessTokenPair(state.accessToken);
		
		DropboxParser db = new DropboxParser(0);
		db.setSession(was);
		
		BaseMangaItem manga = new BaseMangaItem();
		manga.MangaLink = "/Apps/Manga Watcher/Test2";
		manga.Directory = "d:/garbage/MW7/dropbox/test2/";
		if (db.getMangaComplete(manga, null))
		{
			System.out.println(manga.Title + " - " + manga.ImageLink);
			for (BaseChapterItem chapter : manga.Chapters)
			{
				System.out.println("  " + chapter.title + "(" + chapter.pages.size() + ") " + chapter.linkDir);
				// Chapters listed without pages are completed one at a time against the manga's
				// link, then printed like the rest.
				if (chapter.pages.size() == 0)
			    {
			      if(!db.getChapterComplete(chapter, manga.MangaLink))
			        System.out.println("  Fail compltion!");
			    }
				
				int i = 0;
				for (PageItem page : chapter.pages)
					System.out.println("    " + (i++) + page.LinkPage);
			}
		}
		
	}
	
	/**
	 * Prints sample chapter titles after a natural-order sort, then fetches the MeinManga catalog,
	 * runs the page test on the entry titled ONE PIECE and waits for a key.
	 */
	static void test() throws IOException
	{
		//Test sort
		{
			ArrayList<String> list = new ArrayList<String>();
			list.add("Aki-sora Chapter 6");
			list.add("Aki-sora Chapter 5");
			list.add("Aki-sora Chapter 4.5");
			list.add("Aki-sora Chapter 4");
			list.add("Aki-sora Chapter 3");
			list.add("Aki-sora Chapter 2");
			list.add("Aki-sora Chapter 1");		
			// The printout shows the order NaturalOrderComparator gives to titles whose numbers
			// differ in form, such as 4 and 4.5.
			Collections.sort(list, new NaturalOrderComparator());		
			for (String s : list)
				System.out.println(s);
		}
		
		System.out.println("***********Start Program************");
		BaseMangaItem.platformWrap = sPlatformWrap;
		BaseChapterItem.platformWrap = sPlatformWrap;
		ParserClass.platformWrap = sPlatformWrap;
		ParserClass.AppDirectory = AppDir;
		ParserClass parser = new ParserMeinManga(0);
		MangaItems items = parser.getMangaList();
		for (BaseMangaItem item : items)
		{
			// Only the first exact, case-sensitive title match is tested, because the loop stops
			// after it.
			if (item.Title.equals("ONE PIECE"))
			{
				testOnePiece(parser, item);
				break;
			}
		}
		System.out.println("*******Press any key to Exit********");
		System.in.read();
		System.out.println("**************Bye Bye***************");
	}
	
	/**
	 * Desktop implementation of the platform interface. It provides console logging, file-based
	 * catalogs, UTF-8 URL coding and JSON parsing with json-simple.
	 */
	public static IPlatformWrap sPlatformWrap = new IPlatformWrap()
	{
		@Override
		public void log(int lvl, String tag, String msg)
		{
			// Levels run from 0 for errors to 3 for debug. Only errors go to stderr, and any other
			// level prints nothing.
			switch(lvl)
			{
			case 0:
				System.err.println("ERR:: " + tag + " : " + msg);
				break;
			case 1:
				System.out.println("WRN:: " + tag + " : " + msg);
				break;
			case 2:
				System.out.println("INF:: " + tag + " : " + msg);
				break;
			case 3:
				System.out.println("DBG:: " + tag + " : " + msg);
				break;
			}				
		}

		@Override
		public InputStream getInputStream(String catalog) 
		{
			// The catalog name is appended directly to CatalogDir, so that directory must end with
			// a separator. A missing file yields null rather than an exception.
			File f = new File(CatalogDir + catalog);
			FileInputStream fin = null;
			if (f.exists() == false)
				return fin;
			try {
				fin = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return fin;
		}

		@Override
		public String getFromHtml(String value) 
		{
		    // Only the non-breaking space entity becomes a space; other entities and tags pass
		    // through unchanged.
		    value = value.replace("&nbsp;", " ");			
			return value;
		}

		@Override
		public String encodeUrl(String value) 
		{
			String result = null;
			try {
				// URLEncoder uses form encoding, so a space becomes "+" rather than "%20". If the
				// charset lookup failed, null would be returned.
				result = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public String decodeUrl(String value)
		{
			String result = null;
			try {
				result = URLDecoder.decode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		// Unparseable text, or a status of "error", returns null. Otherwise each chapter object
		// supplies title, link and dir; for example, {"chapters":[{"title":"Ch
		// 1","link":"/c1","dir":"c1"}]} yields one chapter item.
		public BaseMangaItem getMangaFromJson(String json)
		{			
			BaseMangaItem result = null;
			JSONParser p = new JSONParser();
			JSONObject obj = null;
			try {
				obj = (JSONObject)p.parse(json);
			} catch (ParseException e) {
				e.printStackTrace();
				return result;
			}
			// status is optional, and only the exact string "error" rejects the reply.
			String status = (String)obj.get("status");
			if ((status != null) && status.equals("error"))
				return result;
			
			result = BaseMangaItem.CreateMangaItem();
			result.Description = (String)obj.get("description");
			JSONArray arr = (JSONArray)obj.get("chapters");
			if (arr != null)
			{
				for (int i=0; i<arr.size(); i++)
				{
					JSONObject o = (JSONObject)arr.get(i);
					BaseChapterItem chapter = BaseChapterItem.CreateChapterItem();
					chapter.setTitle((String)o.get("title"));
					chapter.setLinkDir((String)o.get("link"));
					chapter.setStoreDir((String)o.get("dir"));
					result.Chapters.add(chapter);
				}
			}
			return result;
		}
		
		// Returns the pages field as a raw string. It returns null on a parse failure, an error
		// status or a missing field.
		public String getPagesFromJson(String json)
		{
			String result = null;
			JSONParser p = new JSONParser();
			JSONObject obj = null;
			try {
				obj = (JSONObject)p.parse(json);
			} catch (ParseException e) {
				e.printStackTrace();
				return result;
			}
			String status = (String)obj.get("status");
			if ((status != null) && status.equals("error"))
				return result;
			
			result = (String)obj.get("pages");
			return result;
		}
		

		// Factory hooks that return plain base items.
		@Override
		public BaseMangaItem createMangaItem()
		{
			return new BaseMangaItem();
		}

		@Override
		public BaseChapterItem createChapterItem() 
		{
			return new BaseChapterItem();
		}		
	}; 
	
	/**
	 * Completes the manga, then the last chapter in its list, and for each page prints the page
	 * link and its image links. An empty chapter list makes the get call throw.
	 */
	private static void testOnePiece(ParserClass parser, BaseMangaItem item)
	{
		System.out.println("*******BEGIN TEST " + item.Title + "********");
		if (parser.getMangaComplete(item, null))
		{
			BaseChapterItem chItem = item.Chapters.get(item.Chapters.size()-1);
			System.out.println("*************************");
			System.out.print("Test first chapter: " + chItem.title);
			boolean fl = parser.getChapterComplete(chItem, item.MangaLink);
			System.out.print(" --> " + fl);
			if (fl == false)
				return;
			for (PageItem pItem : chItem.pages)
			{
				String linkToPage = pItem.LinkPage; 
				String linkToImage1 = "";
				String linkToImage2 = "";
				linkToImage1 = parser.getChapterPageImage(linkToPage);
				// When the parser's useTwoHalfePage flag is set, a second image link is derived
				// from the first; otherwise it prints as empty.
				if (parser.useTwoHalfePage)
				{
					linkToImage2 = parser.getPageItemSecondHalf(linkToImage1);				
				}
				System.out.println("***************");
				System.out.println("Link to page: " + linkToPage);
				System.out.println("Link to image1: " + linkToImage1);
				System.out.println("Link to image2: " + linkToImage2);
			}
		}
		System.out.println("*******END TEST " + item.Title + "********");
	}
}
