/*
 * Deprecated background task for syncing read state. Its background step returns null. The
 * optional listener hears the outcome on both completion and cancellation. Only a non-empty result
 * also shows a confirmation toast and triggers a DownloadService announcement with zero counts.
 */
package org.welvovan.mangawatchman.service;

import android.widget.Toast;

import java.util.ArrayList;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.items.MangaItem;

@Deprecated
class MangaReadedGetterTask extends AsyncTaskEx<Void, Void, ArrayList<MangaItem>> {

	public interface OnReadedSyncListener{
		void onFinish(ArrayList<MangaItem> result);
	}
	private final ApplicationEx app;
	public OnReadedSyncListener listener;

	public MangaReadedGetterTask(OnReadedSyncListener _listener, ApplicationEx _app) {
		super();
		listener=_listener;
		app=_app;
	}
	
	@Override
	protected ArrayList<MangaItem> doInBackground(Void... params) {
		return null;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Cancellation reports null, so a listener cannot tell it apart from an empty fetch.
		if (listener!=null) listener.onFinish(null);
	}
	
	@Override
	protected void onPostExecute(ArrayList<MangaItem> result) {
		super.onPostExecute(result);
		if (listener!=null) listener.onFinish(result);
		// The listener is told first, whatever the result, and the user feedback follows only for
		// a non-empty list.
		if (result!=null && result.size()>0){
			Toast.makeText(app, "Readed sync complete!", Toast.LENGTH_LONG).show();
			DownloadService.announceDownloadFinish(app,0,0);
		}
	}
}
