/*
 * Renders a one-tile home-screen widget for a single saved manga and turns taps on it into a view
 * of that manga. onUpdate rebuilds each widget id through updateCoverWidget, which either shows
 * the empty view or the cover image and title with a click broadcast addressed back to this
 * provider. That broadcast carries the show-manga URI as its action, and onReceive opens any
 * action starting with "mw-full" as an ACTION_VIEW intent.
 */
package org.welvovan.mangawatchman.full;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.CoverWidgetConfigActivity;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.sys.UriHelper;

public class MangaCoverWidgetProvider extends AppWidgetProvider {

	private static final String TAG = "MangaCoverWidgetProvider";

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class runs first so the standard widget broadcasts still reach onUpdate and
		// onDeleted; any other action that lacks the "mw-full" prefix is ignored here.
		super.onReceive(context, intent);

		final String action = intent.getAction();
		if (action.startsWith("mw-full")) {
			Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
			// Required because the activity is started from a receiver context, not from an
			// activity.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(newIntent);
		}

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ApplicationEx app = (ApplicationEx) context.getApplicationContext();

		// Each widget id is rebuilt on its own, so several cover widgets can show different manga.
		for (int i = 0; i < appWidgetIds.length; i++)
			updateCoverWidget(app, appWidgetManager, appWidgetIds[i]);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static void updateCoverWidget(ApplicationEx app, AppWidgetManager appWidgetManager, int appWidgetId) {
		// Returns null when no manga is stored for this widget id, which selects the empty-view
		// branch below.
		MangaItem manga = CoverWidgetConfigActivity.loadMangaByWidgetId(app, appWidgetId);
		RemoteViews rv = new RemoteViews(app.getPackageName(), R.layout.widget_cover);
		if (manga == null) {
			rv.setViewVisibility(R.id.empty_view, View.VISIBLE);
			rv.setViewVisibility(R.id.tile_layout, View.INVISIBLE);
		} else {
			Log.d(TAG, "Cover widget: " + manga.Title + ", id: " + manga.id);
			rv.setViewVisibility(R.id.empty_view, View.INVISIBLE);
			rv.setViewVisibility(R.id.tile_layout, View.VISIBLE);
			rv.setTextViewText(R.id.tile_title, manga.Title);
			rv.setImageViewUri(R.id.tile_image, FilesProvider.getContentUri(manga.getImageFile()));
			final Uri uri = UriHelper.makeShowMangaUri(manga.id, manga.Title);
			final Intent fillInIntent = new Intent(app.getApplicationContext(), MangaCoverWidgetProvider.class);
			// The URI is used as the action so onReceive can rebuild a view intent from it. It
			// also keeps the PendingIntents apart: they all use request code 0, extras do not
			// count when PendingIntents are matched, and without distinct actions
			// FLAG_UPDATE_CURRENT would let one widget's extras overwrite another's.
			fillInIntent.setAction(uri.toString());
			fillInIntent.putExtra("manga_id", manga.id);
			fillInIntent.putExtra("title", manga.Title);
			fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(app.getApplicationContext(),
					0, fillInIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);			
			rv.setOnClickPendingIntent(R.id.tile_layout, pendingIntent);				
		}
		
		
		// Pushed in both branches, so a widget whose manga is gone is switched back to the empty
		// view.
		appWidgetManager.updateAppWidget(appWidgetId, rv);
	}

}
