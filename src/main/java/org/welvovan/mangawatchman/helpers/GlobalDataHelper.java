package org.welvovan.mangawatchman.helpers;

import android.database.Cursor;
import android.database.DataSetObservable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;

import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.MangaStackWidgetProvider;
import org.welvovan.mangawatchman.full.MangaWidgetProvider;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.items.helper.ItemHelper;
import org.welvovan.mangawatchman.items.helper.MangaItemsHelper;

public class GlobalDataHelper {

    public void getPublicMangaList(ArrayList<BaseMangaItem> result) {
        for (MangaItem manga : mangas1) {
            if (!PrefsStoreHelper.PrefShowAdultContent && manga.Mature > 0) {
                continue;
            }
            result.add(manga);
        }
    }

    public MangaItem getMangaById(long id) {
        return (MangaItem) MangaItem.getMangaById(id, mangas1);
    }

    public BaseMangaItem getMangaByLink(String link) {
        return MangaItems.getMangaByLink(mangas1, link);
    }

    public ChapterItem getRecentChapterByHash(String hashId) {
        for (ChapterItem chapter : recentChapters) {
            if (hashId.equals(chapter.hashId))
                return chapter;
        }
        return null;
    }

    public static class Syncer<T> {
        public T item;
        public char key;
    }

    public static class GlobalDataObservable extends Observable {
        @Override
        public synchronized void setChanged() {
            super.setChanged();
        }
    }

    public final ArrayList<MangaItem> mangas1 = new ArrayList<>();
    public final ArrayList<ChapterItem> recentChapters = new ArrayList<ChapterItem>();

    public final GlobalDataObservable mangasDataObservable1 = new GlobalDataObservable();
    public final GlobalDataObservable chaptersDataObservable = new GlobalDataObservable();
    public final DataSetObservable recentDataSetObservable = new DataSetObservable();
    public final DataSetObservable parserDataSetObservable = new DataSetObservable();
    final Syncer<MangaItem> mangaSyncer = new Syncer<MangaItem>();
    final Syncer<ChapterItem> chapterSyncer = new Syncer<ChapterItem>();
    final ApplicationEx app;


    public static Comparator<ChapterItem> recentChapterComparator = new Comparator<ChapterItem>() {
        @Override
        public int compare(ChapterItem o1, ChapterItem o2) {
            return o1.date < o2.date ? +1 : o1.date > o2.date ? -1 : 0;
        }
    };

    private static final String TAG = "GlobalData";

    public GlobalDataHelper(ApplicationEx app) {
        this.app = app;
    }

    public void setMangaReload() {
        mangasDataObservable1.setChanged();
        mangasDataObservable1.notifyObservers();
    }

