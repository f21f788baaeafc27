/*
 * Achievements judged from a list of daily statistic entries rather than from app state.
 * calcCondition() always returns null, so the inherited calc() never grants these. Instead, the
 * caller passes the stats to calcDependedOnStats(), which grants once a subclass's
 * calcConditionDependedOnStats() returns a summary. Streak subclasses rebuild each entry's day,
 * month and year into a Date and compare it with the previous entry's date to decide whether the
 * streak goes on. The marathon subclass instead looks for any single entry with a long reading
 * time.
 */
package org.welvovan.mangawatchman.achieves;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.stat.StatItem;

public abstract class BaseTimeAchievement extends BaseAchievement {
    protected BaseTimeAchievement(ApplicationEx app, String id, int resTitle, int resshort) {
        super(app, id, resTitle, resshort);
    }

    @Override
    protected String calcCondition() {
        // calc depended on stats
        return null;
    }

    public void calcDependedOnStats(ArrayList<StatItem> stats)
    {
        // Like calc(), this skips evaluation once the achievement is granted.
        if (!granted) {
            String s = calcConditionDependedOnStats(stats);
            if (s!=null) grant(s);
        }
    }

    protected abstract String calcConditionDependedOnStats(ArrayList<StatItem> stats);

    /**
     * Overwrites the time of the passed calendar, which callers reuse across calls.
     */
    static public boolean isWeekend(Calendar calendar, Date dt1) {
        calendar.setTime(dt1);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY;
    }

    /**
     * Adds one hour before comparing, so any gap of 23 hours or more counts: 23 h plus 1 h reaches
     * 24 h, while 22 h does not. The argument order does not matter.
     */
    static public boolean dayBetween(Date dt1, Date dt2) {
        long diffHours =(Math.abs(dt1.getTime() - dt2.getTime())+1000*60*60);
        return diffHours >= 24 * 60 * 60 * 1000;
    }

    public static class MonthBerserkAchievement extends BaseTimeAchievement {

        public MonthBerserkAchievement(ApplicationEx app) {
            super(app, "berserk", R.string.achieve_title_berserk, R.string.achieve_short_berserk);
            iconGranted = R.drawable.berserk;
            iconNotGranted = R.drawable.achieve_empty;
        }

        @Override
        protected String calcConditionDependedOnStats(ArrayList<StatItem> stats) {
            int dayCounter=0;

            // Both dates keep their creation time of day and only have day, month and year
            // replaced, so their difference is close to a whole number of days.
            Date dt1 = new Date();
            Date dt2 = new Date();
            StatItem prev = null;
            for (StatItem item : stats) {
                dt2.setDate(item.day);
                dt2.setMonth(item.month);
                dt2.setYear(item.year);
                // The first entry always gets checked. A later entry continues the streak only
                // when it is at least about a day after the previous one and has a non-zero count.
                // Otherwise the counter restarts at zero, and an entry that is too close is not
                // counted even if reading happened.
                if (prev == null || dayBetween(dt1, dt2)) {
                    if (item.count > 0) {
                        // Returns at the 25th counted entry without scanning the rest of the list.
                        if (++dayCounter >= 25) {
                            return "Award for an incredible achievement, reading manga every day for a month.";
                        }
                    } else {
                        dayCounter=0;
                    }
                } else dayCounter = 0;

                // After this, dt1 holds the date of the entry just processed, whichever branch
                // ran.
                prev = item;
                dt1.setDate(prev.day);
                dt1.setMonth(prev.month);
                dt1.setYear(prev.year);
            }
            return null;
        }
    }

    public static class WeekWarriorAchievement extends BaseTimeAchievement {
        public WeekWarriorAchievement(ApplicationEx app) {
            super(app, "warrior", R.string.achieve_title_warrior, R.string.achieve_short_warrior);
            iconGranted = R.drawable.warrior;
            iconNotGranted = R.drawable.achieve_empty;
        }

        @Override
        protected String calcConditionDependedOnStats(ArrayList<StatItem> stats) {
            int dayCounter=0;

            Date dt1 = new Date();
            Date dt2 = new Date();
            StatItem prev = null;
            for (StatItem item : stats) {
                dt2.setDate(item.day);
                dt2.setMonth(item.month);
                dt2.setYear(item.year);
                if (prev == null || dayBetween(dt1, dt2)) {
                    if (item.count > 0) {
                        // Seven counted entries in a row grant it.
                        if (++dayCounter >= 7) {
                            return "The reward for reading manga every day for a whole week.";
                        }
                    } else {
                        dayCounter=0;
                    }
                } else dayCounter = 0;

                prev = item;
                dt1.setDate(prev.day);
                dt1.setMonth(prev.month);
                dt1.setYear(prev.year);
            }
            return null;
        }
    }

    public static class WeekendShinobiAchievement extends BaseTimeAchievement {
        public WeekendShinobiAchievement(ApplicationEx app) {
            super(app, "shinobi", R.string.achieve_title_shinobi, R.string.achieve_short_shinobi);
            iconGranted = R.drawable.shinobi;
            iconNotGranted = R.drawable.achieve_empty;
        }

        @Override
        protected String calcConditionDependedOnStats(ArrayList<StatItem> stats) {
            int weekendCounter=0;
            Calendar calendar = Calendar.getInstance();

            Date dt1 = new Date();
            Date dt2 = new Date();
            StatItem prev = null;
            for (StatItem item : stats) {
                dt2.setDate(item.day);
                dt2.setMonth(item.month);
                dt2.setYear(item.year);
                // Any weekday entry resets the counter. Only two counted weekend entries in a row,
                // such as a Saturday and the next Sunday both with reading, reach 2.
                if (isWeekend(calendar, dt2)) {
                    if (prev == null || dayBetween(dt1, dt2)) {
                        if (item.count > 0) {
                            if (++weekendCounter >= 2) {
                                return "Reward for not forget to read the manga on the weekends";
                            }
                        } else {
                            weekendCounter=0;
                        }
                    } else weekendCounter = 0;
                } else weekendCounter = 0;

                prev = item;
                dt1.setDate(prev.day);
                dt1.setMonth(prev.month);
                dt1.setYear(prev.year);
            }
            return null;
        }
    }

    public static class MarathonerAchievement extends BaseTimeAchievement {
        public MarathonerAchievement(ApplicationEx app) {
            super(app, "marathoner", R.string.achieve_title_marathoner, R.string.achieve_short_marathoner);
            iconGranted = R.drawable.maraphoner;
            iconNotGranted = R.drawable.achieve_empty;
        }

        @Override
        protected String calcConditionDependedOnStats(ArrayList<StatItem> stats) {
            for (StatItem item : stats) {
                // Five hours is 18,000,000 ms. The first entry that reaches it wins and supplies
                // the time shown in the summary.
                if (item.time >= 5*60*60*1000) {
                    // Passes zero as the start, the entry's time, and the hour, minute and second
                    // labels from resources to build the duration text.
                    return "This award is given for reading the manga for "+ GlobalStringUtils.getTimeLength(0L,  item.time, app.getString(R.string.const_hour), app.getString(R.string.const_min), app.getString(R.string.const_sec));
                }
            }
            return null;
        }
    }
}
