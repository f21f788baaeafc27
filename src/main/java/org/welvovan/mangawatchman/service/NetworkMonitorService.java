/*
 * Broadcast receiver that can resume paused downloads. When the static preference allows it,
 * downloading is currently allowed, DownloadService is paused and tasks are queued, it clears the
 * pause flag and shows a toast. It never sets the pause flag itself.
 */
package org.welvovan.mangawatchman.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;

public class NetworkMonitorService extends BroadcastReceiver {
	/**
	 * A static toggle shared process-wide; when false, every broadcast is ignored.
	 */
	public static boolean PrefAllowAutoPauseDownloading=true;

	public static final String TAG = "NetworkMonitorService";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PrefAllowAutoPauseDownloading){
			Log.d(TAG,"Network stat change [Abort] "+ApplicationEx.getCanDownload(context));
			ApplicationEx app = (ApplicationEx) context.getApplicationContext();
			// All three conditions are needed, so an empty queue or an already running service is
			// left untouched.
			if (ApplicationEx.getCanDownload(context) && DownloadService.DownloadingPause && DownloadService.sizeTasks()>0){
				DownloadService.DownloadingPause=false;
				Toast.makeText(app, "MangaWatcher Resume downloading!", Toast.LENGTH_LONG).show();
			}
		}
	}
}
