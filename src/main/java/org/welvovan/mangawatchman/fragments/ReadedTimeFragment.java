/*
 * Shows reading-time statistics as four running timers (today, month, year, all time) and two
 * tabbed bar graphs. One graph covers time per day over the last 15 days, the other time per month
 * over the last 364 days. onCreateView binds StatTimers to the shared commonStatArray, sets up
 * each GraphView's grid and data row, and then starts a background load for each graph. When a
 * load finishes, its points replace the row's data on the main thread. While the fragment is
 * resumed, a Runnable on the handler refreshes the timers every second. initGraph must run before
 * updateGraph, because it creates the DataRow that onPostExecute fills.
 */
package org.welvovan.mangawatchman.fragments;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.welvovan.common.AppUtils;
import org.welvovan.common.view.graph.DataPoint;
import org.welvovan.common.view.graph.DataRow;
import org.welvovan.common.view.graph.GraphView;
import org.welvovan.common.view.graph.GridLine;
import org.welvovan.common.view.graph.LabelStyle;
import org.welvovan.common.view.graph.LineStyle;
import org.welvovan.common.view.graph.SmallDate;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.TimerHelper;
import org.welvovan.mangawatchman.stat.StatArray;
import org.welvovan.mangawatchman.stat.StatItem;

@TargetApi(3)
public class ReadedTimeFragment extends Fragment
{
	private ApplicationEx app;
	
	/**
	 * Created in onCreateView; the runnable posted from onResume reads it on every tick.
	 */
	StatTimers timers;

	/**
	 * Created by initGraph and refilled by updateGraph's onPostExecute.
	 */
	private DataRow daysDataRow;
	private DataRow monthsDataRow;
	private int lineColor = Color.rgb(0, 0x66, 0xCC);
	private Handler handler = new Handler();
	/**
	 * Passed to every timer on each tick; the runnable flips it while listening stats are started.
	 */
	boolean showTickTack = true;

	/**
	 * Binds four TimerHelpers to the layout's timer views, so a single call copies all four stat
	 * totals in.
	 */
	public static class StatTimers
	{
		private StatArray stats;
		private TimerHelper today;
		private TimerHelper month;
		private TimerHelper year;
		private TimerHelper alltime;

		public StatTimers(View contentView, StatArray stats)
		{
			this.stats = stats;
			today = new TimerHelper(contentView, R.id.timer_today);
			month = new TimerHelper(contentView, R.id.timer_month);
			year = new TimerHelper(contentView, R.id.timer_year);
			alltime = new TimerHelper(contentView, R.id.timer_alltime);
		}

		/**
		 * Times are set before the tick-tack flag; it is called once at creation and then on every
		 * runnable tick.
		 */
		public void updateFields(boolean showTickTack)
		{
			today.setTime(stats.getToday());
			month.setTime(stats.getMonth());
			year.setTime(stats.getYear());
			alltime.setTime(stats.getAllTime());
			today.showTickTack(showTickTack);
			month.showTickTack(showTickTack);
			year.showTickTack(showTickTack);
			alltime.showTickTack(showTickTack);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FragmentActivity activity = getActivity();
		app = (ApplicationEx) activity.getApplication();
		final View contentView = inflater.inflate(R.layout.profile_listened_time, null);
		
		timers = new StatTimers(contentView, app.statListening.commonStatArray);

        initTabs(contentView);

        GraphView gvDays = (GraphView) contentView.findViewById(R.id.graph_days);
        GraphView gvMonths = (GraphView) contentView.findViewById(R.id.graph_months);
        initGraph(gvDays, true);
        initGraph(gvMonths, false);

		updateGraph(gvDays, true);
		updateGraph(gvMonths, false);
		updateFields();

		return contentView;
	}

    private void initTabs(View contentView) {
        TabHost tabs = (TabHost) contentView.findViewById(R.id.tabhost);
        tabs.setup();
        TabHost.TabSpec spec;

        spec = tabs.newTabSpec("days");
        spec.setContent(R.id.graph_days);
        spec.setIndicator("Days");
        tabs.addTab(spec);

        spec = tabs.newTabSpec("months");
        spec.setContent(R.id.graph_months);
        spec.setIndicator("Months");
        tabs.addTab(spec);
    }

