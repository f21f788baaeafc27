/*
 * Drives the app's home-screen widgets in Robolectric the way a launcher would, using manga added
 * with UiJobsHost.addManga after StartTest.start. showCollection gets the widget's
 * RemoteViewsFactory straight from MangaWidgetService, wraps it in an adapter on the collection
 * view, and lays the root out so item views exist. tile finds a laid-out item by its title, and
 * tap clicks it and returns the activity that the click started. The tests check the order of
 * items, the VIEW intent each item opens, the cover widget's configuration result, the adult
 * filter, and the rules FilesProvider applies to cover files.
 */
package org.welvovan.mangawatchman.full;

import org.welvovan.mangawatchman.StartTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.UiJobsHost;
import org.welvovan.mangawatchman.activity.CoverWidgetConfigActivity;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.MangaItem;

/** the tiles, stack and cover widgets show the library's manga and open them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsJobsTest {

	/** What a launcher shows for a collection widget: its views, with the items the widget's service gives. */
	static AdapterView<?> showCollection(final ApplicationEx app, View root, int collectionId, int widgetId) {
		// The same widget id goes on the intent that builds the service and on the one passed to
		// onGetViewFactory, so the factory serves that widget.
		Intent service = new Intent(app, MangaWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// create() runs the service's onCreate before onGetViewFactory; the factory is then used
		// directly rather than through a bound host.
		final RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(MangaWidgetService.class, service).create().get().onGetViewFactory(service);
		factory.onCreate();
		// Calls follow a host's order: onCreate, then onDataSetChanged. The third test shows that
		// onDataSetChanged recomputes what getCount returns.
		factory.onDataSetChanged();
		final AdapterView<?> list = (AdapterView<?>) root.findViewById(collectionId);
		((AdapterView) list).setAdapter(new BaseAdapter() {
			public int getCount() { return factory.getCount(); }
			// getItem is never read; tile and tap work by child views and positions only.
			public Object getItem(int p) { return null; }
			public long getItemId(int p) { return factory.getItemId(p); }
			public View getView(int p, View c, ViewGroup g) {
				RemoteViews rv = factory.getViewAt(p);
				// The flag marks the views as a collection child, as a host would, so the click
				// fill-ins in each item go with the template set on the list.
				rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				// The convert view c is ignored, so every call inflates a fresh view into parent
				// g.
				return rv.apply(app, g);
			}
		});
		// An AdapterView creates its children only on layout. Before this, getChildCount is 0 and
		// tile finds nothing. The exact 480x800 size decides how many items get views.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return list;
	}

	/**
	 * Only children that were laid out are searched, so an item that falls outside the 800 pixel
	 * height is not found and the result is null.
	 */
	static View tile(AdapterView<?> list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tile_title);
			if (t != null && title.equals(t.getText().toString())) return list.getChildAt(i);
		}
		return null;
	}

	/** Taps a tile as the launcher does: the template broadcast, filled in by the tile. */
	static Intent tap(ApplicationEx app, AdapterView<?> list, String title) {
		while (shadowOf(app).getNextStartedActivity() != null) ;
		View tile = tile(list, title);
		// getPositionForView maps the tile back to its adapter position, which is the position the
		// item click reports.
		list.performItemClick(tile, list.getPositionForView(tile), 0);
		// Idling the main looper lets the clicked item's broadcast be handled and the activity
		// start before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The earlier drain loop ensures this is the activity started by this tap, or null if
		// nothing was started.
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Writes a real 8x12 PNG, creating parent folders, so the file has a length that the provider
	 * test can compare.
	 */
	static void png(String file) throws Exception {
		new File(file).getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888);
		try (FileOutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}

	@Test
	public void tilesAndStackWidgetsShowTheLibraryAndOpenAManga() throws Exception {
		ApplicationEx app = (ApplicationEx) StartTest.start().getApplication();
		// Beta is added first, yet the asserts below expect Alpha at position 0 and Beta at 1, so
		// the widget does not list items in insertion order.
		MangaItem beta = UiJobsHost.addManga(app, "Widget Beta", "http://www.mangareader.net/beta-tale", 0);
		UiJobsHost.addManga(app, "Widget Alpha", "http://www.mangareader.net/alpha-saga", 0);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

		int tilesId = widgets.createWidget(MangaWidgetProvider.class, R.layout.widget_layout);
		View tilesRoot = widgets.getViewFor(tilesId);
		AdapterView<?> tiles = showCollection(app, tilesRoot, R.id.widget_tiles, tilesId);
		assertEquals(2, tiles.getCount());
		assertEquals(0, tiles.getPositionForView(tile(tiles, "Widget Alpha")));
		assertEquals(1, tiles.getPositionForView(tile(tiles, "Widget Beta")));
		Intent open = tap(app, tiles, "Widget Beta");
		// The opened intent is a VIEW whose data URI has host show_manga and carries manga_id and
		// title as query parameters.
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(String.valueOf(beta.id), open.getData().getQueryParameter("manga_id"));
		assertEquals("Widget Beta", open.getData().getQueryParameter("title"));
		assertEquals(open.getData().getHost(), "show_manga");

		while (shadowOf(app).getNextStartedActivity() != null) ;
		// The start queue was drained just before, so the next started activity is the one opened
		// by widget_home.
		tilesRoot.findViewById(R.id.widget_home).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("org.welvovan.mangawatchman.activity.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// The stack widget is fed by the same MangaWidgetService and must show the same two manga.
		int stackId = widgets.createWidget(MangaStackWidgetProvider.class, R.layout.widget_stack);
		AdapterView<?> stack = showCollection(app, widgets.getViewFor(stackId), R.id.widget_stack, stackId);
		assertEquals(2, stack.getCount());
		open = tap(app, stack, "Widget Alpha");
		assertEquals("Widget Alpha", open.getData().getQueryParameter("title"));
	}

	@Test
	public void coverWidgetIsConfiguredWithOneMangaAndOpensIt() throws Exception {
		ApplicationEx app = (ApplicationEx) StartTest.start().getApplication();
		UiJobsHost.addManga(app, "Widget Alpha", "http://www.mangareader.net/alpha-saga", 0);
		MangaItem beta = UiJobsHost.addManga(app, "Widget Beta", "http://www.mangareader.net/beta-tale", 0);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// No manga has been chosen for this new widget yet, so it shows its empty view.
		int id = widgets.createWidget(MangaCoverWidgetProvider.class, R.layout.widget_cover);
		// Before a manga is chosen the widget shows its empty view.
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.empty_view).getVisibility());

		// Started without a widget id (a mistake the activity checks): it ends, cancelled.
		Activity noId = Robolectric.buildActivity(CoverWidgetConfigActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
		assertTrue(noId.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());

		ActivityController<CoverWidgetConfigActivity> c = Robolectric.buildActivity(CoverWidgetConfigActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		// A one-element array lets the lambda assign the ListView, because captured locals must be
		// effectively final.
		final ListView[] mangas = new ListView[1];
		// The list may fill after setup returns, so the test polls until the content view's first
		// child holds both manga.
		StartTest.waitFor(5000, () -> {
			mangas[0] = (ListView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
			return mangas[0].getAdapter().getCount() == 2;
		});
		// Position 1 is Beta, the manga the asserts below expect on the cover.
		shadowOf(mangas[0]).performItemClick(1);
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		// The result must echo the widget id; the -1 default would show that the extra is missing.
		assertEquals(id, shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// getViewFor reads the widget's views again after the configuration updated them.
		View cover = widgets.getViewFor(id);
		assertEquals(View.VISIBLE, cover.findViewById(R.id.tile_layout).getVisibility());
		assertEquals("Widget Beta", ((TextView) cover.findViewById(R.id.tile_title)).getText().toString());
		while (shadowOf(app).getNextStartedActivity() != null) ;
		cover.findViewById(R.id.tile_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(String.valueOf(beta.id), open.getData().getQueryParameter("manga_id"));
	}

	@Test
	public void widgetItemsFollowTheAdultSettingAndCoversAreServedReadOnly() throws Exception {
		ApplicationEx app = (ApplicationEx) StartTest.start().getApplication();
		MangaItem plain = UiJobsHost.addManga(app, "Widget Plain", "http://www.mangareader.net/plain-two", 0);
		UiJobsHost.addManga(app, "Widget Adult", "http://www.mangareader.net/adult-one", 1);
		// No widget with id 7 exists in the manager; the factory is built directly with that id.
		Intent service = new Intent(app, MangaWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(MangaWidgetService.class, service).create().get().onGetViewFactory(service);
		// Only onDataSetChanged is called here, and getCount already reflects the library.
		factory.onDataSetChanged();
		assertEquals(2, factory.getCount());
		// PrefShowAdultContent is a static field shared with other tests, so it is restored in
		// finally even if onDataSetChanged throws.
		boolean shown = PrefsStoreHelper.PrefShowAdultContent;
		PrefsStoreHelper.PrefShowAdultContent = false;
		try {
			factory.onDataSetChanged();
		} finally {
			PrefsStoreHelper.PrefShowAdultContent = shown;
		}
		assertEquals(1, factory.getCount());
		// The one remaining item is Plain, and its item id is the manga's id.
		assertEquals((long) plain.id, factory.getItemId(0));

		// The cover the tile names is read through FilesProvider: an image only, and read only.
		png(plain.getImageFile());
		// deleteOnExit removes the written cover when the JVM exits.
		new File(plain.getImageFile()).deleteOnExit();
		Uri uri = FilesProvider.getContentUri(plain.getImageFile());
		try (ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(uri, "r")) {
			assertEquals(new File(plain.getImageFile()).length(), fd.getStatSize());
		}
		// The provider reports image/jpeg for this cover even though a PNG was written.
		assertEquals("image/jpeg", app.getContentResolver().getType(uri));
		// an image in the app's own files is not a cover on the storage
		String own = new File(app.getFilesDir(), "own.png").getPath();
		png(own);
		// Four cases must fail: opening the cover for writing, reading a non-image in the manga
		// folder, reading a missing image, and reading an image in the app's own files. fail names
		// the path and mode that got through.
		for (String[] bad : new String[][] {{plain.getImageFile(), "w"}, {plain.Directory + "notes.txt", "r"}, {plain.Directory + "gone.png", "r"}, {own, "r"}}) {
			try {
				// close is only reached if the open succeeded, which fails the case.
				app.getContentResolver().openFileDescriptor(FilesProvider.getContentUri(bad[0]), bad[1]).close();
				fail(bad[0] + " " + bad[1]);
			} catch (FileNotFoundException expected) {
			}
		}
	}
}
