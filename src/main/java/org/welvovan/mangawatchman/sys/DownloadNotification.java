/*
 * Ongoing download-progress notification that opens the download queue screen. setContent builds a
 * custom view with a status line and a progress bar starting at 0 of 100. update moves the bar,
 * and the caller then reposts it through NotificationUtils.
 */
package org.welvovan.mangawatchman.sys;

import android.content.Intent;
import android.widget.RemoteViews;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.DownloadQueueActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;

public final class DownloadNotification extends OldNotification {
	
	/**
	 * Same value as NotificationHelper.NotifyDownloadingId, so both post into the same
	 * notification slot.
	 */
	public static final int ID = 256;
	
	public DownloadNotification(ApplicationEx app, String text) {
		super(app, ID, "Downloading manga ", text);
		// Ongoing and not auto-cancelling, so the user cannot dismiss it while the download runs.
		flagAlertOnce = true;
		flagAutoCancel = false;
		flagOngoingEvent = true;
	}

	@Override
	protected Intent getIntent(int id) {
		return new Intent(app, DownloadQueueActivity.class);
	}
	
	@Override
	protected int getIconId() {
		return android.R.drawable.stat_sys_download;
	}

	@Override
	protected void setContent() {
        notification.contentView = new RemoteViews(app.getPackageName(), R.layout.download_notify);
        notification.contentView.setTextViewText(R.id.status_text, text);
        notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
	}

	/**
	 * Changes only the view, posting nothing; it is skipped when no content view is set. Example:
	 * progress 3 with maxCount 10 fills the bar to 30%.
	 */
	public void update(int progress, int maxCount){
        if (notification.contentView != null){
            notification.contentView.setTextViewText(R.id.status_text, text);
            notification.contentView.setProgressBar(R.id.status_progress, maxCount, progress, false);
        }
	}

}
