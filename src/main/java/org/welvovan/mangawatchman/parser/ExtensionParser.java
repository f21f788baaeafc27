package org.welvovan.mangawatchman.parser;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.LightManga;

public class ExtensionParser extends ParserClass {
	public final static String KEY_TITLE = "title";
	public static final String KEY_FOLDER = "folder";
	public final static String KEY_LOGO = "logo";
	public final static String KEY_CATALOG = "catalog";
	public final static String KEY_LANGUAGE = "lang";
	public final static String KEY_IS_MATURE = "is_mature";
	public final static String KEY_URI = "uri";
	public final static String KEY_PREFS = "prefs";
	public final static String KEY_EMAIL = "email";
	public final static String KEY_CONF_LINK = "config_link";
	public final static String KEY_DUMP_LINK = "dump_link";
	public final static String KEY_PARSER_ID = "parser_id";
	private final ApplicationEx app;
	public String contentUri;
	public String folderName;
	public String prefs;
	public String email;
	public long id = Long.MAX_VALUE;
	public String logo;
	public String language;
	Bitmap logoBitmap;
	public static final String ACTION_CHECK_EXTENSIONS = "mangawatcher.extension.CHECK_EXTENTIONS";
	public static final String EXTENSION_URI = "extension_uri";
	public static final String ACTION_CONFIRM = "org.welvovan.mangawatchman.CONFIRM";
	public static final String CONTENT = "content://";
	public static final String ASSET = "asset://";

	public ExtensionParser(ApplicationEx app, String uri, String title, String catalog, String folderName, String logo, String language, long parserId) {
		// The catalog's host is passed for both host arguments, the image id is 0, and storage
		// goes under ApplicationEx.AppDir plus the folder name.
		super(title, catalog, ApplicationEx.AppDir + folderName, GlobalLinksUtils.getUrlHost(catalog), GlobalLinksUtils.getUrlHost(catalog), parserId, 0);
		this.app = app;
		contentUri = uri;
		this.folderName = folderName;
		this.logo = logo;
		this.language = language;
	}

	@Override
	public String getDirectoryName() {
		return folderName;
	}

	@Override
	public String getParserUri() {
		return contentUri;
	}

	@Override
	public String getLanguage() {
		return language;
	}

