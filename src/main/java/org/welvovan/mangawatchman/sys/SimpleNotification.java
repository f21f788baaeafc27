/*
 * Result notice for a finished download or update, titled with the app name, which opens the
 * matching report screen when tapped. update reapplies the title and text after they change; the
 * caller then reposts it through NotificationUtils.
 */
package org.welvovan.mangawatchman.sys;

import android.content.Intent;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.ReportDownloadActivity;
import org.welvovan.mangawatchman.activity.ReportUpdateActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;

public class SimpleNotification extends OldNotification {

    /**
     * Distinct from the progress ids 256 and 512, so a result notice can appear while a progress
     * notice exists.
     */
    public static final int DOWNLOAD_RESULT_ID = 272;
    public static final int UPDATE_RESULT_ID = 528;

    /**
     * The download flag picks both the id and, through getIntent, the report screen.
     */
    public SimpleNotification(ApplicationEx app, String text, boolean download) {
        super(app, download ? DOWNLOAD_RESULT_ID : UPDATE_RESULT_ID, app.getString(R.string.app_name), text);
        flagAutoCancel = true;
    }

    @Override
    protected int getIconId() {
        return R.drawable.ic_stat_mw;
    }

    @Override
    protected void setContent() {
            notification.setLatestEventInfo(app, title, text, notification.contentIntent);
    }

    /**
     * Uses the contentIntent that makeNotification set, so it must run after the notification is
     * built.
     */
    public void update(){
        notification.setLatestEventInfo(app, title, text, notification.contentIntent);
    }

    @Override
    protected Intent getIntent(int id) {
        // Any id other than DOWNLOAD_RESULT_ID opens the update report.
        return id == DOWNLOAD_RESULT_ID ? new Intent(app, ReportDownloadActivity.class) : new Intent(app, ReportUpdateActivity.class);
    }
}
