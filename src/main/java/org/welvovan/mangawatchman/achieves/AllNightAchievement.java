/*
 * Tracks reading inside a night window from 21:00 to 08:00 the next morning, and grants the
 * achievement once one night's total passes four hours. updateRead takes a session's start time
 * and maps it to its night. It resets the running total when the night changes and adds the part
 * of the session that overlaps the window. The total and the night start are stored under the
 * achievement key plus the two suffixes, next to the base fields.
 */
package org.welvovan.mangawatchman.achieves;

import java.util.Calendar;
import java.util.Date;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;

public class AllNightAchievement extends BaseAchievement {
    public static final String SUF_READ_TIME="_read_time";
    public static final String SUF_LAST_START="_last_start";

    Calendar cal = Calendar.getInstance();
    /**
     * These two fields have no initializer. The base constructor has already filled them through
     * the overridden load(), and an initializer would run afterwards and overwrite the stored
     * values.
     */
    long nightReadTime;
    long lastStartNight;

    public AllNightAchievement(ApplicationEx app) {
        super(app, "all_night", R.string.achieve_title_all_night, R.string.achieve_short_all_night);
        iconGranted = R.drawable.all_night;
        iconNotGranted = R.drawable.achieve_empty;
    }

    @Override
    public void load() {
        super.load();
        nightReadTime = app.prefStore.getPrefLong(StorePrefix+id+ SUF_READ_TIME, nightReadTime);
        lastStartNight = app.prefStore.getPrefLong(StorePrefix+id+ SUF_LAST_START, lastStartNight);
    }

    @Override
    public void save() {
        super.save();
        app.prefStore.setPrefLong(StorePrefix+id+ SUF_READ_TIME, nightReadTime);
        app.prefStore.setPrefLong(StorePrefix+id+ SUF_LAST_START, lastStartNight);
    }

    @Override
    protected String calcCondition() {
        // Four hours is 14,400,000 ms of reading within a single night.
        return nightReadTime > 60*60*1000*4 ? "Award for fanatical reading manga all night." : null;
    }

    private static Calendar staticCal = Calendar.getInstance();
    private static Date staticDate = new Date();

    public void updateRead(long startRead)
    {
        // Example: a start of 22:00 Monday with now at 23:30 gives a night from 21:00 Monday to
        // 08:00 Tuesday, and the in-night branch below adds 1.5 hours.
        long startNight = getStartNightTime(startRead);
        long endNight = getEndNightTime(startNight);
        long now = System.currentTimeMillis();
        
        if (startNight != lastStartNight) {
            lastStartNight = startNight;
            nightReadTime = 0;
        }

        // Skips a session that started before the night while the night has not begun yet, and
        // skips a start time that lies in the future.
        if (startRead < startNight && now < startNight
                || startRead > now) {
            return;
        }

        // When the session started before the night and the night is already over, the total is
        // set to the full 11-hour window rather than added to.
        if (startRead < startNight && endNight < now) {
            nightReadTime = endNight - startNight;
        } else if (startRead >= startNight && startRead < endNight) {
            if (now < endNight) {
                nightReadTime += now - startRead;
            } else {
                nightReadTime += endNight - startRead;
            }
        } else if (startRead<startNight) {
            nightReadTime += now - startNight;
        } else {
            nightReadTime += now - startRead;
        }
    }

    /**
     * An hour before 08:00 belongs to the night that began the previous evening. Going back hour+3
     * hours lands on 21:xx of the previous day; for example, 02:30 minus 5 hours is 21:30. Any
     * later hour maps to 21:00 of the same day, which may still be ahead of start.
     */
    public static long getStartNightTime(long start) {
        staticDate.setTime(start);
        staticCal.setTime(staticDate);

        int hour = staticCal.get(Calendar.HOUR_OF_DAY);

        if (hour < 8) {
            staticDate.setTime(start - (hour + 3) * 60 * 60 * 1000L);
            staticCal.setTime(staticDate);
        }

        staticCal.set(Calendar.HOUR_OF_DAY, 21);
        staticCal.set(Calendar.MINUTE, 0);
        staticCal.set(Calendar.SECOND, 0);
        staticCal.set(Calendar.MILLISECOND, 0);

        return staticCal.getTime().getTime();
    }

    /**
     * Adds one day and then pins the time to 08:00. For a 21:00 night start, this returns 08:00 of
     * the following morning.
     */
    public static long getEndNightTime(long start) {
        staticDate.setTime(start + 24 * 60 * 60 * 1000L);
        staticCal.setTime(staticDate);
        staticCal.set(Calendar.HOUR_OF_DAY, 8);
        staticCal.set(Calendar.MINUTE, 0);
        staticCal.set(Calendar.SECOND, 0);
        staticCal.set(Calendar.MILLISECOND, 0);

        return staticCal.getTime().getTime();
    }
}