    @Override
	public void onPause() {
		super.onPause();
		// Without this the runnable would keep reposting itself after the fragment leaves the
		// screen.
		handler.removeCallbacks(runnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first tick comes one second after resuming; each run then schedules the next.
		handler.postDelayed(runnable, 1000);
	}

	Runnable runnable = new Runnable() {

		public void run() {
			// When stats are not started the flag is always true; when started it alternates true,
			// false, true on each tick.
			showTickTack = !app.statListening.isStarted() || !showTickTack;
			updateFields();
			handler.postDelayed(runnable, 1000);
		}
	};

	void updateFields() {
		timers.updateFields(showTickTack);
	}
	
	/**
	 * Short month name and day-of-month number used by the axis labels.
	 */
	final SimpleDateFormat sdfMonths = new SimpleDateFormat("MMM");
	final SimpleDateFormat sdfDates = new SimpleDateFormat("d");
	LabelStyle.ValueToString datesToStringListener = new LabelStyle.ValueToString()
	{
		// One Date is reused for every label instead of one per call.
		final Date date = new Date();
		public String getStringFromValue(float value)
		{
			date.setTime(SmallDate.getDateFromSmall(Math.round(value)));
			return sdfDates.format(date);
		}
	};
	LabelStyle.ValueToString timeToStringListener = new LabelStyle.ValueToString()
	{
		public String getStringFromValue(float value)
		{
			// Y values are durations in milliseconds, matching the grid steps set in initGraph.
			return AppUtils.getTimeLengthToString(Math.round(value), true, true);
		}
	};

	void initGraph(GraphView graphView, final boolean isDays)
	{
		// Labels a line only when its date falls on day 1 of a month, giving the short month name;
		// every other value gets an empty string. Values are read as small dates for the days
		// graph and as small months otherwise.
		LabelStyle.ValueToString monthsToStringListener = new LabelStyle.ValueToString()
		{
			final Date date = new Date();
			public String getStringFromValue(float value)
			{
				if(isDays)
					date.setTime(SmallDate.getDateFromSmall(Math.round(value)));
				else
					date.setTime(SmallDate.getDateFromSmallMonth(Math.round(value)));
				return date.getDate() == 1 ? sdfMonths.format(date) : "";
			}
		};

		// This is a static field on GridLine, so the setting reaches every graph, not just this
		// one.
		GridLine.minPixelsScaleVertLineLabel = 50;
		graphView.minYIsNull = true;
		graphView.borderStyle.color = lineColor;
		graphView.borderStyle.width = 2f;
		graphView.plotPadding.bottom = 0;
		if(isDays)
			daysDataRow = graphView.addDataBarRow(Color.WHITE, 1f, lineColor, 2f);
		else
			monthsDataRow = graphView.addDataBarRow(Color.WHITE, 1f, lineColor, 2f);

		LineStyle gridLine = graphView.newLineStyle(lineColor, 1);
		float textSize = getResources().getDimension(R.dimen.graph_text_size);
		if(isDays)
		{
			LabelStyle gridLabelVert = graphView.newLabelStyle(lineColor, textSize);
			// Days graph only: vertical lines every 1 small-date unit, labelled with the day
			// number.
			graphView.gridLines.addGridLine(1, false, gridLine, gridLabelVert, datesToStringListener);
		}
		LabelStyle gridLabelHorz = graphView.newLabelStyle(lineColor, textSize - 2, Paint.Align.RIGHT, false);
		// Horizontal lines at durations from 10 s up to 24 h; the 10 s and 1 min labels use text 2
		// units smaller than the rest.
		graphView.gridLines.addGridLine(10000, true, gridLine, gridLabelHorz, timeToStringListener);
		graphView.gridLines.addGridLine(60000, true, gridLine, gridLabelHorz, timeToStringListener);
		gridLabelHorz = graphView.newLabelStyle(lineColor, textSize, Paint.Align.RIGHT, false);
		graphView.gridLines.addGridLine( 10*60*1000, true, gridLine, gridLabelHorz, timeToStringListener);
		graphView.gridLines.addGridLine( 30*60*1000, true, gridLine, gridLabelHorz, timeToStringListener);
		graphView.gridLines.addGridLine( 60*60*1000, true, gridLine, gridLabelHorz, timeToStringListener);
		graphView.gridLines.addGridLine( 6*60*60*1000, true, gridLine, gridLabelHorz, timeToStringListener);
		graphView.gridLines.addGridLine(12*60*60*1000, true, gridLine, gridLabelHorz, timeToStringListener);
		graphView.gridLines.addGridLine(24*60*60*1000, true, gridLine, gridLabelHorz, timeToStringListener);

		gridLine = graphView.newLineStyle(lineColor, 1);
		if(isDays)
		{
			LabelStyle gridLabelVert = graphView.newLabelStyle(lineColor, textSize, Paint.Align.CENTER, false);
			graphView.gridLines.addGridLine(3, false, gridLine, gridLabelVert, datesToStringListener);
		}
		
		LabelStyle gridLabelVert = graphView.newLabelStyle(lineColor, textSize, Paint.Align.CENTER, false);
		// A vertical line every 1 unit on both graphs, labelled at month starts; both of its
		// minimum-scale limits are set to null.
		GridLine gl = graphView.gridLines.addGridLine(1, false, gridLine, gridLabelVert, monthsToStringListener);
		gl.minScale = null;
		gl.minLabelScale = null;
		gridLabelHorz = graphView.newLabelStyle(lineColor, textSize, Paint.Align.RIGHT, true);
		graphView.gridLines.addGridLine(60*60*1000, true, gridLine, gridLabelHorz, timeToStringListener);
	}

	void updateGraph(final GraphView graphView, final boolean isDays)
	{
		new AsyncTask<Void, Void, ArrayList<DataPoint>>()
		{
			@Override
			protected ArrayList<DataPoint> doInBackground(Void... params)
			{
				long minTimeAgo;
				ArrayList<StatItem> stats;
				if(isDays)
				{
					minTimeAgo = System.currentTimeMillis() - 15l * 24 * 60 * 60 * 1000;
					stats = app.DBAdapter.getStat(5, -1, -1, minTimeAgo);
				}
				else
				{
					// 364 days is 31,449,600,000 ms, above the int range, so the l suffix keeps
					// the product a long.
					minTimeAgo = System.currentTimeMillis() - 364l * 24 * 60 * 60 * 1000;
					stats = app.DBAdapter.getStat(2, -1, -1, minTimeAgo);
				}
				ArrayList<DataPoint> graphValues = new ArrayList<DataPoint>();
				
				Calendar cal = Calendar.getInstance();
				for (StatItem statItem : stats)
				{
					// StatItem.year is an offset from 1900, and month is passed to Calendar
					// unchanged, so it is zero-based.
					cal.set(statItem.year + 1900, statItem.month, statItem.day, 0, 0, 0);
					long rowTime = cal.getTimeInMillis();
					// Only rows inside the window and not in the future become points.
					if(rowTime >= minTimeAgo && System.currentTimeMillis() >= rowTime)
					{
						DataPoint dp;
						int i = isDays ? SmallDate.getSmallDate(rowTime) : SmallDate.getSmallMonth(statItem.year, statItem.month);
						dp = new DataPoint(i, statItem.time);
						graphValues.add(dp);
					}
				}
				// The current day or month is added from statListening's running totals, after the
				// stored rows.
				if(isDays)
				{
					cal.setTimeInMillis(System.currentTimeMillis());
					// Today's midnight, matching how the stored rows were turned into times above.
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					graphValues.add(new DataPoint(SmallDate.getSmallDate(cal.getTimeInMillis()), app.statListening.getToday()));
				}
				else
				{
					cal.setTimeInMillis(System.currentTimeMillis());
					graphValues.add(new DataPoint(SmallDate.getSmallMonth(cal.get(Calendar.YEAR)-1900, cal.get(Calendar.MONTH)), app.statListening.getMonth()));
				}

				return graphValues;
			}
			
			@Override
			protected void onPostExecute(ArrayList<DataPoint> graphValues)
			{
				super.onPostExecute(graphValues);
				// Replaces the chosen row's points and redraws the graph.
				DataRow dataRow = isDays ? daysDataRow : monthsDataRow;
				dataRow.clear();
				for (DataPoint dataPoint : graphValues)
					dataRow.addPoint(dataPoint);
				graphView.invalidate();
			}
		}.execute();
	}
}
