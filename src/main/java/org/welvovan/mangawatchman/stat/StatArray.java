/*
 * Base holder for reading statistics: four StatField buckets (today, month, year, all-time), the
 * time of the last mark, and a count of events since that mark. startCount and stopCount measure
 * the time since lastListenTime and hand it to the subclass's updateStats, which rolls buckets
 * over and persists them. The getters add the live, unsaved time and count on top of the stored
 * totals, so readers see current figures while counting runs.
 */
package org.welvovan.mangawatchman.stat;

import android.util.Log;

import java.util.Date;

import org.welvovan.mangawatchman.full.ApplicationEx;

public class StatArray {

    ApplicationEx app;

    static final String TAG = "StatArray";
    public static final String KEY_LAST_READ_TIME = "st_last_listen";
    static final String KEY_TODAY = "st_today";
    static final String KEY_MONTH = "st_month";
    static final String KEY_YEAR = "st_year";
    static final String KEY_ALLTIME = "st_alltime";

    /**
     * True between startCount and stopCount; only then does the time since lastListenTime count as
     * reading time.
     */
    protected boolean countStarted = false;
    /**
     * Start of the period not yet added to the buckets, in epoch milliseconds.
     */
    protected long lastListenTime;
    protected int diffCount; // last count - not saved

    protected final StatField today = new StatField(KEY_TODAY);
    protected final StatField month = new StatField(KEY_MONTH);
    protected final StatField year = new StatField(KEY_YEAR);
    protected final StatField alltime = new StatField(KEY_ALLTIME);

    public StatArray(ApplicationEx app) {
        super();
        this.app = app;
    }

    public void clear() {
        countStarted = false;
        lastListenTime = System.currentTimeMillis();
        diffCount = 0;

        today.clear();
        month.clear();
        year.clear();
        alltime.clear();
    }

    /**
     * If counting is already running, the time since the last mark is flushed as a period.
     * Otherwise the period is 0, but updateStats still runs so the date rollover happens and
     * lastListenTime becomes now. diffCount is zeroed first, so incCount calls made before a start
     * are not recorded.
     */
    public void startCount() {
        Log.d(TAG, "STATS:startListen " + countStarted);

        long now = System.currentTimeMillis();
        long period = 0;
        diffCount = 0;
        if (countStarted) {
            period = now - lastListenTime;
        }
        countStarted = true;
        updateStats(period, now);
    }

    /**
     * Does nothing when not counting, so a repeated stop adds no time.
     */
    public void stopCount() {
        Log.d(TAG, "STATS:stopListen(");

        long now = System.currentTimeMillis();
        if (countStarted) {
            countStarted = false;
            updateStats(now - lastListenTime, now);
            diffCount = 0;
        }
    }

    public void incCount() {
        diffCount++;
    }

    public void load() {
        // overridden by subclasses
    }

    public void save() {
        // overridden by subclasses
    }

    public boolean isStarted() {
        return countStarted;
    }

    /**
     * When not counting and the last mark fell on another day, the stored today value belongs to
     * an earlier day, so 0 is returned instead.
     */
    public long getToday() {
        long now = System.currentTimeMillis();

        if (!countStarted && !isTodayLastRead(now))
            return 0;
        else
            return today.value + getCurrentPeriod(System.currentTimeMillis());
    }

    public long getMonth() {
        return month.value + getCurrentPeriod(System.currentTimeMillis());
    }

    public long getYear() {
        return year.value + getCurrentPeriod(System.currentTimeMillis());
    }

    public long getAllTime() {
        return alltime.value + getCurrentPeriod(System.currentTimeMillis());
    }

    /**
     * Stored counts plus events not yet flushed by updateStats.
     */
    public int getTodayCount() {
        return today.count + diffCount;
    }

    public int getMonthCount() {
        return month.count + diffCount;
    }

    public int getYearCount() {
        return year.count + diffCount;
    }

    public int getAllTimeCount() {
        return alltime.count + diffCount;
    }

    /**
     * Example: started at 10:00, now 10:20 gives 1,200,000 ms to add to the stored totals.
     */
    public long getCurrentPeriod(long now) {
        return countStarted ? (now - lastListenTime) : 0;
    }

    /**
     * Compares the day-of-month of both instants in the default time zone.
     */
    protected boolean isTodayLastRead(long now) {

        Date dt1 = new Date(now);
        Date dt2 = new Date(lastListenTime);
        return dt1.getDate() == dt2.getDate();
    }

    public void updateStats(long periodToday, long now) {
        // overridden by subclasses
    }

}