	@Override
	public ArrayList<LightManga> getLightMangaList(boolean forceRedownload) {
		// Stays null, rather than becoming an empty list, when the provider returns no cursor or
		// no rows.
		ArrayList<LightManga> mItems = null;
		Cursor c = app.getContentResolver().query(Uri.parse(CONTENT + contentUri + "/mangas"), null, null, null, null);
		if (c != null && c.moveToNext()) {
			mItems = new ArrayList<LightManga>();
			do {
				LightManga manga = new LightManga(this);
				// Columns 0 to 6 are read as link, title, author, genres, cover, rating and
				// status.
				loadLightManga(c, manga);
				mItems.add(manga);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return mItems;
	}

	@Override
	public boolean getMangaComplete(BaseMangaItem mItem, ArrayList<BaseChapterItem> currentChapters) {
		String url = CONTENT + contentUri + "/mangas/get?link=";
		Cursor c = null;
		try {
			url += URLEncoder.encode(mItem.MangaLink, "UTF-8");
			c = app.getContentResolver().query(Uri.parse(url), null, null, null, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		boolean isComplete = false;
		if (c != null && c.moveToFirst()) {
			isComplete = true;
			long currentTime = System.currentTimeMillis();
			// New chapters get dates currentTime, currentTime+1, currentTime+2 and so on in row
			// order, so the dates never tie.
			int dateOffset = 0;
			// the first row carries the description, the following rows are chapters
			mItem.setDescription(c.getString(1));
			while (c.moveToNext()) {
				String title = c.getString(0);
				String link = c.getString(1);
				String storeDir = mItem.Directory + GlobalFilesUtils.createValidFileName(title);
				// A chapter already known by title, link and directory is kept untouched. Only
				// unseen rows are added.
				BaseChapterItem chapter = mItem.getChapterBy(title, link, storeDir);
				if (chapter == null) {
					chapter = BaseChapterItem.CreateChapterItem();
					chapter.setTitle(title);
					chapter.setLinkDir(link);
					chapter.setStoreDir(storeDir);
					mItem.Chapters.add(chapter);
					chapter.setDate(currentTime + (dateOffset++));
				}
			}
			// On the first successful load (StartDate 0), every chapter present at that moment is
			// marked isOldest.
			if (mItem.StartDate == 0) {
				mItem.setStartDate(currentTime);
				for (BaseChapterItem ch : mItem.Chapters)
					ch.isOldest = true;
			}
			mItem.setLastUpdate(currentTime);
			Collections.sort(mItem.Chapters, new BaseMangaItem.ChaptersComparator());
		}
		if (c != null)
			c.close();
		return isComplete;
	}

	@Override
	public boolean getChapterComplete(BaseChapterItem chapter, String mangaLink) {
		String url = CONTENT + contentUri + "/chapters/get?link=";
		Cursor c = null;
		try {
			url += URLEncoder.encode(chapter.linkDir, "UTF-8");
			c = app.getContentResolver().query(Uri.parse(url), null, null, null, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Pages are cleared before the result is checked, so a failed query leaves the chapter
		// with no pages.
		chapter.pages.clear();
		if (c != null && c.moveToFirst()) {
			do {
				String linkToPage = c.getString(0);
				String linkToImage = c.getString(1);
				// Column 1 (the image) is passed first and column 0 (the page link) second.
				chapter.addPage(linkToImage, linkToPage);
			} while (c.moveToNext());
			c.close();
			return true;
		}
		if (c != null)
			c.close();
		return false;
	}

	@Override
	public String getChapterPageImage(String linkToPage) {
		String url = CONTENT + contentUri + "/page/get?link=";
		Cursor c = null;
		try {
			url += URLEncoder.encode(linkToPage, "UTF-8");
			c = app.getContentResolver().query(Uri.parse(url), null, null, null, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String image = null;
		if (c != null && c.moveToFirst()) {
			image = c.getString(0);
		}
		if (c != null)
			c.close();
		return image;
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader file, ArrayList<String> currentChapters) {
		return null;
	}

	public void loadLogo(final ImageView image) {
		// The tag records which logo the view expects, so a late callback for a different logo,
		// such as on a recycled view, is ignored.
		image.setTag(logo);
		// Shows the cached bitmap at once, or clears the view to null while loading.
		image.setImageBitmap(logoBitmap);

		if (logoBitmap == null) {
			// The logo is cached on disk under CoversDir as the folder name plus ".jpg".
			String saveLogo = ApplicationEx.CoversDir + folderName + ".jpg";
			BitmapHackFactory.OnBitmapDecodeListener decoder = null;
			if (logo.startsWith(ASSET)) {
				decoder = new BitmapHackFactory.OnBitmapDecodeListener() {
					@Override
					public Bitmap getDecodeBitmap(String loadUri, String saveUri) {
						try {
							AssetFileDescriptor d = app.getContentResolver().openAssetFileDescriptor(Uri.parse(CONTENT + contentUri + "/" + logo.replace(ASSET, "")), null);
							if (d != null) {
								InputStream fd = d.createInputStream();
								return BitmapFactory.decodeStream(fd);
							}

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						return null;
					}
				};
			}
			BitmapHackFactory.loadBitmapAsync(logo, saveLogo, decoder, new ImageDownloader.OnImageLoadedListener() {
				@Override
				public void imageLoaded(String url, String saveUri, Bitmap bitmap) {
					// The bitmap is stored and shown only if the view still carries this logo's
					// tag.
					if (url.equals(image.getTag())) {
						logoBitmap = bitmap;
						image.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	static void loadLightManga(Cursor c, LightManga manga) {
		manga.link = c.getString(0);
		manga.title = c.getString(1);
		manga.author = c.getString(2);
		manga.setGenres(c.getString(3));
		manga.cover = c.getString(4);
		manga.rating = c.getString(5);
		manga.status = c.getString(6);
	}

	/**
	 * Extension ids start one above this value, at 36865.
	 */
	static long BASE_ID = 0x9000;

	public static void newExtensionParser(Activity activity, ResolveInfo resolveInfo, ArrayList<ExtensionParser> parsers) {
		String packageName = resolveInfo.activityInfo.packageName;
		Uri uri = Uri.parse(ExtensionParser.CONTENT + "provider." + packageName + "/info");
		Cursor c = activity.getContentResolver().query(uri, null, null, null, null);

		if (c != null) {
			ApplicationEx app = ((ApplicationEx) activity.getApplication());
			if (c.moveToFirst()) {
				do {
					// Columns are read as 0 uri, 1 prefs, 2 title, 3 catalog, 4 lang, 5 logo, 6
					// is_mature, 7 folder and 8 email.
					String _uri = c.getString(0);
					String _title = c.getString(2);
					String _catalog = c.getString(3);
					String _lang = c.getString(4);
					String _logo = c.getString(5);
					String _dir = c.getString(7);

					// The id is above those of app.Parsers and of the extensions found so far.
					long newId = Math.max(getNewParserIdForExtention(app.Parsers), getNewParserIdForExtention(new ArrayList<ParserClass>(parsers)));
					ExtensionParser p = new ExtensionParser(app, _uri, _title, _catalog, _dir, _logo, _lang, newId);
					p.prefs = c.getString(1);
					p.email = c.getString(8);
					// The flag is read from column 6, with false passed as the default.
					p.isAdultContent = GlobalTypeUtils.getBoolDef(c.getString(6), false);
					parsers.add(p);
				} while (c.moveToNext());
			}
		}
	}

	public static long getNewParserIdForExtention(ArrayList<ParserClass> parsers) {
		// Non-extension parsers are ignored, so an empty list or one with no extensions yields
		// BASE_ID + 1.
		long max = BASE_ID;
		for (ParserClass p : parsers) {
			if (p instanceof ExtensionParser) {
				max = Math.max(max, p.parserId);
			}
		}
		return max + 1;
	}
}
