package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.IPlatformWrap;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public abstract class ParserClass implements IMangaParser {
	
	/**
	 * Used without a null check for error logging in getMangaCompleteOld, getChapterCompleteOld
	 * and getChapterPageImage, and for level-2 progress logging while a page is read, so it must
	 * be assigned before those methods run.
	 */
	public static IPlatformWrap platformWrap = null;
	
	/**
	 * Root folder for local data; getDownloadCatalogIfNeeded keeps catalog dumps in its "catalogs"
	 * subfolder and creates that folder when it is missing.
	 */
	public static String AppDirectory = "/sdcard/MangaWatcher/";
	/**
	 * Passed to setConnectTimeout, which takes milliseconds, so a connection attempt gives up
	 * after 10 seconds; it does not bound the time spent reading the response.
	 */
	public final static int TIMEOUT_CONNECTION = 10000;
	public final static int TIMEOUT_SOCKET = 10000;
	/**
	 * A catalog value starting with this prefix marks a dump-based catalog; the prefix is stripped
	 * to get the dump's file name, both on disk and on the dump host.
	 */
	public final static String AssetsPref="assets://";
	public final static String NONE = "";
	public final static String KEY_PARSER_ID = "parser_id";

	// Stat start
	public static long LastGetMangaList = 0;
	/**
	 * These, like LastGetMangaList above, are each set to System.currentTimeMillis() at the start
	 * of the matching call; being static, they record the latest call made by any parser.
	 */
	public static long LastGetMangaComplete = 0;
	public static long LastGetChapterComplete = 0;
	// Stat end
	
	// Languages
	public final static String ENGLISH = "EN";
	/**
	 * getLangIndex maps ten of these codes to indexes 0 to 9; PORTUGUESE, HUNGARIAN and VIETNAM,
	 * like any other string, map to 100.
	 */
	public final static String RUSSIAN = "RU";
	public final static String GERMANY = "GER";
	public final static String SPANISH = "SPA";
	public final static String FRANCH = "FR";
	public final static String PORTUGUESE = "POR";
	public final static String HUNGARIAN = "HUN";
	public final static String ITALIAN = "IT";
	public final static String CHINESE = "CH";
	public final static String TURKISH = "TUR";
	public final static String ARABIC = "ARA";
	public final static String INDONESIA = "IN";
	public final static String VIETNAM = "VIE";
	//////////////////
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	final static String ActionArr[] = new String[] {"action", "acción", "live action", "azione", "ação", "حركة", "боевик"};
	/**
	 * Every genre array holds lowercase spellings that addGenreFromString compares by exact
	 * equality against the lowercased, trimmed input, so entries must be lowercase and keep the
	 * separators sites use (space, hyphen, underscore or plus); a repeated entry within one array
	 * does no harm because isEq stops at the first match.
	 */
	final static String AdultArr[]  = new String[] {"adult" , "mature", "erotica", "erotic", "adulte", "adulta", "adulto", "maduro", "maduras", "madura", "orgía", "эротика"};
	final static String AdventureArr[]  = new String[] {"adventure" , "aventure", "aventura", "aventuras", "avventura", "مغامرات", "приключения"};
	final static String ComedyArr[]  = new String[] {"comedy" , "comédie", "comédia", "comedia", "humor", "commedia", "مضحك", "комедия"};
	final static String DoujinshiArr[]  = new String[] {"doujinshi", "hentai", "dounshinji", "доджинси" };
	final static String DramaArr[]  = new String[] {"drama", "drame", "drama", "drama", "drammatico", "دراما", "драма" };
	final static String EcchiArr[]  = new String[] {"ecchi", "إيتشي", "eichii" };
	final static String FantasyArr[]  = new String[] {"fantasy", "fantaisie", "fantasía", "خيال", "fantastique", "fantasia", "fantasi", "fantasia", "fantasia negra", "fantasy", "фэнтези", "героическое_фэнтези"};
	final static String GenderBenderArr[]  = new String[] {"gender bender", "sexedit", "gender+intriga", "travelo", "transexual", "гендерная_интрига" };
	final static String HaremArr[]  = new String[] {"harem", "harem", "harén", "harém", "гарем" };
	final static String HistoricalArr[]  = new String[] {"historical" , "historic", "historique", "histórica", "histórico", "storico", "تاريخي", "история"};
	final static String HorrorArr[]  = new String[] {"horror" , "horreur", "رعب", "ужасы"};
	final static String JoseiArr[]  = new String[] {"josei", "dsesay", "جوسيّ", "дзёсэй"};
	final static String MagicArr[]  = new String[] {"magic", "magico", "magia" };
	final static String MartialArtsArr[]  = new String[] {"martial arts", "martial+arts", "fightskill", "arts martiaux", "artes marciales", "فنون قتالية", "arte marcial",  "artes marciais", "samurai", "боевые_искусства", "самурайский_боевик"};
	final static String MechaArr[]  = new String[] {"mecha", "меха" };
	final static String MysteryArr[]  = new String[] {"mystery" , "mystère", "misterio", "mistério", "misteri", "غموض", "мистика"};
	final static String OneShotArr[]  = new String[] {"one shot", "one-shot", "فصل واحد"};
	final static String PsychologicalArr[]  = new String[] {"psychological", "psycho", "psicologico", "psicológico", "نفساني", "psychologique", "psicologico", "психология"};
	final static String RomanceArr[]  = new String[] {"romance", "romantica", "romantico", "romántica", "romántico", "romã¡ntico", "sentimentale", "رومانسي", "романтика"};
	final static String SchoolLifeArr[]  = new String[] {"school life", "school", "vie scolaire", "escolar", "vida escola", "vida escolar", "scolastico", "حياة مدرسية", "школа"};
	final static String SciFiArr[]  = new String[] {"sci-fi", "sci fi", "scifi", "fantastic", "science fiction", "ciencia ficción", "رجل آلي", "خيال علمي", "science-fiction", "fantascienza", "ciência ficção", "ficção científica", "научная_фантастика", "фантастика"};
	final static String SeinenArr[]  = new String[] {"seinen", "سيّنين", "сэйнэн" };
	final static String ShoujoArr[]  = new String[] {"shoujo", "shojo", "shōjo", "شوجو", "shôjo", "сёдзё" };
	final static String ShoujoAiArr[]  = new String[] {"shoujo ai", "shoujo-ai", "shoujo_ai", "shoujoai", "сёдзё-ай" };
	final static String ShounenArr[]  = new String[] {"shounen", "shonen", "shonem", "shōnen", "شونين", "shônen", "сёнэн" };
	final static String ShounenAiArr[]  = new String[] {"shounen ai", "shounen-ai", "shounen_ai", "shounenai"};
	final static String SliceOfLifeArr[]  = new String[] {"slice of life", "slice-of-life", "natural", "routine", "tranche de vie", "vida real", "vida cotidiana", "vita quotidiana", "cotidiano", "حركة حياتية",  "شريحة من الحياة", "повседневность"};
	final static String SportsArr[]  = new String[] {"sports", "sport", "deporte", "deportes", "sportivo", "esporte", "esportes", "رياضة", "спорт"};
	final static String SupernaturalArr[]  = new String[] {"supernatural", "surnaturel", "sobrenatural", "sobrenarutal", "sovrannaturale", "soprannaturale", "قوى خارقة", "сверхъестественное"};
	final static String TragedyArr[]  = new String[] {"tragedy", "tragédie", "tragedia", "tragédia", "tragico", "مأسوي", "трагедия"};
	final static String YaoiArr[]  = new String[] {"yaoi"};
	final static String YuriArr[]  = new String[] {"yuri", "юри"};
	
	/**
	 * Double-brace initialisation builds an anonymous HashMap subclass whose key order is
	 * unspecified; addGenreFromString walks the keys in that order, so if one word were listed
	 * under two genres, which genre it maps to would depend on hashing.
	 */
	static HashMap<BaseMangaItem.MangaGenre, String[]> MangaGenreStr = new HashMap<BaseMangaItem.MangaGenre, String[]>() {{
			put(BaseMangaItem.MangaGenre.Action, ActionArr);
			put(BaseMangaItem.MangaGenre.Adult, AdultArr);
			put(BaseMangaItem.MangaGenre.Adventure, AdventureArr);
			put(BaseMangaItem.MangaGenre.Comedy, ComedyArr);
			put(BaseMangaItem.MangaGenre.Doujinshi, DoujinshiArr);
			put(BaseMangaItem.MangaGenre.Drama, DramaArr);
			put(BaseMangaItem.MangaGenre.Ecchi, EcchiArr);
			put(BaseMangaItem.MangaGenre.Fantasy, FantasyArr);
			put(BaseMangaItem.MangaGenre.GenderBender, GenderBenderArr);
			put(BaseMangaItem.MangaGenre.Harem, HaremArr);
			put(BaseMangaItem.MangaGenre.Historical, HistoricalArr);
			put(BaseMangaItem.MangaGenre.Horror, HorrorArr);
			put(BaseMangaItem.MangaGenre.Josei, JoseiArr);
			put(BaseMangaItem.MangaGenre.Magic, MagicArr);
			put(BaseMangaItem.MangaGenre.MartialArts, MartialArtsArr);
			put(BaseMangaItem.MangaGenre.Mecha, MechaArr);
			put(BaseMangaItem.MangaGenre.Mystery, MysteryArr);
			put(BaseMangaItem.MangaGenre.OneShot, OneShotArr);
			put(BaseMangaItem.MangaGenre.Psychological, PsychologicalArr);
			put(BaseMangaItem.MangaGenre.Romance, RomanceArr);
			put(BaseMangaItem.MangaGenre.SchoolLife, SchoolLifeArr);
			put(BaseMangaItem.MangaGenre.SciFi, SciFiArr);
			put(BaseMangaItem.MangaGenre.Seinen, SeinenArr);
			put(BaseMangaItem.MangaGenre.Shoujo, ShoujoArr);
			put(BaseMangaItem.MangaGenre.ShoujoAi, ShoujoAiArr);
			put(BaseMangaItem.MangaGenre.Shounen, ShounenArr);
			put(BaseMangaItem.MangaGenre.ShounenAi, ShounenAiArr);
			put(BaseMangaItem.MangaGenre.SliceOfLife, SliceOfLifeArr);
			put(BaseMangaItem.MangaGenre.Sports, SportsArr);
			put(BaseMangaItem.MangaGenre.Supernatural, SupernaturalArr);
			put(BaseMangaItem.MangaGenre.Tragedy, TragedyArr);
			put(BaseMangaItem.MangaGenre.Yaoi, YaoiArr);
			put(BaseMangaItem.MangaGenre.Yuri, YuriArr);
		  }
		};
	
	//
	public long parserId;
	public String title = "";
	public String catalog = "";
	/**
	 * Host prepended by getAbsolutLink to relative cover paths read from dump lines.
	 */
	public String coverHost = "";
	/**
	 * Prefix of each dump-loaded manga's directory: an entry whose unique name is "abc" gets
	 * directory + "abc/".
	 */
	public String directory= "";
	/**
	 * Copied into hostDump by the constructor; dump links are resolved through hostDump, not
	 * through this field.
	 */
	public String host = "";
	
	public int imageID = 0; // ID of the parser image
	
	/**
	 * Lets outside code observe manga page parsing: onBefore runs right before
	 * getMangaCompleteFromString and onAfter right after it, before afterMangaComplete and before
	 * chapters are merged; onLineRead is reached only through mangaComleteReadLine and receives
	 * the live reader along with the current line.
	 */
	public interface OnMangaCompleteListener {
		void onBefore(BaseMangaItem manga);
		void onLineRead(BaseMangaItem manga, String line, BufferedReader reader) throws IOException;
		void onAfter(BaseMangaItem manga);
	}
	
	public boolean deleted = false;
	public String deletedMessage = "";

	
	////Parent links////
	public OnMangaCompleteListener onMangaCompleteListener; 
	/**
	 * Reset to null at the start of every getMangaList call and set to the catalog URL only on the
	 * HTTP path, so it stays null after a dump load or a malformed URL.
	 */
	protected URL mangaListUri;
	/**
	 * Reset at the start of each getChapterPageImage call and left null when the URL cannot be
	 * built.
	 */
	protected URL chapterPageImageUrl;
	
	public boolean isAdultContent = false;
	public boolean useRatingSort = true;
	/**
	 * Cleared and refilled by each dump load with every distinct genre met, in first-seen order.
	 */
	public ArrayList<BaseMangaItem.MangaGenre> usingGenres = new ArrayList<BaseMangaItem.MangaGenre>();
	
	public boolean useTwoHalfePage = false;
	
	/**
	 * Passed as the first argument of GlobalLinksUtils.encodeURLPath for every manga, chapter and
	 * page-image URL built here.
	 */
	public boolean saveURLPercentSymbol = true;
	
	/**
	 * Appended to MangaLink and linkDir respectively before encoding, in getMangaURL and
	 * getChapterURL.
	 */
	protected String mangaUriPostfix = "";
	protected String chapterUriPostfix = "";
	
	/**
	 * Base host for relative links in dump lines; it starts equal to host.
	 */
	public String hostDump = "";
	
	////Dump links////
	static final String URI_DUMPS = "http://catalog-host.example/files/";
	/**
	 * 60*60*24*7*1000 = 604,800,000 ms, one week; the product fits in an int, so it does not
	 * overflow before widening to long. A cached dump older than this is downloaded again.
	 */
	static final long WEEK = 60*60*24*7*1000;
	
	public boolean canSync = true;
	
	/**
	 * sCaption becomes title and dirCaption becomes directory; parseId is unboxed into the long
	 * field, so passing null throws NullPointerException.
	 */
	public ParserClass( String sCaption, String catalog,
						String dirCaption, String host, String coverHost, Long parseId, int imageId)
	{
		// setFollowRedirects is a static setting, so constructing any parser turns redirect
		// following on for every HttpURLConnection created afterwards in the process.
		HttpURLConnection.setFollowRedirects(true);
		title = sCaption;
		this.catalog = catalog;
		directory = dirCaption;
		this.host = host;
		parserId = parseId;
		imageID = imageId;

		hostDump = host;
		this.coverHost = coverHost;
	}
	
	/**
	 * Stamped on each item read by getMangaListFromDump, together with parserId.
	 */
	public String getParserUri(){
		return "org.welvovan.mangawatchman:" + parserId; 
	}
	
	public String getPublicCatalog(){
		return catalog;
	}
	
	/**
	 * Charset used for every reader this class creates, for dumps as well as HTTP bodies; a parser
	 * for a site served in another charset overrides it.
	 */
	public String getEncoding() {
		return "UTF-8";
	}
	
	/**
	 * Returns the local dump file, downloading it first when reDownload is set, when it is
	 * missing, or when it was last modified more than WEEK ago; a file written eight days ago is
	 * fetched again. The download goes to a ".tmp" sibling and is renamed into place only after a
	 * complete copy, so an interrupted transfer never replaces the cached file. When the download
	 * cannot start, the cached file is returned if one exists.
	 */
	public File getDownloadCatalogIfNeeded(boolean reDownload) {
		File result = null;
		// Download dump
		File catalogsDir = new File(GlobalLinksUtils.addPathSlash(ParserClass.AppDirectory)+"catalogs");
		if (!catalogsDir.exists())
			catalogsDir.mkdirs();
		
		String sFileName = catalog.replace(AssetsPref, "");
		result = new File(catalogsDir, sFileName);
		if (reDownload || !result.exists() || result.lastModified() < System.currentTimeMillis()-WEEK) {
			System.out.println("start download catalog: " + title);
			FileOutputStream fos = null;
			InputStream is = GlobalLinksUtils.getStreamFromUri(URI_DUMPS+sFileName, null);
			if (is != null){
				File tmpFile = new File(catalogsDir, sFileName + ".tmp");
				try{
					fos = new FileOutputStream(tmpFile);
					GlobalFilesUtils.copy(is, fos);
					fos.flush();
					fos.close();
					// File.renameTo may refuse to overwrite an existing file on some platforms, so
					// the old catalog is deleted and the rename tried once more; a second failure
					// becomes an IOException handled below.
					if (!tmpFile.renameTo(result)) {
						result.delete();
						if (!tmpFile.renameTo(result))
							throw new IOException("Cannot replace catalog: " + sFileName);
					}
				} catch (IOException e) {
					// The partial temp file is removed, and null is returned even when an older
					// catalog is still on disk.
					tmpFile.delete();
			        e.printStackTrace();
			        result = null;
			        return result;
			    } 
				finally {
					GlobalFilesUtils.closeQuietly(fos);
					GlobalFilesUtils.closeQuietly(is);
				}
			} else if (!result.exists()){
				// Nothing could be downloaded and nothing is cached.
				result = null;
				return result;
			}
		}
		return result;
	}
	
	@Override
	public MangaItems getMangaList() {
		LastGetMangaList = System.currentTimeMillis();
		MangaItems mangaItems = new MangaItems();
		InputStream is = null;
		MangaItems mitems = null;
		mangaListUri = null;
		try {
			
			if (catalog.startsWith(AssetsPref)){
				// Load catalog dump
				File result = getDownloadCatalogIfNeeded(false);
				if (result == null || !result.exists()) {
					mangaItems = null;
				} else {
					InputStream  lmis = new FileInputStream(result);
					// Dump lines are parsed by getMangaListFromDump, which also rebuilds
					// usingGenres.
					mitems = getMangaListFromDump( new BufferedReader(new InputStreamReader(lmis,getEncoding())) );
					lmis.close();
				}
			}else{
				mangaListUri =  new URL(catalog);
				URLConnection forConnection = mangaListUri.openConnection();
				// The catalog must be an http or https URL here; another scheme makes this cast
				// throw ClassCastException, which none of the catch blocks handles. This request
				// sets no timeout and no User-Agent header.
				HttpURLConnection httpForConnection = (HttpURLConnection)forConnection;		
				if (httpForConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					is = httpForConnection.getInputStream();
				}
				if (is != null){
					try{
						mitems = GetMangaListFromString( new BufferedReader(new InputStreamReader(is,getEncoding())) );
					} 
					finally {
						is.close();
					}
				}
			}
			if (mitems != null){
				// Items are copied into the fresh container, so the returned object is not the one
				// the hook or dump loader built.
				for (BaseMangaItem item :mitems)
					mangaItems.add(item);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			mangaItems = null;
		} catch (IOException e) {
			e.printStackTrace();
			mangaItems = null;
		}
		
		return mangaItems;
	}
	
	/**
	 * Lightweight variant of the dump load: only dump catalogs produce entries, any other catalog
	 * gives an empty list, and null means the dump could not be obtained or read. reDownload is
	 * passed through to force a fresh dump.
	 */
	public ArrayList<LightManga> getLightMangaList(boolean reDownload){
		LastGetMangaList = System.currentTimeMillis();
		ArrayList<LightManga> result = null;
		try {
			
			if (catalog.startsWith(AssetsPref)){
				// Load catalog dump
				File resultDump = getDownloadCatalogIfNeeded(reDownload);
				if (resultDump == null || !resultDump.exists()) {
					return null;
				} else {
					InputStream  lmis = new FileInputStream(resultDump);
					// load dump to light items
					result = getLightMangasFromDump( new BufferedReader(new InputStreamReader(lmis,getEncoding())) );
					lmis.close();
				}
			}
			if (result == null)
				result = new ArrayList<LightManga>();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Merges a freshly parsed chapter list into mItem.Chapters, which must be non-null. Each new
	 * chapter is compared with the old chapters in order: an equal linkDir means it is already
	 * known; otherwise an equal title means the old chapter takes the new link; otherwise it is
	 * appended. Old [A(l1), B(l2)] and new [A(l1), B(l3), C(l4)] give [A, B(l3), C]. The existing
	 * chapter objects are kept, so state on them survives. This overload neither sorts nor sets
	 * dates.
	 */
	public boolean getMangaComplete(BaseMangaItem mItem, ArrayList<BaseChapterItem> alDeletedItems, BufferedReader bufferedReader) {
		LastGetMangaComplete = System.currentTimeMillis();
		Boolean bResult = false;
		ArrayList<BaseChapterItem> alOldList = mItem.Chapters;
		
		mItem.Chapters = new ArrayList<BaseChapterItem>();
		try {
			if (onMangaCompleteListener != null)
				onMangaCompleteListener.onBefore(mItem);
			
			bResult = getMangaCompleteFromString(mItem, bufferedReader, null);
			
			if (onMangaCompleteListener != null)
				onMangaCompleteListener.onAfter(mItem);
			// afterMangaComplete runs before the merge, so it sees only the freshly parsed
			// chapters.
			afterMangaComplete(mItem);
			
			ArrayList<BaseChapterItem> alAddedItems = new  ArrayList<BaseChapterItem>();
			for (BaseChapterItem newChapter : mItem.Chapters) {
				BaseChapterItem addedChapter = newChapter;
				for (BaseChapterItem oldChapter : alOldList) {
					// The first old chapter that matches either way decides, so an earlier old
					// chapter with the same title can take the new link even when a later old
					// chapter already has it.
					if (oldChapter.linkDir.equals(newChapter.linkDir))
					{
						addedChapter = null;
						break;
					}else if (oldChapter.title.equals(newChapter.title))
					{
						oldChapter.setLinkDir(newChapter.linkDir);
						addedChapter = null;
						break;
					}
				}
				if (addedChapter != null)
					alAddedItems.add(addedChapter);
			}
			
			alOldList.addAll(alAddedItems);
			
			// Find removed items
			if (bResult && alDeletedItems != null && mItem.Chapters.size() > 0)
				for (BaseChapterItem chItemOld : alOldList) {
					// Deletions are computed only after a successful parse that produced at least
					// one chapter, so an empty or failed parse never reports every chapter as
					// deleted; a chapter is reported when looking it up by link and title in the
					// fresh list returns null.
					BaseChapterItem chItemDel = BaseMangaItem.getChapterFromList(mItem.Chapters, chItemOld.linkDir, chItemOld.title);
					if (chItemDel == null)
						alDeletedItems.add(chItemOld);
				}
			
			// If an IllegalArgumentException escapes the hook, this line is skipped and
			// mItem.Chapters keeps only the freshly parsed chapters.
			mItem.Chapters = alOldList;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			bResult = false;
		}
		return bResult;
	}
	
	@Override
	public boolean getMangaComplete(BaseMangaItem mItem, ArrayList<BaseChapterItem> deletedItems) {
		boolean isOK = getMangaCompleteOld(mItem, deletedItems);
		if (isOK) {
			long time = System.currentTimeMillis();
			if (mItem.StartDate == (long)0){
				mItem.setStartDate(time);
				for (BaseChapterItem chItem : mItem.Chapters)
					chItem.isOldest = true;
			}
			mItem.setLastUpdate(time);
			
			Collections.sort(mItem.Chapters, new BaseMangaItem.ChaptersComparator());
		}
		return isOK;
	}
	
	/**
	 * Overridable; throws MalformedURLException when the encoded link is not a valid URL, which
	 * getMangaCompleteOld turns into false.
	 */
	protected URL getMangaURL(BaseMangaItem mItem) throws MalformedURLException {
		return new URL(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol, mItem.MangaLink + mangaUriPostfix));
	}
	
	/**
	 * Fetches the manga page with the shared User-Agent, retrying once, and decodes it through
	 * getInputEncoding before parsing and merging; it returns true only when the parse hook
	 * reports success.
	 */
	protected boolean getMangaCompleteOld(BaseMangaItem mItem, ArrayList<BaseChapterItem> deletedItems) {
		LastGetMangaComplete = System.currentTimeMillis();
		Boolean bResult = false;
		ArrayList<BaseChapterItem> alOldList = mItem.Chapters;
		
		// Same merge as getMangaComplete with a reader, but the page is fetched over HTTP first.
		// On a connection failure or a non-OK response the old list is put back; on other early
		// returns mItem.Chapters is left as the new list.
		mItem.Chapters = new ArrayList<BaseChapterItem>();
		try {
			URL mangaCompleteUri = getMangaURL(mItem);
			InputStream is = null;
			HttpURLConnection httpMangaConnection = null;
			// Starts as 200 only so the variable is assigned; it is overwritten by the real status
			// before use, or the method returns.
			int responseCode = HttpURLConnection.HTTP_OK;
			try {
				httpMangaConnection = (HttpURLConnection)mangaCompleteUri.openConnection();
				httpMangaConnection.setConnectTimeout(TIMEOUT_CONNECTION);
				setCookieContent(httpMangaConnection);
				responseCode = httpMangaConnection.getResponseCode();
				// getResponseCode returns -1 when the reply is not valid HTTP; the request is
				// repeated once on a new connection with the same timeout and header, and a second
				// -1 falls through to the non-OK branch.
				if (responseCode == -1){
					httpMangaConnection = (HttpURLConnection)mangaCompleteUri.openConnection();
					httpMangaConnection.setConnectTimeout(TIMEOUT_CONNECTION);
					setCookieContent(httpMangaConnection);
					responseCode = httpMangaConnection.getResponseCode();
				}
	        } catch(Exception e) {
	            e.printStackTrace();
	            mItem.Chapters = alOldList;
	            return false;
	        }
			if (responseCode != HttpURLConnection.HTTP_OK){
				mItem.Chapters = alOldList;
				return false;
			} else {
				is = getInputEncoding(httpMangaConnection);
				if (is != null){
					if (onMangaCompleteListener != null)
						onMangaCompleteListener.onBefore(mItem);
					
					// pageList is null here, as in every call this class makes to the hook.
					bResult = getMangaCompleteFromString(mItem, new BufferedReader(new InputStreamReader(is,getEncoding())) , null);
					is.close();
					
					if (onMangaCompleteListener != null)
						onMangaCompleteListener.onAfter(mItem);
					afterMangaComplete(mItem);

					ArrayList<BaseChapterItem> alAddedItems = new  ArrayList<BaseChapterItem>();
					for (BaseChapterItem newChapter : mItem.Chapters) {
						BaseChapterItem addedChapter = newChapter;
						for (BaseChapterItem oldChapter : alOldList) {
							if (oldChapter.linkDir.equals(newChapter.linkDir))
							{
								addedChapter = null;
								break;
							}else if (oldChapter.title.equals(newChapter.title))
							{
								oldChapter.setLinkDir(newChapter.linkDir);
								addedChapter = null;
								break;
							}
						}
						if (addedChapter != null)
							alAddedItems.add(addedChapter);
					}
					
					alOldList.addAll(alAddedItems);
					
					// Find removed items
					if (bResult && deletedItems != null && mItem.Chapters.size() > 0)
						for (BaseChapterItem chItemOld : alOldList) {
							BaseChapterItem chItemDel = BaseMangaItem.getChapterFromList(mItem.Chapters, chItemOld.linkDir, chItemOld.title);
							if (chItemDel == null)
								deletedItems.add(chItemOld);
						}
					
					mItem.Chapters = alOldList;
				} else {
					platformWrap.log(0,"ParserClass", "ERROR Input Stream is null");
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			bResult = false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			bResult = false;
		} catch (IOException e) {
			e.printStackTrace();
			bResult = false;
		}		
		return bResult;
	}
	
	/**
	 * Subclasses that read the page line by line can call this to pass each line to the listener;
	 * it does nothing without a listener.
	 */
	protected void mangaComleteReadLine(BaseMangaItem item, String line, BufferedReader reader) throws IOException
	{
		if (onMangaCompleteListener != null)
			onMangaCompleteListener.onLineRead(item, line, reader);
	}
	
	/**
	 * Empty hook; runs after onAfter in both merge paths and in getMangaCompleateFromReader.
	 */
	protected void afterMangaComplete(BaseMangaItem manga){}
		
	@Override
	public boolean getChapterComplete(BaseChapterItem chItem, String mangaLink) {
		boolean result = getChapterCompleteOld(chItem);
		return result;
	}

	protected URL getChapterURL(BaseChapterItem chItem) throws MalformedURLException {
		return new URL(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol, chItem.linkDir + chapterUriPostfix));
	}


	/**
	 * Pages are cleared first, so any failure leaves the chapter with no pages. Both header hooks
	 * are applied, the general one then the chapter one, to the first connection and to the single
	 * retry on -1. A non-OK status only logs and returns false.
	 */
	public boolean getChapterCompleteOld(BaseChapterItem chItem) {
		LastGetChapterComplete = System.currentTimeMillis();
		boolean bResult = false;
		chItem.clearPages();
		try {
			URL chapterCompleteUri = getChapterURL(chItem);
			HttpURLConnection httpMangaConnection = (HttpURLConnection) chapterCompleteUri.openConnection();
			httpMangaConnection.setConnectTimeout(TIMEOUT_CONNECTION);
			setCookieContent(httpMangaConnection);
			setCookieContentForChapter(httpMangaConnection, chItem);
			int responseCode = httpMangaConnection.getResponseCode();
			if (responseCode == -1){
				httpMangaConnection = (HttpURLConnection) chapterCompleteUri.openConnection();
				httpMangaConnection.setConnectTimeout(TIMEOUT_CONNECTION);
				setCookieContent(httpMangaConnection);
				setCookieContentForChapter(httpMangaConnection, chItem);
				responseCode = httpMangaConnection.getResponseCode();
			}
			if (responseCode != HttpURLConnection.HTTP_OK) {
				platformWrap.log(0,"ParserClass", "ERROR Response code not HTTP OK");
			} else {
				InputStream is = getInputEncoding(httpMangaConnection);
				if (is == null) {
					platformWrap.log(0,"ParserClass", "ERROR Input Stream is null");
				} else {
					try {
						// Read the whole page into a buffer
						platformWrap.log(2,"ParserClass", "*************BEGIN LOAD PAGE******************");
						StringBuilder sb = new StringBuilder();
						BufferedReader reader = new BufferedReader(new InputStreamReader(is,getEncoding()));
						String str;
						while ((str = reader.readLine()) != null) {
							// readLine drops line terminators and nothing is put back, so lines
							// are joined directly: "<a>" then "<b>" become "<a><b>"; marker
							// strings passed to the extraction helpers must not depend on line
							// breaks.
							sb.append(str);
						}
						platformWrap.log(2,"ParserClass", "*************END LOAD PAGE******************");
						// The base hook returns false, so a parser that does not override it
						// always reports failure here.
						bResult = getChapterCompleteFromString(chItem, sb);

					} finally {
						is.close();
					}

				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			bResult = false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			bResult = false;
		} catch (IOException e) {
			e.printStackTrace();
			bResult = false;
		}
		return bResult;
	}
	/**
	 * Picks the decoder from the Content-Encoding header, ignoring case: gzip and deflate are
	 * unwrapped, and any other or absent value gives the raw body stream. GZIPInputStream reads
	 * the gzip header in its constructor, so a corrupt header throws IOException from this method.
	 */
	public InputStream getInputEncoding(HttpURLConnection httpMangaConnection) throws IOException {
		InputStream is;
	    String contentEncoding = httpMangaConnection.getContentEncoding();
	    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
	      is = new GZIPInputStream(httpMangaConnection.getInputStream());
	    	
	    } else if (contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")) {
	    	// nowrap set to true expects raw deflate data with no zlib header or checksum.
	    	Inflater inf = new Inflater(true);
	    	is = new InflaterInputStream(httpMangaConnection.getInputStream(), inf);
	    } else {
	    	is = httpMangaConnection.getInputStream();
	    }
		return is;
	}

	@Override
	public String getChapterPageImage(String sUri) {
		String result = null;
		chapterPageImageUrl = null;
		try {
			chapterPageImageUrl = new URL(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol, sUri));
			HttpURLConnection httpMangaConnection = (HttpURLConnection) chapterPageImageUrl.openConnection();
			httpMangaConnection.setConnectTimeout(TIMEOUT_CONNECTION);
			setCookieContent(httpMangaConnection);
			int responseCode = httpMangaConnection.getResponseCode();
			if (responseCode == -1){
				httpMangaConnection = (HttpURLConnection) chapterPageImageUrl.openConnection();
				httpMangaConnection.setConnectTimeout(TIMEOUT_CONNECTION);
				setCookieContent(httpMangaConnection);
				responseCode = httpMangaConnection.getResponseCode();
			}
			if (responseCode != HttpURLConnection.HTTP_OK) {
				platformWrap.log(0,"ParserClass", "ERROR Response code not HTTP OK");
			} else {
				InputStream is = getInputEncoding(httpMangaConnection);
				if (is == null) {
					platformWrap.log(0,"ParserClass", "ERROR Input Stream is null");
				} else {
					try {
						// Read the whole page into a buffer
						platformWrap.log(2,"ParserClass", "*************BEGIN LOAD PAGE******************");
						StringBuilder sb = new StringBuilder();
						BufferedReader reader = new BufferedReader(new InputStreamReader(is,getEncoding()));
						String str;
						while ((str = reader.readLine()) != null) {
							sb.append(str);
						}
						platformWrap.log(2,"ParserClass", "*************END LOAD PAGE******************");
						result = getPageImageFromString(sb);

					} finally {
						is.close();
					}

				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			result = null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	// IMPLEMENTIONS
	protected boolean getChapterCompleteFromString( BaseChapterItem chItem, StringBuilder sb){
		return false;
	}

	/**
	 * Override to return the image location found in the joined page text.
	 */
	protected String getPageImageFromString( StringBuilder sb){
		return "";
	}


	/**
	 * Builds full items from dump lines, stamping each with parserId and getParserUri(); an
	 * IOException mid-read returns null and drops items already parsed.
	 */
	public MangaItems getMangaListFromDump(BufferedReader bufferedReader){
		MangaItems result = new MangaItems();
		usingGenres.clear();
		try {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				BaseMangaItem mItem;
				// A badly formed line is skipped, and the load goes on with the next one.
				try {
					mItem = getMangaFromDumpLine(line);
				} catch (StringIndexOutOfBoundsException e) {
					e.printStackTrace();
					continue;
				}
				// Genres are collected from every kept item, so usingGenres ends as the distinct
				// genres present in the catalog.
				for (BaseMangaItem.MangaGenre genre : mItem.GenreList)
				{
					if (usingGenres.indexOf(genre) < 0)
						usingGenres.add(genre);
				}
				mItem.parserId = parserId;
				mItem.parserUri = getParserUri();
				result.add(mItem);
			}
	    } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }
		return result;
	}
	
	/**
	 * Unlike getMangaListFromDump, a line with fewer than six semicolons is not skipped here: the
	 * StringIndexOutOfBoundsException from getLightMangaFromDumpLine leaves this method and also
	 * getLightMangaList.
	 */
	public ArrayList<LightManga> getLightMangasFromDump(BufferedReader bufferedReader){
		ArrayList<LightManga> result = new ArrayList<LightManga>();
		usingGenres.clear();
		try {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				LightManga lmItem = getLightMangaFromDumpLine(line);
				for (BaseMangaItem.MangaGenre genre : lmItem.genres)
				{
					if (usingGenres.indexOf(genre) < 0)
						usingGenres.add(genre);
				}
				result.add(lmItem);
			}
	    } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }
		return result;
	}
	
	/**
	 * Splits one dump line at the first six semicolons; the seventh field takes the rest of the
	 * line, so a cover path may itself contain semicolons. With fewer than six, indexOf returns -1
	 * and substring throws StringIndexOutOfBoundsException, which getMangaListFromDump catches to
	 * skip the line.
	 */
	BaseMangaItem getMangaFromDumpLine(String sLine){
		int posStart = 0;
		int posEnd = sLine.indexOf(';', posStart);
		
		String link = getAbsolutLink(sLine.substring(posStart, posEnd), hostDump);
		// The unique name is the link's last path segment without query, with ':' and '?' removed:
		// a link ending "/m/a:b" gives "ab", which also names the item's directory.
		String sUniq = getPageName(link).replace(":","").replace("?",""); 
		
		posStart = posEnd + 1;
		posEnd = sLine.indexOf(';', posStart);
		String sTitle = sLine.substring(posStart, posEnd);
		
		posStart = posEnd + 1;
		posEnd = sLine.indexOf(';', posStart);
		String sRating = sLine.substring(posStart, posEnd);
		
		posStart = posEnd + 1;
		posEnd = sLine.indexOf(';', posStart);
		String sStatus = sLine.substring(posStart, posEnd);
		
		posStart = posEnd + 1;
		posEnd = sLine.indexOf(';', posStart);
		String genreLine = sLine.substring(posStart, posEnd);
		
		posStart = posEnd + 1;
		posEnd = sLine.indexOf(';', posStart);
		String author = sLine.substring(posStart, posEnd);
		
		String typeImage = sLine.substring(posEnd + 1);
		
		// link;title;rating;status;genre;author;typeImage
		
		int rating = 0;
		int status = 0;
		try{
			// Both numbers reset to 0 if either fails: rating "5" with status "x" parses 5, then
			// the status error sets both back to 0.
			rating = Integer.parseInt(sRating);
			status = Integer.parseInt(sStatus);
		}catch(NumberFormatException e)
		{
			e.printStackTrace();
			rating = 0;
			status = 0;
		}
		
		BaseMangaItem mItem = BaseMangaItem.CreateMangaItem();
		
		mItem.setTitle(sTitle);
		mItem.setAuthor(author);
		mItem.setMangaLink(link);
		mItem.setRating(rating);
		mItem.setStatus(status);
		mItem.setUniq(sUniq);
		
		mItem.setDirectory(directory + sUniq + "/");
		// Relative cover paths are resolved against coverHost rather than hostDump.
		mItem.setImageLink( getAbsolutLink(typeImage, coverHost));
		mItem.setGenreLine(genreLine);
		return mItem;
	}
	
	/**
	 * Same field layout as getMangaFromDumpLine, but the link stays as written, rating and status
	 * stay text and nothing is resolved against a host; LightManga.setGenres receives the raw
	 * genre field.
	 */
	LightManga getLightMangaFromDumpLine(String sLine){
		LightManga lmItem = new LightManga(this);
		
		int posStart = 0;
		int posEnd = sLine.indexOf(';', posStart);
		lmItem.link = sLine.substring(posStart, posEnd);
		
		posStart = posEnd + 1;
		posEnd = sLine.indexOf(';', posStart);
		lmItem.title = sLine.substring(posStart, posEnd);
		
		posStart = posEnd + 1;
		posEnd = sLine.indexOf(';', posStart);
		lmItem.rating = sLine.substring(posStart, posEnd);
		
		posStart = posEnd + 1;
		posEnd = sLine.indexOf(';', posStart);
		lmItem.status = sLine.substring(posStart, posEnd);
		
		posStart = posEnd + 1;
		posEnd = sLine.indexOf(';', posStart);
		lmItem.setGenres(sLine.substring(posStart, posEnd));
		
		posStart = posEnd + 1;
		posEnd = sLine.indexOf(';', posStart);
		lmItem.author = sLine.substring(posStart, posEnd);
		
		lmItem.cover = sLine.substring(posEnd + 1);
		return lmItem;
	}
	
	public String getPageItemSecondHalf(String UrlPage){
		return null;
	}
	
	/**
	 * Only the User-Agent header is set, to a desktop browser string; it is applied to manga,
	 * chapter and page-image requests and their retries, but not to the catalog request in
	 * getMangaList. Overrides can add other headers.
	 */
	public void setCookieContent(HttpURLConnection connection){
		connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.97 Safari/537.11");
	}
	
	/**
	 * Empty hook applied to chapter requests only, after setCookieContent, so a header it sets
	 * with setRequestProperty replaces one of the same name set there.
	 */
	public void setCookieContentForChapter(HttpURLConnection connection, BaseChapterItem chItem){
	}

	////PRIVATE IMPLEMENTATIONS/////
	protected MangaItems GetMangaListFromString( BufferedReader bufferedReader){
		// Returning null makes getMangaList yield an empty list for a URL catalog.
		return null;
	}
	
	/**
	 * Parses an already open reader without merging: mItem.Chapters is neither replaced nor reset,
	 * so the hook works on the list already there. The reader is closed after the hook, and an
	 * IOException from closing is only printed. Dates and sorting follow the same first-load rule
	 * as getMangaComplete, only on success.
	 */
	public boolean getMangaCompleateFromReader(BaseMangaItem mItem, BufferedReader bufferedReader) {
		if (onMangaCompleteListener != null)
			onMangaCompleteListener.onBefore(mItem);
		
		Boolean bResult = false;
		try {
			bResult = getMangaCompleteFromString(mItem, bufferedReader, null);
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (onMangaCompleteListener != null)
			onMangaCompleteListener.onAfter(mItem);

		afterMangaComplete(mItem);
		
		if (bResult) {
			long time = System.currentTimeMillis();
			if (mItem.StartDate == (long)0){
				mItem.setStartDate(time);
				for (BaseChapterItem chItem : mItem.Chapters)
					chItem.isOldest = true;
			}
			mItem.setLastUpdate(time);
			
			Collections.sort(mItem.Chapters, new BaseMangaItem.ChaptersComparator());
		}
		return bResult;
	}
	
	/**
	 * The merge methods read the chapters this leaves in mItem.Chapters; every call made here
	 * passes null for pageList.
	 */
	protected abstract Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader bufferedReader, ArrayList<String> pageList);
		
	public abstract String getDirectoryName();
	///BASE Functions
	
	public static String getLineValue(String sLine, String beforeUniq, String sBeforeContent, String sEndContent){
		// Returns the trimmed text between sBeforeContent and the next sEndContent, but only on a
		// line that contains beforeUniq; sBeforeContent is searched from the start of the line,
		// not after beforeUniq. Null comes back for a null line, a missing marker or nothing
		// between the markers. For "v=a; id=1 v=b;" with "id=1", "v=" and ";" it returns "a".
		if (sLine == null)
			return null;
		String result = null;
		int  indexStart = -1;
		int  indexEnd = -1;
		int  beforeUniqIndex = sLine.indexOf(beforeUniq);
		if (beforeUniqIndex >=0 ){
			indexStart = sLine.indexOf(sBeforeContent);
			if (indexStart >= 0){
				indexEnd = sLine.indexOf(sEndContent, indexStart + sBeforeContent.length());
				if (indexEnd > indexStart + sBeforeContent.length()){
					result = sLine.substring(indexStart + sBeforeContent.length(), indexEnd).trim();
				}
			}
		}
		return result;	
	}
	
	/**
	 * Searches from startIndex; beforeUniq found at position 0 counts as absent because the test
	 * is > 0. sBeforeContent is searched after beforeUniq, and the result is not trimmed. For
	 * x<img src="p1.jpg"> with "<img", src=" and a double quote it returns p1.jpg.
	 */
	public static String getLineValueSB(StringBuilder sb, String beforeUniq, String sBeforeContent, String sEndContent, int startIndex) {
		int  indexStart = -1;
		int  indexEnd = -1;
		int  beforeUniqIndex = sb.indexOf(beforeUniq, startIndex);
		if (beforeUniqIndex > 0 ){
			indexStart = sb.indexOf(sBeforeContent, beforeUniqIndex);
			indexStart += sBeforeContent.length();
			indexEnd = sb.indexOf(sEndContent, indexStart);
			if (indexStart >= 0 && indexEnd >= 0){
				return  sb.substring(indexStart, indexEnd);
			}
		}
		return null;
	}
	
	/**
	 * Collects every value between sBeforeContent and sEndContent whose opening marker lies after
	 * beforeUniq and before the first sEndLoop after it, wrapping each in beforeWord and
	 * afterWord. For "#<ul><li>a</li><li>b</li></ul>" with "<ul>", "<li>", "</li>", "</ul>", "p/"
	 * and ".jpg" it adds "p/a.jpg" and "p/b.jpg". Nothing is added when beforeUniq is missing or
	 * at position 0, or when sEndLoop is missing.
	 */
	public static void getPagesList(StringBuilder sb, ArrayList<String> pageList,
			String beforeUniq, String sBeforeContent, String sEndContent, String sEndLoop, 
			String beforeWord, String afterWord){
		
		int beforeUniqIndex = sb.indexOf(beforeUniq);
		if (beforeUniqIndex > 0 ){
			int endcontentIndex = sb.indexOf(sEndLoop, beforeUniqIndex);
			beforeUniqIndex = sb.indexOf(sBeforeContent, beforeUniqIndex);
			
			int sBeforeContentSize = sBeforeContent.length();  
			while ((beforeUniqIndex > 0) && beforeUniqIndex < endcontentIndex){
				int indexStart = beforeUniqIndex + sBeforeContentSize;
				int indexEnd = sb.indexOf(sEndContent, indexStart);
				if (indexEnd < 0)
					break;
				String page  = beforeWord + sb.substring(indexStart, indexEnd) + afterWord;
				pageList.add(page);
				beforeUniqIndex = sb.indexOf(sBeforeContent, indexStart);
			}
		}
	}
	
	/**
	 * Like getLineValue, but sBeforeContent is searched only after the end of beforeUniq: for
	 * "v=a; id=1 v=b;" with "id=1", "v=" and ";" it returns "b" where getLineValue returns "a".
	 * sLine must not be null.
	 */
	public static String getLineValueAfterUniq(String sLine, String beforeUniq, String sBeforeContent, String sEndContent){
		String result = null;
		int  indexStart = sLine.indexOf(beforeUniq);
		if (indexStart >= 0){
			indexStart = sLine.indexOf(sBeforeContent, indexStart + beforeUniq.length());
			indexStart += sBeforeContent.length();
			int  indexEnd = sLine.indexOf(sEndContent, indexStart);
			if (indexEnd > indexStart){
					result = sLine.substring(indexStart, indexEnd).trim();
			}
		}
		return result;	
	}

	/**
	 * Returns null if either argument is null. A link starting with "http" is returned as is,
	 * trimmed; any other link gets a leading slash if it lacks one and is appended to host after
	 * GlobalLinksUtils.delPathSlash, so "m/abc" becomes delPathSlash(host) + "/m/abc".
	 */
	public static String getAbsolutLink(String link, String host){
		if (link == null || host == null)
			return null;
		String sURI = link;
		String result;
		if (!sURI.startsWith("http"))
		{
			if (sURI.length() == 0 || sURI.charAt(0) != '/')
				sURI = "/" + sURI;
			result = GlobalLinksUtils.delPathSlash(host) + sURI;
		}else
			result = sURI;
		return result.trim(); 
	}
	
	/**
	 * Returns the last path segment without its query: "/m/abc/" and "/m/abc?x=1" both give "abc".
	 * One trailing slash is dropped first; a slash inside the query counts, so "/m/abc?r=a/b"
	 * gives "b".
	 */
	public static String getPageName(String sURI) {
		String sUI = sURI.trim();
		if (sUI.endsWith("/"))
			sUI = sUI.substring(0, sUI.length()-1);
		
		int indexStart = sUI.lastIndexOf("/") + 1;
		int indexEnd = sUI.indexOf("?", indexStart);
		if (indexEnd < 0)
			indexEnd = sUI.length();
		return sUI.substring(indexStart, indexEnd); 
	}
	
	/**
	 * Appends '&' when the builder already holds '?' and '?' otherwise, with name and value
	 * URL-encoded as UTF-8: "list" plus ("page","2") then ("q","a b") gives "list?page=2&q=a+b".
	 */
	public static void addGetParam(StringBuilder link, String name, String value) throws UnsupportedEncodingException	{
		if (link.indexOf("?") >= 0)
			link.append("&");
		else
			link.append("?");
		link.append(URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
	}
	
	/**
	 * Matching is exact and case-sensitive, so "en" maps to 100 like an unknown code; a null
	 * argument throws NullPointerException.
	 */
	public static int getLangIndex(String sChapterLang) {
		return  sChapterLang.equals(ParserClass.ENGLISH)  ? 0 : 
			sChapterLang.equals(ParserClass.RUSSIAN)    ? 1 :
			sChapterLang.equals(ParserClass.GERMANY)      ? 2 :
			sChapterLang.equals(ParserClass.SPANISH)      ? 3 :
			sChapterLang.equals(ParserClass.FRANCH)       ? 4 :
			sChapterLang.equals(ParserClass.ITALIAN)      ? 5 :
			sChapterLang.equals(ParserClass.CHINESE)      ? 6 :
			sChapterLang.equals(ParserClass.TURKISH)      ? 7 :
			sChapterLang.equals(ParserClass.ARABIC)       ? 8 :
			sChapterLang.equals(ParserClass.INDONESIA)    ? 9 : 100; 
	}

	
	/**
	 * Maps one genre word onto the item: the word is lowercased and trimmed, and the first genre
	 * not yet on the item whose array contains it is added. If nothing matches, "completed" sets
	 * Status to 2, the Arabic entry sets Status to 1, "18_плюс" sets Mature to 1 and
	 * "mature_shoujo" sets Mature and adds Shoujo; every other word changes nothing. A null genre
	 * throws NullPointerException.
	 */
	public static void addGenreFromString(BaseMangaItem item, String genre	){
		if (genre.equals(ParserClass.NONE))
			return;
		
		String sLowGenre = genre.toLowerCase().trim();
		
		for ( BaseMangaItem.MangaGenre genreEnum: MangaGenreStr.keySet()){
			String[] strArr = MangaGenreStr.get(genreEnum);
			// Genres already on the item are skipped, so a second word for the same genre, or a
			// word like "samurai" whose genre is already set, falls through to the word list below
			// and is ignored.
			if (item.GenreList.indexOf(genreEnum) < 0){
				if( isEq(sLowGenre, strArr)){
					item.addGenre(genreEnum);
					return;
				}
			}
		}
		
		// Other
		if (sLowGenre.equals("completed"))						// Completed 	
			item.Status = 2;
		else if (sLowGenre.equals("مكتملة"))	 					// Complete (Arabic)
			item.Status = 1; 
		else if (sLowGenre.equals("18_плюс"))					// 18+ (Russian) 	
			item.Mature = 1;
		else if (sLowGenre.equals("mature_shoujo"))				// Mature shōjo 
		{item.Mature = 1;item.addGenre(BaseMangaItem.MangaGenre.Shoujo);} 
		else if (sLowGenre.equals("game"));						// GAME
		else if (sLowGenre.equals("smut"));						// Smut
		else if (sLowGenre.equals("postapo"));					//PostApo
		else if (sLowGenre.equals("postapocalypse"));			//PostApocalypse
		else if (sLowGenre.equals("music"));					//Music
		else if (sLowGenre.equals("música"));					//Música
		else if (sLowGenre.equals("paropunk"));					//Paropunk
		else if (sLowGenre.equals("heroicfantasy"));			//HeroicFantasy
		else if (sLowGenre.equals("heroic_fantasy"));			//Heroic Fantasy
		else if (sLowGenre.equals("thriller"));			// thriller
		else if (sLowGenre.equals("haha"));			// haha
		else if (sLowGenre.equals("detective"));		// detective
		else if (sLowGenre.equals("maho-shoujo"));		// Maho-shoujo
		else if (sLowGenre.equals("sbornik"));			// сборник
		else if (sLowGenre.equals("samurai"));			// самурайский боевик
		else if (sLowGenre.equals("codomo"));			// codomo
		else if (sLowGenre.equals("military"));			// military
		else if (sLowGenre.equals("super power"));		// super power
		else if (sLowGenre.equals("parody"));			//  parody
		else if (sLowGenre.equals("dementia"));			//  dementia
		else if (sLowGenre.equals("vampire"));			//  vampire
		else if (sLowGenre.equals("vampires"));			//  vampires
		else if (sLowGenre.equals("anime"));			//   anime
		else if (sLowGenre.equals("werewolf"));			//  werewolf
		else if (sLowGenre.equals("demons"));			//   demons
		else if (sLowGenre.equals("demon"));			//   demon
		else if (sLowGenre.equals("manhwa"));			//   manhwa
		else if (sLowGenre.equals("manhua"));			//   manhua
		else if (sLowGenre.equals("medical"));			//   medical
		else if (sLowGenre.equals("cooking"));			//   cooking
		else if (sLowGenre.equals("science fiction"));	//   science fiction
		else if (sLowGenre.equals("live action"));		//   live action
		else if (sLowGenre.equals("completed"));		//   completed
		else if (sLowGenre.equals("cooking"));			//   cooking
		else if (sLowGenre.equals("romance  shoujo"));	//   romance shoujo
		else if (sLowGenre.equals("suspense"));			//   suspense
		
		else if (sLowGenre.equals("police"));			//   police
		else if (sLowGenre.equals("violence"));			//   violence
		else if (sLowGenre.equals("reverse harem)"));	//   reverse harem
		else if (sLowGenre.equals("pervers"));			//   pervers
		else if (sLowGenre.equals("terror"));			//   terror
		else if (sLowGenre.equals("comics"));			//   comics
		else if (sLowGenre.equals("lycee"));			//   lycee

	}
	
	/**
	 * Exact, case-sensitive comparison, so callers must pass the already lowercased word.
	 */
	static boolean isEq(String sGenreLow, String strArr[]){
		boolean result = false;
		for ( String str : strArr)
			if (str.equals(sGenreLow))
			{
				result = true;
				return result;
			}
		return result;
	}
	
	public void clearChapterCahceIfNeeded(BaseMangaItem manga, BaseChapterItem chapter)
	{
	}

	/**
	 * The base class supplies no test template and returns null.
	 */
	public MangaTestTemplate getTestTemplate() {
		return null;
	}
	
}
