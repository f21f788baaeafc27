/*
 * Shared state for app notifications: a fixed id, the application, the built Notification, and
 * three flags that subclasses read when building it. makeNotification has to fill notification
 * before NotificationUtils can post it.
 */
package org.welvovan.mangawatchman.sys;

import android.app.Notification;

import org.welvovan.mangawatchman.full.ApplicationEx;

public abstract class BaseNotification {
    public final int id;
    final ApplicationEx app;

    public Notification notification;

    boolean flagAutoCancel = true;
    boolean flagOngoingEvent = false;
    boolean flagAlertOnce = true;

    public BaseNotification(ApplicationEx app, int id) {
        super();

        this.app = app;
        this.id = id;
    }

    public abstract void makeNotification();
}
