/*
 * Keeps application-wide reading-time statistics in the preference store, and when a day, month or
 * year boundary passes it writes the finished period as a StatItem row through the database
 * adapter. The start and stop calls of StatArray pass the elapsed time to updateStats. updateStats
 * adds that time to the all-time total and splits it at midnight when the date changed. It
 * archives and resets the day bucket, and also the month or year bucket when those changed, then
 * saves every field back to preferences.
 */
package org.welvovan.mangawatchman.stat;

import java.util.Calendar;
import java.util.Date;

import org.welvovan.mangawatchman.full.ApplicationEx;

public class CommonStatArray extends StatArray {

	private final Calendar calUpdate = Calendar.getInstance();
	
	public CommonStatArray(ApplicationEx app) {
		super(app);
	}

	@Override
	public void load(){
		// Defaulting to the current time means the first update after a fresh install sees no day
		// change and archives nothing.
		lastListenTime = app.prefStore.getPrefLong(KEY_LAST_READ_TIME, System.currentTimeMillis()); 
		today.loadFromPrefs(app);
		month.loadFromPrefs(app);
		year.loadFromPrefs(app);
		alltime.loadFromPrefs(app);
	}

	@Override
	public void save(){
		app.prefStore.setPrefLong(KEY_LAST_READ_TIME, lastListenTime);
		today.saveToPrefs(app);
		month.saveToPrefs(app);
		year.saveToPrefs(app);
		alltime.saveToPrefs(app);
	}	

	@Override
	public void updateStats(long periodToday, long now){
		// All-time gets the whole period before any split, because the midnight boundary does not
		// matter for it.
		alltime.incValues(periodToday, diffCount);
		
		Date dt1 = new Date(lastListenTime);
		Date dt2 = new Date(now);
		int d1 = dt1.getDate();
		int d2 = dt2.getDate();
		if (d1 != d2 || dt1.getMonth() != dt2.getMonth() || dt1.getYear() != dt2.getYear()){
			long periodYesterday = 0;
			if (periodToday > 0){
				// split the period at midnight of the new day
				calUpdate.set(dt2.getYear() + 1900, dt2.getMonth(), dt2.getDate(), 0, 0, 0);
				// Example: last mark 23:30, now 00:45 the next day, periodToday 75 minutes;
				// midnight minus 23:30 gives 30 minutes for yesterday, leaving 45 minutes for the
				// new day.
				periodYesterday = calUpdate.getTimeInMillis() - lastListenTime;
				periodToday = periodToday - periodYesterday;
				today.incValues(periodYesterday, diffCount);
			}
			// The finished day is archived under the old date dt1, after yesterday's share has
			// been added to it.
			insertDay(dt1);
			today.clear();
			
			int m1 = dt1.getMonth();
			int m2 = dt2.getMonth();
			if (m1 != m2){
				month.incValues(periodYesterday, diffCount);
				insertMonth(dt1);
				month.clear();
			} else {
				// In the same month only the time is added here; the count reaches month below
				// together with periodToday, so it is not counted twice.
				month.incValues(periodYesterday, 0);
			}
			int y1 = dt1.getYear(); 
			int y2 = dt2.getYear(); 
			if (y1 != y2){
				year.incValues(periodYesterday, diffCount);
				insertYear(dt1);
				year.clear();
			} else {
				year.incValues(periodYesterday, 0);
			}
		}

		if (periodToday > 0){
			today.incValues(periodToday, diffCount);
			month.incValues(periodToday, diffCount);
			year.incValues(periodToday, diffCount);
		}

		// Moving the mark to now makes the next period start here; the count is zeroed because it
		// has now been added to the buckets.
		lastListenTime = now;
		diffCount = 0;
		save();
	}
	
	private void insertDay(Date dt){
		StatItem stat = new StatItem(StatItem.KIND_DAY, dt, today);
		app.DBAdapter.insertStat(stat);
	}
	
	private void insertMonth(Date dt){
		StatItem stat = new StatItem(StatItem.KIND_MONTH, dt, month);
		app.DBAdapter.insertStat(stat);
	}
	
	private void insertYear(Date dt){
		StatItem stat = new StatItem(StatItem.KIND_YEAR, dt, year);
		app.DBAdapter.insertStat(stat);
	}

}
