/*
 * Posts and replaces Android status-bar notifications for two background jobs, manga downloads and
 * manga refreshes. Each job has an ongoing in-progress notice and a follow-up result notice, each
 * under its own fixed id. Calls go add, then any number of updates, then remove. The update
 * methods reuse the Notification, RemoteViews and intent kept by the add methods. The remove
 * methods act only while the matching added flag is set, then post an auto-cancelling result
 * notice that opens a report screen.
 */
package org.welvovan.mangawatchman.sys;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.DownloadQueueActivity;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.ReportDownloadActivity;
import org.welvovan.mangawatchman.activity.ReportUpdateActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;

public abstract class NotificationHelper {

    public static final String TAG = "NotificationHelper";
    // download items
    public static final int NotifyDownloadingId = 256;
    /**
     * Each job uses two ids, so the result notice can be shown after the progress notice is
     * cancelled without one replacing the other.
     */
    public final static int NotifyDownloadCompletedId = 257;
    // refresh items
    public static final int NotifyRefreshingId = 512;
    public static final int NotifyRefreshCompletedId = 513;
    /**
     * Static, so one setting covers every instance; when it is false, result notices make no
     * sound.
     */
    public static boolean PrefUseSoundNotification = false;
    private NotificationManager mNotificationManager;
    // refresh items
    private Notification mNotificationRefreshing;
    /**
     * Set by addRefreshNotification; removeRefreshNotification does nothing while it is false.
     */
    public boolean flRefreshNotificationAdded = false;
    // download items
    private Notification mNotificationDownloading;
    /**
     * Kept so updateDownloadNotification can change the progress bar of the posted notice.
     */
    private RemoteViews contentView;
    public boolean flDownloadNotificationAdded = false;
    private Context mContext;
    /**
     * Kept so updateRefreshNotification reattaches the same tap target.
     */
    PendingIntent refreshContentIntent = null;

