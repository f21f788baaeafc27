package org.welvovan.mangawatchman.full;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RemoteViews;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.MangaHostActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MangaWidgetProvider extends AppWidgetProvider {
    /**
     * Kept static because a new provider instance is created for each broadcast. Every instance in
     * the process shares one worker thread and one observer.
     */
    private static Handler sWorkerQueue;
    private static MangaDataProviderObserver sDataObserver;

    /**
     * The first instance starts the worker thread. Later instances reuse the handler already
     * stored.
     */
    public MangaWidgetProvider() {
        // Start the worker thread
        if (sWorkerQueue == null) {
            HandlerThread sWorkerThread = new HandlerThread("MangaWidgetProvider-worker");
            sWorkerThread.start();
            sWorkerQueue = new Handler(sWorkerThread.getLooper());
        }
    }

    @Override
    public void onEnabled(Context context) {

        final ContentResolver r = context.getContentResolver();
        // Registers the observer only once per process. Passing true for descendants means changes
        // under CONTENT_MANGAS_URI, such as "mangas/5", also reload the widget.
        if (sDataObserver == null) {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context, MangaWidgetProvider.class);
            sDataObserver = new MangaDataProviderObserver(mgr, cn, sWorkerQueue);
            r.registerContentObserver(MangaProvider.CONTENT_MANGAS_URI, true, sDataObserver);
        }
    }

    /**
     * Broadcast Action : The user has clicked an item in the widget.
     */
    public static String CLICK_ACTION = "org.welvovan.mangawatchman.full.CLICK";

    /**
     * Broadcast Action : Reload the widget data.
     */
    public static String REFRESH_ACTION = "org.welvovan.mangawatchman.full.REFRESH";

    /**
     * Broadcast Action : The user has clicked the home button on the widget.
     */
    public static String HOME_ACTION = "org.welvovan.mangawatchman.full.HOME";

    public static String UPDATE_ACTION = "org.welvovan.mangawatchman.full.UPDATE";

    // Handles the refresh, item click and home broadcasts.
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (action.equals(REFRESH_ACTION)) {

            // Posted runnables and observer callbacks are queued as what 0. This drops everything
            // still pending on the worker, so repeated refreshes collapse into one.
            sWorkerQueue.removeMessages(0);
            sWorkerQueue.post(new Runnable() {
                @Override
                public void run() {
                    final ContentResolver r = context.getContentResolver();
                    final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    final ComponentName cn = new ComponentName(context, MangaWidgetProvider.class);
                    if (sDataObserver != null) {
                        // Unregister before registering again so the observer is never registered
                        // twice.
                        r.unregisterContentObserver(sDataObserver);
                    } else {
                        sDataObserver = new MangaDataProviderObserver(mgr, cn, sWorkerQueue);
                    }
                    r.registerContentObserver(MangaProvider.CONTENT_MANGAS_URI, true, sDataObserver);
                    // Asks every instance of this widget to reload its list.
                    mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.widget_tiles);
                }
            });
        } else if (action.equals(CLICK_ACTION)) {

            // The manga ID and title come from the clicked item's fill-in intent merged into the
            // template. Long.MAX_VALUE is passed when the extra is missing.
            MangaHostActivity.openMangaFromService(context, intent.getLongExtra("manga_id", Long.MAX_VALUE), intent.getStringExtra("title"));

        } else if (action.equals(HOME_ACTION)) {
            final Intent i = new Intent(context.getApplicationContext(), MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }
        // Called last so the base class still dispatches the standard widget actions. It ignores
        // the custom actions above.
        super.onReceive(context, intent);
    }

    // Called when the AppWidgetManager calls updateAppWidgets. Every update time,
    // the service is started
    // and sets the adapter. The service is intent into the collection view,
    // allowing the adapter to be
    // set to provide the view objects.
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        for (int i = 0; i < appWidgetIds.length; i++) {
            // Set up the intent that starts the MangaWidgetService, which will
            // provide the views for this collection.
            Intent intent = new Intent(context, MangaWidgetService.class);
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intent matching ignores extras. Putting the intent's own URI into its data keeps
            // each widget ID's adapter intent distinct, so one widget cannot be served another's
            // factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Instantiate the RemoteViews object for the app widget layout.
            RemoteViews rv = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);
            // Set up the RemoteViews object to use a RemoteViews adapter.
            // This adapter connects
            // to a RemoteViewsService through the specified intent.
            // This is how you populate the data.
            rv.setRemoteAdapter(appWidgetIds[i], R.id.widget_tiles, intent);

            // The empty view is displayed when the collection has no items.
            // It should be in the same layout used to instantiate the RemoteViews
            // object above.
            rv.setEmptyView(R.id.widget_tiles, R.id.widget_empty);

            final Intent onClickIntent = new Intent(context, MangaWidgetProvider.class);
            onClickIntent.setAction(MangaWidgetProvider.CLICK_ACTION);
            onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetIds[i]);
            // Same reason: a separate click template for each widget ID despite request code 0.
            onClickIntent.setData(Uri.parse(onClickIntent
                    .toUri(Intent.URI_INTENT_SCHEME)));
            final PendingIntent onClickPendingIntent = PendingIntent
                    .getBroadcast(context, 0, onClickIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            // List items supply fill-in intents that are merged into this template when clicked.
            rv.setPendingIntentTemplate(R.id.widget_tiles, onClickPendingIntent);

            final Intent homeIntent = new Intent(context, MangaWidgetProvider.class);
            homeIntent.setAction(MangaWidgetProvider.HOME_ACTION);
            // All widgets share this PendingIntent. That is harmless because it carries no
            // per-widget extras.
            final PendingIntent homePendingIntent = PendingIntent.getBroadcast(
                    context, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.widget_home, homePendingIntent);

            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public static void updateWidgets(Context context) {
        // API 11 is the first level with collection widgets and notifyAppWidgetViewDataChanged.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            ComponentName componentName = new ComponentName(context,
                    MangaWidgetProvider.class);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager
                    .getAppWidgetIds(componentName), R.id.widget_tiles);
        }
    }

    /**
     * onChange runs on the handler passed in, here the shared worker thread.
     */
    static class MangaDataProviderObserver extends ContentObserver {
        private AppWidgetManager mAppWidgetManager;
        private ComponentName mComponentName;

        MangaDataProviderObserver(AppWidgetManager mgr, ComponentName cn, Handler h) {
            super(h);
            mAppWidgetManager = mgr;
            mComponentName = cn;
        }

        @Override
        public void onChange(boolean selfChange) {
            // The data has changed, reload the widget
            mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetManager.getAppWidgetIds(mComponentName), R.id.widget_tiles);
        }
    }

}
