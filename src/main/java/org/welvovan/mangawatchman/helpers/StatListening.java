/*
 * Tracks reading time and chapter counts, both overall and for the manga being read. The overall
 * counter is loaded once in the constructor. A per-manga counter exists only between startCount
 * and stopCount.
 */
package org.welvovan.mangawatchman.helpers;

import android.annotation.TargetApi;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.stat.CommonStatArray;
import org.welvovan.mangawatchman.stat.MangaStatArray;

@TargetApi(3)
public class StatListening {

	/**
	 * Gates startCount and stopCount but not incChapters. If it turns false mid-session, stopCount
	 * leaves the session running.
	 */
	public static boolean PrefAllowStatCount = true;

	MangaStatArray mangaStatArray;
	public CommonStatArray commonStatArray;

	private final ApplicationEx app;
	public StatListening(ApplicationEx app) {
		this.app = app;
		commonStatArray = new CommonStatArray(app);
		commonStatArray.load();
	}

	public boolean isStarted() {
		return commonStatArray.isStarted();
	}

	public long getToday() {
		return commonStatArray.getToday();
	}
	public long getMonth() {
		return commonStatArray.getMonth();
	}
	public long getYear() {
		return commonStatArray.getYear();
	}
	public long getAllTime() {
		return commonStatArray.getAllTime();
	}

	public void startCount(MangaItem manga) {
		if (PrefAllowStatCount) {
			// A running session is closed first, so two sessions never overlap.
			if (mangaStatArray != null)
				stopCount();
			mangaStatArray = new MangaStatArray(app, manga);
			mangaStatArray.load();
			commonStatArray.startCount();
			mangaStatArray.startCount();
			timeStartRead = System.currentTimeMillis();
		}
	}

	long timeStartRead;
	public void stopCount() {
		if (PrefAllowStatCount && mangaStatArray != null) {
			commonStatArray.stopCount();
			mangaStatArray.stopCount();
			mangaStatArray = null;

			// Once the all-night achievement is granted, it is no longer fed the session start
			// time.
			if (!app.achievementHelper.allNight.getGranted()) {
				app.achievementHelper.allNight.updateRead(timeStartRead);
				app.achievementHelper.allNight.calc();
			}
		}
	}

	/**
	 * The overall count always grows; the per-manga count grows only during a session.
	 */
	public void incChapters() {
		commonStatArray.incCount();
		if (mangaStatArray != null)
			mangaStatArray.incCount();
	}
}