    public void addManga(MangaItem value) {
        if (MangaItem.getMangaById(value.id, mangas1) == null) {
            mangas1.add(value);
            Log.d(TAG, "AddManga " + value.Title);
            Collections.sort(mangas1, new MangaItems.MangaComparator());
            mangasDataObservable1.setChanged();
            mangasDataObservable1.notifyObservers();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                MangaWidgetProvider.updateWidgets(this.app);
                MangaStackWidgetProvider.updateWidgets(this.app);
            }
        }
    }

    public void addMangas(ArrayList<MangaItem> values) {
        for (MangaItem newManga : values) {
            if (MangaItem.getMangaById(newManga.id, mangas1) == null) {
                mangas1.add(newManga);
                Log.d(TAG, "AddManga " + newManga.Title);
            }
        }
        Collections.sort(mangas1, new MangaItems.MangaComparator());
        mangasDataObservable1.setChanged();
        mangasDataObservable1.notifyObservers();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            MangaWidgetProvider.updateWidgets(this.app);
            MangaStackWidgetProvider.updateWidgets(this.app);
        }
    }

    public void removeManga(MangaItem value) {
        if (mangas1.remove(value)) {
            boolean isDeletedRecent = false;
            for (int i = recentChapters.size() - 1; i >= 0; i--) {
                ChapterItem chapter = recentChapters.get(i);
                if (chapter.mangaId.equals(value.id)) {
                    isDeletedRecent = true;
                    recentChapters.remove(i);
                }
            }
            mangasDataObservable1.setChanged();
            mangasDataObservable1.notifyObservers();

            if (isDeletedRecent)
                recentDataSetObservable.notifyChanged();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                MangaWidgetProvider.updateWidgets(this.app);
                MangaStackWidgetProvider.updateWidgets(this.app);
            }
        }
    }

    public void setManga(MangaItem item, char key) {
        MangaItem existItem = MangaItem.getMangaById(item.id, mangas1);
        if (existItem == null) {
            addManga(item);
        } else {
            if (existItem != item) {
            existItem.assignPartial(item, key);
            }
            mangaSyncer.item = item;
            mangaSyncer.key = key;
            mangasDataObservable1.setChanged();
            mangasDataObservable1.notifyObservers(mangaSyncer);
        }
    }

    public void setChapter(ChapterItem item, char key) {
        chapterSyncer.item = item;
        chapterSyncer.key = key;
        chaptersDataObservable.setChanged();
        chaptersDataObservable.notifyObservers(chapterSyncer);

        ChapterItem localRecentItem = (ChapterItem) MangaItem.getChapterById(recentChapters, item.id);
        if (localRecentItem != null) {
            localRecentItem.assign(item, key);
            recentDataSetObservable.notifyChanged();
        }
    }

    public void setRecent(ArrayList<ChapterItem> items) {
        recentChapters.clear();
        recentChapters.addAll(items);
        recentDataSetObservable.notifyChanged();
    }

    public void addRecent(ArrayList<BaseChapterItem> items) {
        if (items.size() == 0)
            return;
        for (BaseChapterItem newItem : items) {
            if (newItem.id != Long.MAX_VALUE && MangaItem.getChapterById(recentChapters, newItem.id) == null) {
                MangaItem manga = MangaItem.getMangaById(newItem.mangaId, mangas1);
                if (manga != null) {
                    newItem.mangaTitle = manga.Title;
                }
                recentChapters.add((ChapterItem) newItem);
            }
        }
        Collections.sort(recentChapters, recentChapterComparator);
        recentDataSetObservable.notifyChanged();
    }

    public boolean existManga(String link) {
        return (MangaItem.getMangaByLink(link, mangas1)) != null;
    }

    public boolean existMangaByDir(String directory) {
        directory = directory.replace("//", "/");
        for (MangaItem m : mangas1) {
            String dir = m.Directory.replace("//", "/");
            if (dir.equalsIgnoreCase(directory)) return true;
        }
        return false;
    }

    public void setReadChapterAndSync(MangaItem manga, ChapterItem chapter, boolean read) {
        if (manga == null) {
            manga = MangaItem.getMangaById(chapter.mangaId, mangas1);
            if (manga == null)
                return;
        }

        chapter.setRead(read);

        //Network: read data sync
        if (manga.dateLong > 0) {
            app.mw7sync.makeReadedQuick(chapter, manga.MangaLink);
        }

        //Save to cache
        app.DBAdapter.insertChapter(chapter, chapter.mangaId);

        //Notify views
        setChapter(chapter, '\u0001');
        calcManga(manga);
    }

    public void calcManga(long mangaId) {
        calcManga(getMangaById(mangaId));
    }

    public void calcManga(MangaItem localItem) {
        if (localItem == null)
            return;

        int lastNewChapterCount = localItem.newChapterCount;
        localItem.newChapterCount = app.DBAdapter.getNewChapterCount(localItem.id);

        if (lastNewChapterCount != localItem.newChapterCount) {

            //Notify views
            setManga(localItem, '\u0003');

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    app.DBAdapter.insertManga(localItem);
                    return null;
                }
            }.execute();
        }
    }

    static class WrapResult {
        ArrayList<MangaItem> mangas;
        ArrayList<ChapterItem> recent;
    }

    public void loadItems() {
        new AsyncTask<Void, Void, WrapResult>() {
            @Override
            protected WrapResult doInBackground(Void... params) {

                WrapResult result = new WrapResult();
                result.mangas = new ArrayList<MangaItem>();
                Cursor cMangas = app.DBAdapter.getAllMangaCursor(false);
                try {
                    MangaItemsHelper.loadItemsCursor(result.mangas, cMangas, app.Parsers, true);
                    for (MangaItem item : result.mangas) {
                        item.newChapterCount = app.DBAdapter.getNewChapterCount(item.id);
                    }
                } finally {
                    DBAdapter.closeCursor(cMangas);
                }

                result.recent = new ArrayList<ChapterItem>();
                Cursor cChapters = app.DBAdapter.getChaptersRecieveUpdate(Long.MAX_VALUE);
                try {
                    if (cChapters.moveToFirst()) {
                        do {
                            ChapterItem chItem = ItemHelper.CreateChapterItemFromDb(cChapters, false);
                            MangaItem manga = MangaItem.getMangaById(chItem.mangaId, result.mangas);
                            if (manga != null) {
                                chItem.mangaTitle = manga.Title;
                                chItem.checkDownload(manga.parserId);
                            } else {
                                chItem.checkDownload(0L);
                            }
                            result.recent.add(chItem);
                        } while (cChapters.moveToNext());
                    }
                } finally {
                    DBAdapter.closeCursor(cChapters);
                }
                return result;
            }

            @Override
            protected void onPostExecute(WrapResult res) {
                super.onPostExecute(res);
                app.globalData.mangas1.clear();
                app.globalData.addMangas(res.mangas);
                app.globalData.setRecent(res.recent);
            }
        }.execute();

    }

}
