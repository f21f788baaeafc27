/*
 * Builds a fixed, ordered list of achievements plus a reader status, recalculates them on a
 * background task and broadcasts when anything still needs showing. calc refreshes every item,
 * then calcDependOnStats feeds recent statistics to the time-based ones. Both passes end by
 * recomputing the shared anyNotShowed flag, which the task returns. showAchievement later walks
 * the same list on the UI side, showing grant dialogs one at a time.
 */
package org.welvovan.mangawatchman.helpers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;

import java.util.ArrayList;

import org.welvovan.mangawatchman.achieves.AdulterAchievement;
import org.welvovan.mangawatchman.achieves.AllNightAchievement;
import org.welvovan.mangawatchman.achieves.BaseAchievement;
import org.welvovan.mangawatchman.achieves.BaseGenreAchievement;
import org.welvovan.mangawatchman.achieves.BaseTimeAchievement;
import org.welvovan.mangawatchman.achieves.MangaphileAchievement;
import org.welvovan.mangawatchman.achieves.ReaderStatus;
import org.welvovan.mangawatchman.fragments.GrantBadgeFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.stat.StatItem;

public class AchievementHelper {
	public static final String ACTION_ACHIEVEMENT_GRANTED = "org.welvovan.mangawatchman.achieves.GRANT";	

	/**
	 * Runs both calculation passes off the main thread in that order, so the flag it returns also
	 * reflects the stats-based pass.
	 */
	public static class AchievementCalcTask extends AsyncTask<Void, Void, Boolean> {
		AchievementHelper helper;
		public AchievementCalcTask(AchievementHelper helper) {
			super();
			this.helper = helper;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			helper.calc();
			helper.calcDependOnStats();
			return helper.anyNotShowed;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the main thread and broadcasts only when some item still needs showing; a
			// false or null result sends nothing.
			if (result != null && result) {
				helper.app.sendBroadcast(new Intent(AchievementHelper.ACTION_ACHIEVEMENT_GRANTED));
			}
		}
		
		
	}
	
	public final ReaderStatus readerStatus;
	public AllNightAchievement allNight; 
	/**
	 * List order decides which badge showAchievement presents first.
	 */
	public ArrayList<BaseAchievement> achievements = new ArrayList<BaseAchievement>();
	public boolean anyNotShowed = false;
	
	AchievementCalcTask task;
	ApplicationEx app;
	
	public AchievementHelper(ApplicationEx app){
		this.app = app;	
		readerStatus = new ReaderStatus(app);	
		makeList(app);	
	}
	
	/**
	 * Pause in milliseconds between one grant dialog being dismissed and the next one being looked
	 * for.
	 */
	public static final int GRANT_DELAY = 500;
	void makeList(ApplicationEx app){
		achievements.add(new BaseAchievement.FirstAchievement(app));
		
		achievements.add(new BaseGenreAchievement.ShounenAchievement(app));
		achievements.add(new BaseGenreAchievement.SeinenAchievement(app));
		achievements.add(new BaseGenreAchievement.SciFiAchievement(app));
		achievements.add(new AdulterAchievement(app));
		
		achievements.add(new BaseTimeAchievement.WeekendShinobiAchievement(app));
		achievements.add(new BaseTimeAchievement.WeekWarriorAchievement(app));
		achievements.add(new BaseTimeAchievement.MonthBerserkAchievement(app));
		achievements.add(new BaseTimeAchievement.MarathonerAchievement(app));
		
		achievements.add(new MangaphileAchievement(app));
		
		// The last entry is also kept in allNight so callers can reach it directly.
		achievements.add(allNight = new AllNightAchievement(app));
	}
	
	public void calc(){
		readerStatus.calc();
		for (BaseAchievement achieve : achievements) {
			achieve.calc();
		}
		checkNotShowed();
	}
	
	public void calcDependOnStats(){		
		// Stats are requested from 56 days, which is eight weeks, before now. Only
		// BaseTimeAchievement entries receive them; the rest keep what calc set.
		ArrayList<StatItem> dates= app.DBAdapter.getStat(5, 0, 0, 
				System.currentTimeMillis() - 56 * DateUtils.DAY_IN_MILLIS);
		for (BaseAchievement achieve : achievements) {
			if (achieve instanceof BaseTimeAchievement){
				((BaseTimeAchievement)achieve).calcDependedOnStats(dates);
			}
		}
		checkNotShowed();
	}
	
	void checkNotShowed(){
		// The flag starts out true when the reader status needs showing; otherwise the loop below
		// looks for an achievement that does.
		anyNotShowed = readerStatus.needShow();
		if (!anyNotShowed){
			for (BaseAchievement achieve: achievements){
				anyNotShowed |= achieve.needShow();
				if (anyNotShowed) break;;
			}
		}
	}
	
	public void showAchievement(final FragmentActivity activity){
		final Runnable showBadgeRunnable = new Runnable() {
			// Captures this runnable, because inside the listener below this would mean the
			// listener itself.
			Runnable runnable = this;
			DialogInterface.OnDismissListener onBadgeGrantDismissListener = new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Each dismissal schedules another pass over the list; a pass that finds
					// nothing to show opens no dialog, which ends the chain.
					ApplicationEx.handler.postDelayed(runnable, GRANT_DELAY);
				}
			};
			@Override
			public void run() {
				for (final BaseAchievement achieve : achievements) {
					if (achieve.needShow()){
						GrantBadgeFragment.showDialog(activity, achieve, onBadgeGrantDismissListener);
						break;
					}
				}
			}
		};
		// Only the first achievement needing display gets a dialog here; later ones are reached
		// through the delayed runnable after each dismissal.
		for (final BaseAchievement achieve : achievements) {
			if (achieve.needShow()){
				GrantBadgeFragment.showDialog(activity, achieve, new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						ApplicationEx.handler.postDelayed(showBadgeRunnable, GRANT_DELAY);//show next achieve, if any
					}
				});
				break;
			}
		}	
		
	}

	
	public void asyncCalc(){
		// A call made while the previous task is still running is dropped, not queued. From API 11
		// the thread pool is named explicitly so the task does not wait on the serial default
		// executor.
		if (task == null || task.getStatus() != AsyncTask.Status.RUNNING){
			task = new AchievementCalcTask(this);
			if (Build.VERSION.SDK_INT < 11){
				task.execute();
			} else {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

}
