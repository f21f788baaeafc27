/*
 * Grants the adult-reading achievement once the combined read time of all mature or Adult-genre
 * mangas in the collection exceeds three hours. It walks a copy of the collection and loads each
 * matching manga's stats into one reused stat array. It sums those times and builds the summary
 * from the five longest-read titles.
 */
package org.welvovan.mangawatchman.achieves;

import java.util.ArrayList;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.stat.MangaStatArray;

public class AdulterAchievement extends BaseAchievement {

    /**
     * Reused for every manga. calcCondition points it at a manga and then calls load() to refill
     * it.
     */
    MangaStatArray statArray;

    public AdulterAchievement(ApplicationEx app) {
        super(app, "adulter", R.string.achieve_title_adulter, R.string.achieve_short_adulter);
        iconGranted = R.drawable.adulter;
        iconNotGranted = R.drawable.achieve_empty;
        statArray = new MangaStatArray(app, null);
    }

    @Override
    protected String calcCondition() {
        ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
        mangas.addAll(app.globalData.mangas1);
        long timeCount = 0;
        ArrayList<MangaReadTime> mangaReadTimes = new ArrayList<MangaReadTime>();

        for (MangaItem m : mangas) {
            // A manga counts if either its Mature value is positive or its genre list holds Adult.
            if (m.Mature > 0 || m.GenreList.contains(BaseMangaItem.MangaGenre.Adult)) {
                statArray.manga = m;
                statArray.load();

                long readTime = statArray.getAllTime();
                timeCount += readTime;

                mangaReadTimes.add(new MangaReadTime(readTime, m));
            }
        }

        // Three hours is 10,800,000 ms, and the total must be strictly greater.
        return timeCount > 3 * 60 * 60 * 1000 ? getMangasReadedString(mangaReadTimes) : null;
    }
}
