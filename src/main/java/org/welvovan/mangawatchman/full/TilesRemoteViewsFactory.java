package org.welvovan.mangawatchman.full;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.items.helper.MangaItemsHelper;

/**
 * Items of the home-screen collection widgets: one cover tile per manga of the library, read
 * from MangaProvider. A click fills in "manga_id" and "title" for the widget's CLICK broadcast.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TilesRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	final Context context;
	final int appWidgetId;
	final MangaItems mangas = new MangaItems();

	public TilesRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
		// The id is INVALID_APPWIDGET_ID when the intent has none.
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
		// The call comes from the launcher; the provider is read with this app's own identity.
		final long identity = Binder.clearCallingIdentity();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(MangaProvider.CONTENT_MANGAS_URI, null, null, null, null);
			// Hides adult items as the library does, and sorts the same way.
			MangaItemsHelper.loadItemsCursor(mangas, c, null, false);
		} finally {
			DBAdapter.closeCursor(c);
			// This is restored in finally, so a failing query or load still gives the thread its
			// caller's identity back.
			Binder.restoreCallingIdentity(identity);
		}
	}

	@Override
	public void onDestroy() {
		mangas.clear();
	}

	@Override
	public int getCount() {
		return mangas.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_tile);
		// An out-of-range position gets an empty tile instead of an exception, for example when
		// the list shrank between getCount and getViewAt.
		if (position < 0 || position >= mangas.size())
			return rv;
		MangaItem manga = (MangaItem) mangas.get(position);
		rv.setTextViewText(R.id.tile_title, manga.Title);
		// The launcher loads the image in its own process, through FilesProvider, from this
		// content URI.
		rv.setImageViewUri(R.id.tile_image, FilesProvider.getContentUri(manga.getImageFile()));

		Intent fillInIntent = new Intent();
		// This is sent as a long, which the receiver reads with getLongExtra.
		fillInIntent.putExtra("manga_id", manga.id.longValue());
		fillInIntent.putExtra("title", manga.Title);
		rv.setOnClickFillInIntent(R.id.tile_layout, fillInIntent);
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null leaves the launcher's default loading view in place.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// There is one type because every item uses widget_tile.
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// The manga id is the stable id. An out-of-range position gives the position itself.
		return (position >= 0 && position < mangas.size()) ? mangas.get(position).id : position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
