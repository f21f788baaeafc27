/*
 * Keeps an ongoing notification up during the library update, on top of OldNotification, which
 * supplies app, title, text and the notification object. update() re-applies the current title and
 * text, reusing the existing content intent.
 */
package org.welvovan.mangawatchman.sys;

import android.content.Intent;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;

public class UpdateNotification extends OldNotification {
	public static final int ID = 512;

	public UpdateNotification(ApplicationEx app) {
		super(app, ID, app.getString(R.string.app_name), "Update My Library");
		// Ongoing and not auto-cancelled, so it stays visible while work runs; alert-once keeps
		// repeated updates quiet.
		this.flagAlertOnce = true;
		this.flagAutoCancel = false;
		this.flagOngoingEvent = true;
	}

	@Override
	protected int getIconId() {
		return android.R.drawable.stat_notify_sync;
	}
	
	@Override
	protected Intent getIntent(int id) {
		return new Intent(app, MainActivity.class);
	}

	@Override
	protected void setContent() {
		notification.setLatestEventInfo(app, title, text, notification.contentIntent);
	}

	public void update() {
		notification.setLatestEventInfo(app, title, text, notification.contentIntent);
	}
}
