package org.welvovan.mangawatchman.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.welvovan.mangawatchman.AppSteps.*;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.welvovan.common.view.graph.GraphView;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.achieves.BaseAchievement;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.ProfileActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.stat.StatItem;

/** reading time, the profile's timers and graphs, achievements and their badge dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
	static final long DAY = 24 * 3600 * 1000L;

	static String timer(View root, int id) {
		View t = root.findViewById(id);
		return ((TextView) t.findViewById(R.id.timer_text_left)).getText() + " " + ((TextView) t.findViewById(R.id.timer_unit_left)).getText()
				+ " " + ((TextView) t.findViewById(R.id.timer_text_right)).getText() + " " + ((TextView) t.findViewById(R.id.timer_unit_right)).getText();
	}

	static int points(GraphView graph) {
		List<List<?>> rows = ReflectionHelpers.getField(graph, "dataRows");
		return rows.get(0).size();
	}

	static BaseAchievement achievement(String id) {
		for (BaseAchievement a : app().achievementHelper.achievements) if (a.id.equals(id)) return a;
		return null;
	}

	static DialogFragment badge(MainActivity main) {
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("GrantBadgeFragment");
	}

	static boolean granted(ApplicationEx app) {
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (AchievementHelper.ACTION_ACHIEVEMENT_GRANTED.equals(i.getAction())) return true;
		return false;
	}

	@Test
	public void readingTimeProfileAndBadges() throws Exception {
		ApplicationEx app = app();
		long now = System.currentTimeMillis();
		manga("Alpha");
		// read every day of the last eight days (one stored row per day), and a month two months ago
		for (int i = 1; i <= 8; i++) app.DBAdapter.insertStat(new StatItem(StatItem.KIND_DAY, new Date(now - i * DAY), 20 * 60 * 1000L, 2));
		app.DBAdapter.insertStat(new StatItem(StatItem.KIND_DAY, new Date(now - 100 * DAY), 20 * 60 * 1000L, 2));
		app.DBAdapter.insertStat(new StatItem(StatItem.KIND_MONTH, new Date(now - 62 * DAY), 6 * 3600 * 1000L, 30));
		MainActivity main = start();
		// the start computed the week's badges and showed the first one
		assertTrue(achievement("warrior").getGranted());
		assertTrue(achievement("shinobi").getGranted());
		assertNotNull(badge(main));
		badge(main).dismiss();
		settle();
		waitUntil(() -> badge(main) != null); // the next badge follows the dismissed one
		badge(main).dismiss();
		settle();
		assertFalse(achievement("warrior").needShow() || achievement("shinobi").needShow());

		// a reader open on Alpha counts its time (the reader calls these on resume / page turn / pause)
		MangaItem alpha = app.globalData.mangas1.get(0);
		app.statListening.startCount(alpha);
		assertTrue(app.statListening.isStarted());
		Thread.sleep(1050);
		app.statListening.incChapters();
		app.statListening.stopCount();
		assertTrue(app.statListening.getToday() >= 1000);
		assertEquals(1, app.statListening.commonStatArray.getAllTimeCount());
		assertTrue(alpha.params.getParam("st_alltime", 0L) >= 1000);

		// back on the main screen the first-read badge is granted and shown
		app.achievementHelper.asyncCalc();
		waitUntil(() -> badge(main) != null);
		assertEquals("first_manga", ReflectionHelpers.<BaseAchievement>getField(badge(main), "achievement").id);
		// a rotation rebuilds the open badge dialog with its achievement
		MainActivity rotated = recreated(main);
		assertEquals("first_manga", ReflectionHelpers.<BaseAchievement>getField(badge(rotated), "achievement").id);
		badge(rotated).dismiss();
		settle();

		shadowOf(rotated).clickMenuItem(R.id.mi_profile);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, started(rotated, ProfileActivity.class)).setup().get();
		settle();
		ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
		assertEquals("Statistics read|Achievements", pager.getAdapter().getPageTitle(0) + "|" + pager.getAdapter().getPageTitle(1));
		View root = profile.getWindow().getDecorView();
		assertEquals("00 minutes 01 seconds", timer(root, R.id.timer_today));
		assertEquals("00 minutes 01 seconds", timer(root, R.id.timer_alltime));
		// days: the eight rows of the last 15 days plus today; months: the stored month plus this one
		waitUntil(() -> points((GraphView) root.findViewById(R.id.graph_days)) == 9);
		waitUntil(() -> points((GraphView) root.findViewById(R.id.graph_months)) == 2);
		pager.setCurrentItem(1);
		settle();
		GridView badges = (GridView) profile.findViewById(R.id.gridview);
		assertEquals(3, badges.getAdapter().getCount());
	}

	@Test
	public void achievementRules() throws Exception {
		ApplicationEx app = app();
		long now = System.currentTimeMillis();
		manga("Alpha");
		// nothing read yet: nothing granted, no badge broadcast
		start();
		assertFalse(app.achievementHelper.anyNotShowed);
		assertFalse(granted(app));
		for (BaseAchievement a : app.achievementHelper.achievements) assertFalse(a.id, a.getGranted());

		// six weekdays in a row are no week, a gap breaks the run; five hours in one day is a marathon
		Calendar monday = Calendar.getInstance();
		monday.setTimeInMillis(now - 40 * DAY);
		while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday.add(Calendar.DAY_OF_MONTH, 1);
		for (int d : new int[] {0, 1, 2, 3, 4, 7, 8, 9})
			app.DBAdapter.insertStat(new StatItem(StatItem.KIND_DAY, new Date(monday.getTimeInMillis() + d * DAY), 60 * 1000L, d == 4 ? 0 : 1));
		app.achievementHelper.calcDependOnStats();
		assertFalse(achievement("warrior").getGranted());
		assertFalse(achievement("shinobi").getGranted());
		assertFalse(achievement("marathoner").getGranted());
		assertFalse(app.achievementHelper.anyNotShowed);
		app.DBAdapter.insertStat(new StatItem(StatItem.KIND_DAY, new Date(now - 2 * DAY), 5 * 3600 * 1000L, 1));
		app.achievementHelper.calcDependOnStats();
		assertTrue(achievement("marathoner").needShow());
		assertTrue(app.achievementHelper.anyNotShowed);
		assertFalse(achievement("warrior").getGranted());
	}
}
