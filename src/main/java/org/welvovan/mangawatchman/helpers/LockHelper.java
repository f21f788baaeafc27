/*
 * Keeps the CPU and Wi-Fi radio awake during background work through one process-wide wake lock
 * and one Wi-Fi lock. Both are created lazily on first use and shared by all callers. Both locks
 * are reference counted, so each lockDevice call must be matched by one unlockDevice call. The
 * device is let go only when the counts return to zero.
 */
package org.welvovan.mangawatchman.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import org.welvovan.common.AppUtils;

public class LockHelper { private static final String TAG = "LockHelper";

    private static final String WAKE_LOCK_TAG = "mw.WakeLock";
    private static final String WIFI_LOCK_TAG = "mw.WifiLock";

    /**
     * Static, so the same lock instances are acquired and released across calls from any context.
     */
    private static WifiManager.WifiLock wifiLockStatic;
    private static PowerManager.WakeLock wakeLockStatic;

    public synchronized static void lockDevice(Context c) {
        Log.i(TAG, "[DS] *** Lock Device ***");

        if (wakeLockStatic == null) {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            wakeLockStatic = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKE_LOCK_TAG);
            wakeLockStatic.setReferenceCounted(true);
        }
        wakeLockStatic.acquire();

        if (wifiLockStatic == null) {
            WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            int mode = WifiManager.WIFI_MODE_FULL;
            // The high-performance Wi-Fi mode is requested only from SDK level 12; older devices
            // use the full mode.
            if (AppUtils.VersionSDK >= Build.VERSION_CODES.HONEYCOMB_MR1)
                mode = getModeWifi8();
            wifiLockStatic = wm.createWifiLock(mode, WIFI_LOCK_TAG);
            wifiLockStatic.setReferenceCounted(true);
        }

        wifiLockStatic.acquire();
    }

    /**
     * Kept in its own method, annotated for level 12, so the newer constant is referenced only
     * behind the version check in lockDevice.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    static int getModeWifi8() {
        return WifiManager.WIFI_MODE_FULL_HIGH_PERF;
    }

    /**
     * Skips any lock that lockDevice never created.
     */
    public static void unlockDevice(Context c) {
        Log.d(TAG, "[DS] *** Wake UnLock Device ***");

        if (wakeLockStatic != null)
            wakeLockStatic.release();

        Log.d(TAG, "[DS] *** Wifi UnLock Device ***");

        if (wifiLockStatic != null)
            wifiLockStatic.release();
    }
}
