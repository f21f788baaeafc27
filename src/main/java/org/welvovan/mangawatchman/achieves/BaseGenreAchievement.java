/*
 * Grants genre achievements based on how long the user read mangas of a given genre set. A manga
 * qualifies only when its genre list holds every genre in the array, so a multi-genre subclass
 * requires all of them together. Each qualifying manga is loaded into one shared stat array, and
 * those read for over an hour are counted, summed and collected for the summary. Subclasses only
 * fix the id, texts, icons and genre set.
 */
package org.welvovan.mangawatchman.achieves;

import java.util.ArrayList;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.stat.MangaStatArray;

public class BaseGenreAchievement extends BaseAchievement {
    static final long MANGA_TIME_MIN = 60 * 60 * 1000; // 1 hour

    /**
     * A null or empty array makes calcCondition return null, so the achievement is never granted.
     */
    BaseMangaItem.MangaGenre[] genres;
    MangaStatArray statArray;

    /**
     * Ten hours in ms, the minimum combined time of all counted mangas.
     */
    final static long TIME_MIN = 10 * 60 * 60 * 1000;

    public BaseGenreAchievement(ApplicationEx app, String id, int resTitle, int resShort, BaseMangaItem.MangaGenre[] genres) {
        super(app, id, resTitle, resShort);
        this.genres = genres;
        statArray = new MangaStatArray(app, null);
    }

    protected String calcCondition() {
        if (genres == null || genres.length == 0) return null;

        ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
        mangas.addAll(app.globalData.mangas1);
        long timeCount = 0;
        int mangaCount = 0;
        ArrayList<MangaReadTime> mangaReadTimes = new ArrayList<MangaReadTime>();

        for (MangaItem m : mangas) {
            boolean allow = true;
            // Example: with Seinen plus Horror, a manga tagged only Seinen breaks out here and is
            // skipped.
            for (BaseMangaItem.MangaGenre g : genres) {
                if (!m.GenreList.contains(g)) {
                    allow = false;
                    break;
                }
            }

            if (allow) {
                statArray.manga = m;
                statArray.load();

                // A manga read an hour or less adds neither to the count nor to the total.
                if (statArray.getAllTime() > MANGA_TIME_MIN) {
                    mangaCount++;

                    long readTime = statArray.getAllTime();
                    timeCount += readTime;

                    mangaReadTimes.add(new MangaReadTime(readTime, m));
                }
            }
        }

        // Example: mangas read for 5 h, 4 h and 30 min give two counted mangas but only 9 h in
        // total, so there is no grant. Mangas read for 6 h and 4 h would grant it and list both
        // titles.
        return mangaCount > 1 && timeCount >= TIME_MIN ? getMangasReadedString(mangaReadTimes) : null;
    }

    public static class ShounenAchievement extends BaseGenreAchievement {
        public ShounenAchievement(ApplicationEx app) {
            super(app, "shounen", R.string.achieve_title_shounen, R.string.achieve_short_shounen, new BaseMangaItem.MangaGenre[]{BaseMangaItem.MangaGenre.Shounen});
            iconGranted = R.drawable.shounen;
            iconNotGranted = R.drawable.achieve_empty;
        }
    }

    public static class SeinenAchievement extends BaseGenreAchievement {
        public SeinenAchievement(ApplicationEx app) {
            super(app, "seinen", R.string.achieve_title_seinen, R.string.achieve_short_seinen, new BaseMangaItem.MangaGenre[]{BaseMangaItem.MangaGenre.Seinen});
            iconGranted = R.drawable.seinen;
            iconNotGranted = R.drawable.achieve_empty;
        }
    }

    public static class ShoujoAchievement extends BaseGenreAchievement {
        public ShoujoAchievement(ApplicationEx app) {
            super(app, "shoujo", R.string.achieve_title_shoujo, R.string.achieve_short_shoujo, new BaseMangaItem.MangaGenre[]{BaseMangaItem.MangaGenre.Shoujo});
            iconGranted = R.drawable.achieve_master;
            iconNotGranted = R.drawable.achieve_empty;
        }
    }

    public static class AkuninAchievement extends BaseGenreAchievement {
        public AkuninAchievement(ApplicationEx app) {
            // Requires mangas tagged with both Seinen and Horror.
            super(app, "akunin", R.string.achieve_title_akunin, R.string.achieve_short_akunin, new BaseMangaItem.MangaGenre[]{BaseMangaItem.MangaGenre.Seinen, BaseMangaItem.MangaGenre.Horror});
            iconGranted = R.drawable.achieve_master;
            iconNotGranted = R.drawable.achieve_empty;
        }
    }

    public static class YaoiAchievement extends BaseGenreAchievement {
        public YaoiAchievement(ApplicationEx app) {
            super(app, "yaoi", R.string.achieve_title_yaoi, R.string.achieve_short_yaoi, new BaseMangaItem.MangaGenre[]{BaseMangaItem.MangaGenre.Yaoi});
            iconGranted = R.drawable.achieve_master;
            iconNotGranted = R.drawable.achieve_empty;
        }
    }

    public static class SciFiAchievement extends BaseGenreAchievement {
        public SciFiAchievement(ApplicationEx app) {
            // Requires both SciFi and Mecha on the same manga.
            super(app, "sci-fi", R.string.achieve_title_sci_fi, R.string.achieve_short_sci_fi, new BaseMangaItem.MangaGenre[]{BaseMangaItem.MangaGenre.SciFi, BaseMangaItem.MangaGenre.Mecha});
            iconGranted = R.drawable.sci_fi;
            iconNotGranted = R.drawable.achieve_empty;
        }
    }
}
