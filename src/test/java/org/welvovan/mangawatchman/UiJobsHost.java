package org.welvovan.mangawatchman;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;

/** Hosts the app for the settings, sharing, widget and provider tests. */
public class UiJobsHost {

	/** A manga stored as the app stores one, with its chapters, and put in the loaded library. */
	public static MangaItem addManga(ApplicationEx app, String title, String link, int mature, String... chapters) {
		MangaItem manga = new MangaItem();
		manga.Title = title;
		manga.MangaLink = link;
		manga.Mature = mature;
		manga.parserId = 512;
		// For example, "Chars Alpha" gives Chars_Alpha, which also names the manga's folder under
		// AppDir.
		manga.Uniq = title.replace(' ', '_');
		manga.Directory = ApplicationEx.AppDir + manga.Uniq + "/";
		for (String ch : chapters) {
			ChapterItem chapter = new ChapterItem();
			chapter.setTitle(ch);
			chapter.setLinkDir(link + "/" + ch.replace(' ', '-'));
			chapter.setStoreDir(manga.Directory + ch);
			manga.Chapters.add(chapter);
		}
		app.DBAdapter.insertManga(manga);
		// manga.id is read only after insertManga, so each chapter takes the id the insert gave.
		for (Object ch : manga.Chapters) ((ChapterItem) ch).mangaId = manga.id;
		app.globalData.addManga(manga);
		return manga;
	}
}
