/*
 * Schedules and starts the periodic manga update. refreshUpdateRepeating turns PrefUpdateFrequency
 * into a repeat interval and sets a wake-up alarm whose broadcast comes back to onReceive.
 * onReceive starts UpdateService unless downloading is not allowed, MainActivity is busy, or the
 * broadcast is a boot notice. updatingNow triggers one run at once and then resets the alarm.
 * PrefUpdateOngoing is also passed to UpdateService's manga query.
 */
package org.welvovan.mangawatchman.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;

public class UpdatingAlarmService extends BroadcastReceiver {

    public static final String TAG = "UpdateAlarmService";

    // Delay of the first update run after startup: 20 sec.
    public static final long FIRST_RUN = (long)20000;

    public static final long INTERVAL_VERY_HIGH = (long)1000 * 60 * 60 * 3;
    public static final long INTERVAL_HIGH = (long)1000 * 60 * 60 * 6;
    public static final long INTERVAL_NORMAL = (long)1000 * 60 * 60 * 12;
    public static final long INTERVAL_LOW = (long)1000 * 60 * 60 * 36;
    public static final long INTERVAL_DAILY = (long)1000 * 60 * 60 * 24;
    /**
     * Used for "off": the alarm is kept but repeats only every 364 days instead of being
     * cancelled.
     */
    public static final long INTERVAL_OFF = (long)1000 * 60 * 60 * 24 * 364;

    /**
     * The same request code and intent on every call give a matching PendingIntent, so
     * setRepeating replaces the previous alarm rather than adding another.
     */
    private static final int REQUEST_CODE = 100100;

    public static boolean PrefUpdateOnStartup = false;
    public static String PrefUpdateFrequency = "normal";
    public static boolean PrefUpdateOngoing = true;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Log.i(TAG, "It's Service Time!" + ctx.getApplicationContext());
        String action = intent.getAction();
        if (ApplicationEx.getCanDownload(ctx) && !MainActivity.IsBusy) {
            // A boot broadcast starts no update here.
            if (!"android.intent.action.BOOT_COMPLETED".equals(action)) {
                Intent serviceIntent = new Intent(ctx.getApplicationContext(),
                        UpdateService.class);
                ctx.startService(serviceIntent);
            }
        }
    }

    public static void refreshUpdateRepeating(Context context, boolean firstStart) {
        Intent i = new Intent(context, UpdatingAlarmService.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE, i,
                0);
        // An unrecognised frequency string keeps this 12-hour default.
        long time = INTERVAL_NORMAL;
        if (PrefUpdateFrequency.equals("very_high"))
            time = UpdatingAlarmService.INTERVAL_VERY_HIGH;
        else if (PrefUpdateFrequency.equals("high"))
            time = UpdatingAlarmService.INTERVAL_HIGH;
        else if (PrefUpdateFrequency.equals("normal"))
            time = UpdatingAlarmService.INTERVAL_NORMAL;
        else if (PrefUpdateFrequency.equals("low"))
            time = UpdatingAlarmService.INTERVAL_LOW;
        else if (PrefUpdateFrequency.equals("daily"))
            time = UpdatingAlarmService.INTERVAL_DAILY;
        else if (PrefUpdateFrequency.equals("off")) {
            time = UpdatingAlarmService.INTERVAL_OFF;
            // With "off", the 20-second startup run is skipped as well.
            firstStart = false;
        }

        // Example: "high" on startup with PrefUpdateOnStartup set gives a first run after 20000
        // ms, then every 6 hours; otherwise the first run waits one full interval.
        long firstDelay = (PrefUpdateOnStartup && firstStart) ? FIRST_RUN : time;

        AlarmManager scheduleMgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        scheduleMgr.setRepeating(AlarmManager.RTC_WAKEUP, System
                .currentTimeMillis() + firstDelay, time, pi);
    }

    public static void updatingNow(Context context) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (am != null) {

            context.sendBroadcast(new Intent(context.getApplicationContext(),
                    UpdatingAlarmService.class));
            // Passing false delays the next alarm by one full interval after this manual run.
            refreshUpdateRepeating(context, false);
        }
    }
}
