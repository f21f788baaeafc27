/*
 * One archived statistics row (a day, month or year of reading time and count) that moves between
 * a database Cursor and ContentValues. Date parts use java.util.Date conventions, with the year
 * counted from 1900 and the month from 0, both when built from a Date and when read back.
 */
package org.welvovan.mangawatchman.stat;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.welvovan.common.AppUtils;

public class StatItem {

    public static final String KEY_TIME = "period";
    /**
     * The count is kept in the column named by this key.
     */
    public static final String KEY_COUNT = "reserve"; // count queries
    public static final String KEY_KIND = "kind"; // year, month, day
    public static final String KEY_YEAR = "year";
    public static final String KEY_MONTH = "month";
    public static final String KEY_DAY = "day";
    public static final String KEY_DATE = "date";

    public static final int KIND_YEAR = 1;

    public static final int KIND_MONTH = 2;
    public static final int KIND_DAY = 5;

    /**
     * Stays Long.MAX_VALUE until the row is read from a cursor.
     */
    public long id = Long.MAX_VALUE;
    public int kind = KIND_DAY;
    public long time;
    public int count;
    public int year;
    public int month;
    public int day;
    public long date;

    public StatItem(int kind, Date dt, long time, int count) {
        this.kind = kind;
        this.time = time;
        this.count = count;
        year = dt.getYear();
        month = dt.getMonth();
        day = dt.getDate();
        date = dt.getTime();
    }

    /**
     * Copies a bucket's current totals, so it must be called before that bucket is cleared.
     */
    public StatItem(int kind, Date dt, StatField field) {
        this.kind = kind;
        this.time = field.value;
        this.count = field.count;
        year = dt.getYear();
        month = dt.getMonth();
        day = dt.getDate();
        date = dt.getTime();
    }

    public StatItem(Cursor c) {
        loadDb(c);
    }

    /**
     * Reads columns by position, so the query must select id, kind, time, year, month, day, date
     * and count in that order.
     */
    public void loadDb(Cursor c) {

        id = c.getLong(0);
        kind = c.getInt(1);
        time = c.getLong(2);
        year = c.getInt(3);
        month = c.getInt(4);
        day = c.getInt(5);
        date = c.getLong(6);
        count = c.getInt(7);
        // Rows without a positive date get one rebuilt from the stored parts. Example: year 115,
        // month 2, day 7 gives midnight local time on 7 March 2015.
        if (date <= 0) {
            Date dt = new Date(year, month, day);
            date = dt.getTime();
        }
    }

    /**
     * Does not write id, so the database assigns it on insert.
     */
    public void saveDb(ContentValues values) {

        values.put(KEY_KIND, kind);
        values.put(KEY_TIME, time);
        values.put(KEY_YEAR, year);
        values.put(KEY_MONTH, month);
        values.put(KEY_DAY, day);
        values.put(KEY_DATE, date);
        values.put(KEY_COUNT, count);
    }

    @Override
    public String toString() {
        return String.format("%s : %d/%d/%d - %s (%d)", kind == KIND_DAY ? "day" : "month", year, month, day,
                AppUtils.getTimeLengthToString((int) time, true, true), count);
    }
}
