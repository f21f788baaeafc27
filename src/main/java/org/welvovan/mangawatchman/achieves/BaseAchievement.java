/*
 * Base for achievements that are granted once and remembered in the app's preference store. Each
 * subclass supplies calcCondition(), which returns a summary text when its goal is met and null
 * otherwise. calc() asks only while the achievement is not yet granted, and grant() stores the
 * flag and summary at once. The showed flag lets needShow() report a newly granted achievement
 * until showed is set. Static helpers sort per-manga read times and build a summary naming the top
 * titles.
 */
package org.welvovan.mangawatchman.achieves;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.MangaItem;

public abstract class BaseAchievement {
    /**
     * Sorts by time in descending order; the boxed Long field supplies compareTo.
     */
    public static Comparator<MangaReadTime> readTimeComparator = new Comparator<MangaReadTime>() {
        @Override
        public int compare(MangaReadTime m1, MangaReadTime m2) {
            return (m1.time.compareTo(m2.time))*(-1);
        }
    };

    /**
     * Keys are this prefix plus the id. The showed flag and the summary use the extra suffixes
     * _showed and _summary.
     */
    static final String StorePrefix = "achievement_";

    protected final ApplicationEx app;

    public final String id;
    public String title;
    public String shortSummary;
    public String summary;
    public int iconGranted;
    public int logoGranted;
    public int iconNotGranted;

    protected boolean granted;
    public boolean showed;

    protected BaseAchievement(ApplicationEx app, String id, int resTitle, int resshort) {
        this.app = app;
        this.id = id;
        this.title = app.getString(resTitle);
        this.shortSummary = app.getString(resshort);
        this.summary="";
        // The overridable load() runs here, before subclass field initializers. Any subclass field
        // read in load() must therefore have no initializer, or the stored value gets overwritten.
        load();
    }

    public void init(){}

    public void load(){
        // Stored values take priority, and the current field values act as defaults when a key is
        // absent.
        granted = app.prefStore.getPrefBool(StorePrefix + id, granted);
        showed = app.prefStore.getPrefBool(StorePrefix + id + "_showed", showed);
        summary = app.prefStore.getPrefString(StorePrefix + id + "_summary", summary);
    }

    public void save(){
        app.prefStore.setPrefBool(StorePrefix + id, granted);
        app.prefStore.setPrefBool(StorePrefix + id + "_showed", showed);
        app.prefStore.setPrefString(StorePrefix + id + "_summary", summary);
    }

    public boolean needShow()
    {
        return granted && !showed;
    }

    public boolean getGranted()
    {return granted;}

    protected abstract String calcCondition();

    /**
     * Saves immediately, so the grant persists even if the caller never calls save().
     */
    public void grant(String summary){
        granted = true;
        this.summary=summary;
        save();
    }

    /**
     * Once granted, an achievement is never evaluated again, so calc() cannot revoke it.
     */
    public void calc(){
        if (!granted) {
            String s = calcCondition();
            if (s!=null) grant(s);
        }
    }

    /**
     * Sorts the passed list in place, longest first, and names at most five titles. For example,
     * times of 4 h, 2 h and 6 h list the titles in the order 6 h, 4 h, 2 h.
     */
    public static String getMangasReadedString(ArrayList<MangaReadTime> mangaReadTimes) {
        Collections.sort(mangaReadTimes, BaseAchievement.readTimeComparator);

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mangaReadTimes.size() && i < 5; i++) {
            if (builder.length() > 0) builder.append(", ");
            BaseAchievement.MangaReadTime mangaReadTime = mangaReadTimes.get(i);
            builder.append(mangaReadTime.manga.Title);
        }

        String summary = "The award is given for reading following mangas: " + builder.toString();
        return summary;
    }

    public static final String ID_FIRST_MANGA = "first_manga";
    public static class FirstAchievement extends BaseAchievement {
        public FirstAchievement(ApplicationEx app) {
            super(app, ID_FIRST_MANGA, R.string.achieve_title_first, R.string.achieve_short_first);
            iconGranted = R.drawable.first_read;
            iconNotGranted = R.drawable.achieve_empty;
        }

        @Override
        protected String calcCondition() {
            // Needs at least one manga in the collection and a non-zero count in the common stats.
            return app.globalData.mangas1.size() > 0 && app.statListening.commonStatArray.getAllTimeCount()>0
                    ? app.getString(R.string.badget_first_read) : null;
        }
    }

    public static class MangaReadTime{
        public Long time;
        public MangaItem manga;

        public MangaReadTime(long time, MangaItem manga) {
            this.time = time;
            this.manga = manga;
        }
    }


}
