package org.welvovan.mangawatchman.stat;

import java.util.Date;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.MangaItem;

public class MangaStatArray extends StatArray {

	public MangaItem manga;

	public MangaStatArray(ApplicationEx app, MangaItem manga) {
		super(app);
		this.manga = manga;
	}

	@Override
	public void load() {
		clear();

		lastListenTime = manga.params.getParam(KEY_LAST_READ_TIME, System.currentTimeMillis()); 

		today.loadFromParams(manga.params);
		month.loadFromParams(manga.params);
		year.loadFromParams(manga.params);
		alltime.loadFromParams(manga.params);
	}

	@Override
	public void save() {
		manga.params.setParam(KEY_LAST_READ_TIME, lastListenTime);

		today.saveToParams(manga.params);
		month.saveToParams(manga.params);
		year.saveToParams(manga.params);
		alltime.saveToParams(manga.params);
		
		manga.setLastRead(System.currentTimeMillis());
		
		app.globalData.setManga(manga, '\u0002');

		app.DBAdapter.insertManga(manga);
	}

	public boolean hasStat(){
		return (manga != null) && (manga.params.getParam(KEY_LAST_READ_TIME, Long.MAX_VALUE) != Long.MAX_VALUE);
	}

	@Override
	public void updateStats(long periodToday, long now) {
		alltime.incValues(periodToday, diffCount);
		
		Date dt1 = new Date(lastListenTime);
		Date dt2 = new Date(now);
		int d1 = dt1.getDate();
		int d2 = dt2.getDate();
		if (d1 != d2){
			today.clear();
			
			int m1 = dt1.getMonth();
			int m2 = dt2.getMonth();
			if (m1 != m2){
				month.clear();
			}
			int y1 = dt1.getYear(); 
			int y2 = dt2.getYear(); 
			if (y1 != y2){
				year.clear();
			}
		}

		if (periodToday > 0){
			today.incValues(periodToday, diffCount);
			month.incValues(periodToday, diffCount);
			year.incValues(periodToday, diffCount);
		}

		lastListenTime = now;
		diffCount = 0;
		save();
	}

}
