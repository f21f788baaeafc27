/*
 * Builds a Notification with its fields set directly: subclasses supply the content, the tap
 * intent and the icon. The base flags are mapped to Notification flags. The tap intent is wrapped
 * in a PendingIntent with request code 0.
 */
package org.welvovan.mangawatchman.sys;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.welvovan.mangawatchman.full.ApplicationEx;

public abstract class OldNotification extends BaseNotification {

    public String title;
    public String text;

    protected OldNotification(ApplicationEx app, int id, String title, String text) {
        super(app, id);
        this.title = title;
        this.text = text;
    }

    @Override
    public void makeNotification() {

        PendingIntent i = PendingIntent.getActivity(app, 0, getIntent(id),
                69206016);

        notification = new Notification();

        // setContent runs before icon, ticker, intent and time are assigned, so any value it puts
        // in those fields is overwritten.
        setContent();
        notification.icon = getIconId();
        notification.tickerText = title;
        notification.contentIntent = i;
        notification.when = System.currentTimeMillis();

        // Example: DownloadNotification's flags give ONLY_ALERT_ONCE and ONGOING_EVENT without
        // AUTO_CANCEL.
        if (flagAutoCancel) notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (flagAlertOnce) notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        if (flagOngoingEvent) notification.flags |= Notification.FLAG_ONGOING_EVENT;
    }

    protected abstract void setContent();

    protected abstract Intent getIntent(int notificationId);

    protected abstract int getIconId();

}
