/*
 * Keeps a list of BaseNotification objects keyed by id, builds each one when it is added and posts
 * it to the system NotificationManager on request. Callers add a notification (which builds it),
 * change its content, then call updateNotification(id) to show it; destroy cancels every id still
 * in the list.
 */
package org.welvovan.mangawatchman.sys;

import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;

import org.welvovan.mangawatchman.full.ApplicationEx;

public class NotificationUtils {

    public static final String TAG = "NotificationUtils";

    public final NotificationManager mNotificationManager;

    ApplicationEx mApp;

    /**
     * Holds at most one entry per id, because addNotificationEx removes any entry with the same id
     * first.
     */
    final ArrayList<BaseNotification> notifications = new ArrayList<BaseNotification>();

    public NotificationUtils(ApplicationEx app) {
        super();
        mApp = app;
        mNotificationManager = (NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Cancels the shown notifications but leaves the list as it is.
     */
    public void destroy() {
        for (BaseNotification n : notifications) {
            mNotificationManager.cancel(n.id);
        }
    }

    public BaseNotification getNotification(int id) {
        for (BaseNotification n : notifications) {
            if (n.id == id)
                return n;
        }
        return null;
    }


    /**
     * Builds the notification but does not post it; updateNotification(n.id) shows it.
     */
    public void addNotificationEx(BaseNotification n) {
        removeNotificationEx(n.id);
        n.makeNotification();
        notifications.add(n);
    }

    /**
     * Unknown ids are ignored; reposting an id replaces the shown notification.
     */
    public void updateNotification(int id){
        BaseNotification n = getNotification(id);
        if (n != null)
            mNotificationManager.notify( n.id, n.notification);
    }

    /**
     * Drops the entry from the list only; a notification already shown stays until cancelled.
     */
    public void removeNotificationEx(int id) {
        BaseNotification n = getNotification(id);
        if (n != null)
            notifications.remove(n);
    }

}
