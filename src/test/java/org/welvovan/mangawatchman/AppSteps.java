package org.welvovan.mangawatchman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;

/** Test helpers: the app's start, rows made through the app's own DBAdapter, looper idling. */
public final class AppSteps {
	private AppSteps() {}

	public static ApplicationEx app() {
		return (ApplicationEx) RuntimeEnvironment.getApplication();
	}

	/** Launcher -> splash -> MainActivity, after the library in the DB has been (re)loaded. */
	public static MainActivity start() throws Exception {
		app().globalData.loadItems();
		settle();
		MainActivity main = StartTest.start();
		settle();
		return main;
	}

	/** Runs posted work and the results of the app's real background threads (bounded). */
	public static void settle() throws Exception {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(3);
		}
	}

	public static void waitUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		if (!done.call()) throw new AssertionError("timed out");
	}

	public static MangaItem manga(String title, Long... categories) {
		MangaItem m = new MangaItem();
		m.parserId = 1L;
		m.Title = title;
		m.MangaLink = "http://site.example/" + title;
		m.Uniq = title;
		m.Directory = ApplicationEx.AppDir + "Test/" + title + "/";
		new File(m.Directory).mkdirs();
		for (Long c : categories) m.Categories.add(c);
		app().DBAdapter.insertManga(m);
		return m;
	}

	/** A chapter row; a downloaded one has its folder and a page. */
	public static ChapterItem chapter(MangaItem m, String title, long date, boolean downloaded) {
		ChapterItem c = new ChapterItem();
		c.title = title;
		c.setLinkDir(m.MangaLink + "/" + title);
		c.date = date;
		c.setStoreDir(m.Directory + title);
		if (downloaded) {
			new File(c.storeDir).mkdirs();
			c.addPage(c.storeDir + "1.png", c.linkDir + "/1");
		}
		app().DBAdapter.insertChapter(c, m.id);
		return c;
	}

	/** The next started activity of that class, skipping others (the changelog etc.). */
	public static Intent started(Activity from, Class<?> cls) {
		Intent in;
		while ((in = shadowOf(from).getNextStartedActivity()) != null)
			if (in.getComponent() != null && in.getComponent().getClassName().equals(cls.getName())) return in;
		return null;
	}

	/** The activity as the system rebuilds it from its saved state, as after a rotation. */
	public static <T extends Activity> T recreated(T activity) {
		ActivityController<T> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
		activity.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	public static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) return t;
			}
		return null;
	}

	public static EditText edit(android.app.Dialog d) {
		return find(d.getWindow().getDecorView(), EditText.class);
	}
}
