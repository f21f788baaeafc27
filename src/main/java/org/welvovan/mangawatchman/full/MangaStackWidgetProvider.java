/*
 * Sets up and refreshes a stack widget. onUpdate binds each widget id's stack to
 * MangaWidgetService and gives it one broadcast template aimed back at this provider. onReceive
 * takes that CLICK_ACTION broadcast, merged with the clicked item's extras, and opens the manga.
 * updateWidgets asks every placed stack widget to reload its items.
 */
package org.welvovan.mangawatchman.full;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.MangaHostActivity;

/**
 * Home-screen widget showing the library covers as a stack; the items come from
 * MangaWidgetService, like the tiles widget. Touching a cover opens the manga.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MangaStackWidgetProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (MangaWidgetProvider.CLICK_ACTION.equals(intent.getAction())) {
			// A missing manga_id becomes Long.MAX_VALUE, the value the app's code uses for a manga
			// that is not stored.
			MangaHostActivity.openMangaFromService(context, intent.getLongExtra("manga_id", Long.MAX_VALUE), intent.getStringExtra("title"));
		}
		// Every broadcast still goes to super, so the standard widget update actions keep reaching
		// onUpdate.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent intent = new Intent(context, MangaWidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The data makes the intent of each widget distinct, so each gets its own factory.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_stack);
			rv.setRemoteAdapter(appWidgetId, R.id.widget_stack, intent);
			rv.setEmptyView(R.id.widget_stack, R.id.widget_empty);

			Intent onClickIntent = new Intent(context, MangaStackWidgetProvider.class);
			onClickIntent.setAction(MangaWidgetProvider.CLICK_ACTION);
			onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Intents that differ only in extras count as equal. Without distinct data, request
			// code 0 would give every widget the same PendingIntent, and FLAG_UPDATE_CURRENT would
			// overwrite the earlier widget's id.
			onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, onClickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setPendingIntentTemplate(R.id.widget_stack, onClickPendingIntent);

			appWidgetManager.updateAppWidget(appWidgetId, rv);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static void updateWidgets(Context context) {
		// API 11 added collection widgets, so older devices skip this call.
		if (Build.VERSION.SDK_INT >= 11) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName componentName = new ComponentName(context, MangaStackWidgetProvider.class);
			// This makes each widget's factory run onDataSetChanged again without rebuilding its
			// RemoteViews.
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(componentName), R.id.widget_stack);
		}
	}
}