    @SuppressWarnings("deprecation")
    public NotificationHelper(Context aContext) {
        super();
        mContext = aContext;

        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Cancels all four ids whether or not they were posted.
     */
    public void Destroy() {
        mNotificationManager.cancel(NotifyDownloadingId);
        mNotificationManager.cancel(NotifyDownloadCompletedId);
        mNotificationManager.cancel(NotifyRefreshingId);
        mNotificationManager.cancel(NotifyRefreshCompletedId);
    }

    @SuppressWarnings("deprecation")
    public void addDownloadNotification(String title) {
        flDownloadNotificationAdded = true;
        ApplicationEx app = (ApplicationEx) mContext.getApplicationContext();

        // Clear last notification if exist
        Log.d(TAG, "Notification start");
        // Removes the previous download's result notice, so it does not sit beside the new
        // progress notice.
        mNotificationManager.cancel(NotifyDownloadCompletedId);

        mNotificationDownloading = new Notification(android.R.drawable.stat_sys_download,
                "Download manga ", System.currentTimeMillis());
        // Ongoing keeps the user from swiping it away; alert-once keeps progress reposts from
        // sounding or ticking again.
        mNotificationDownloading.flags |= Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_ONLY_ALERT_ONCE;

        contentView = new RemoteViews(mContext.getPackageName(),
                R.layout.download_notify);
        contentView.setTextViewText(R.id.status_text, title);
        contentView.setProgressBar(R.id.status_progress, 100, 0, false);
        mNotificationDownloading.contentView = contentView;

        Intent i = new Intent(app, DownloadQueueActivity.class);
        mNotificationDownloading.contentIntent = PendingIntent.getActivity(app, 0, i,
                69206016);

        // A tap opens DownloadQueueActivity.
        mNotificationManager.notify(NotifyDownloadingId, mNotificationDownloading);

    }

    /**
     * Needs addDownloadNotification to have run first, because it reuses the view and Notification
     * set there. Reposting under the same id replaces the shown notice.
     */
    public void updateDownloadNotification(int prog, int max) {
        contentView.setProgressBar(R.id.status_progress, max, prog, false);
        mNotificationManager.notify(NotifyDownloadingId, mNotificationDownloading);
    }

    @SuppressWarnings("deprecation")
    public void removeDownloadNotification(int downloadResult,
                                           boolean isLastTask, String downloadTitle) {

        // Only acts after an add; the flag is cleared at the end, so repeated calls do nothing
        // until the next add.
        if (flDownloadNotificationAdded) {
            ApplicationEx app = (ApplicationEx) mContext.getApplicationContext();

            mNotificationManager.cancel(NotifyDownloadingId);

            // downloadResult is a string resource id; its text plus the item title becomes the
            // message.
            String title = mContext.getString(downloadResult) + " "
                    + downloadTitle;
            // A toast appears only for results other than success or cancel.
            if (downloadResult != R.string.msg_download_success
                    && downloadResult != R.string.msg_download_cancel)
                Toast.makeText(app, title, Toast.LENGTH_SHORT).show();

            Notification notify = new Notification(R.drawable.icon, title,
                    System.currentTimeMillis());
            notify.flags = Notification.FLAG_AUTO_CANCEL;
            // Sound plays only for the last task of a batch, so a queue chimes once at the end.
            if (isLastTask && PrefUseSoundNotification) {
                notify.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            Intent i = new Intent(app, ReportDownloadActivity.class);
            PendingIntent pi = PendingIntent.getActivity(app, 0, i, 0);

            notify.setLatestEventInfo(app, mContext.getString(R.string.app_name),
                    title, pi);
            // Auto-cancel removes the result notice once tapped; it opens ReportDownloadActivity.
            mNotificationManager.notify(NotifyDownloadCompletedId, notify);

            flDownloadNotificationAdded = false;

        }
    }

    @SuppressWarnings("deprecation")
    public void addRefreshNotification(String title) {
        flRefreshNotificationAdded = true;
        ApplicationEx app = (ApplicationEx) mContext.getApplicationContext();

        Log.d(TAG, "Notification start");

        mNotificationRefreshing = new Notification(android.R.drawable.stat_notify_sync, "Update manga ",
                System.currentTimeMillis());
        // Same flags as the download notice: not swipeable, and alerting only on first post.
        mNotificationRefreshing.flags |= Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_ONLY_ALERT_ONCE;

        Intent i = new Intent(app, MainActivity.class);
        refreshContentIntent = PendingIntent.getActivity(app, 0, i,
                69206016);

        mNotificationRefreshing.setLatestEventInfo(app,
                mContext.getString(R.string.app_name), title,
                refreshContentIntent);

        mNotificationManager.notify(NotifyRefreshingId, mNotificationRefreshing);

    }

    /**
     * Needs addRefreshNotification first. The two strings replace the app name and text of the
     * ongoing notice.
     */
    public void updateRefreshNotification(String title, String title2) {
        ApplicationEx app = (ApplicationEx) mContext.getApplicationContext();
        mNotificationRefreshing.setLatestEventInfo(app,
                title, title2,
                refreshContentIntent);
        mNotificationManager.notify(NotifyRefreshingId, mNotificationRefreshing);
    }

    @SuppressWarnings("deprecation")
    public void removeRefreshNotification(int refreshResult,
                                          String refreshTitle, boolean onlyOneTask) {

        // The ongoing notice is cancelled on any call after an add.
        if (flRefreshNotificationAdded) {
            ApplicationEx app = (ApplicationEx) mContext.getApplicationContext();

            mNotificationManager.cancel(NotifyRefreshingId);
            // A result of 0 posts no result notice, and only a non-zero result clears the added
            // flag.
            if (refreshResult != 0) {
                String title = mContext.getString(refreshResult) + " "
                        + refreshTitle;
                Notification notify = new Notification(R.drawable.ic_stat_mw,
                        title, System.currentTimeMillis());
                notify.flags = Notification.FLAG_AUTO_CANCEL;

                Intent i = new Intent(app, ReportUpdateActivity.class);
                PendingIntent pi = PendingIntent.getActivity(app, 0, i,
                        131072);

                notify.setLatestEventInfo(app, mContext.getString(R.string.app_name),
                        title, pi);

                mNotificationManager.notify(NotifyRefreshCompletedId, notify);
                flRefreshNotificationAdded = false;

            }
        }
    }

}
