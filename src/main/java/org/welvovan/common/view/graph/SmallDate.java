package org.welvovan.common.view.graph;

import java.util.Date;

public class SmallDate {
	static final int SMALL_DATE_DIV = 86400000;
	
	public static final int DAY = 1;
	public static final int WEEK = 7;
	
	public static int getSmallDate(long time) {
		// time / SMALL_DATE_DIV is long integer division, so it truncates and round has nothing
		// left to round.
		return Math.round(time / SMALL_DATE_DIV);
	}
	
	public static long getDateFromSmall(long x) {
		return x * SMALL_DATE_DIV;
	}
	
	public static int getSmallMonth(int year, int month) {
		return year * 12 + month;
	}
	
	/**
	 * A single shared Date mutated by each call, so concurrent calls interfere.
	 */
	static final Date date = new Date();
	
	public static long getDateFromSmallMonth(int x) {
		// Inverse of getSmallMonth; e.g. 1213 gives year 101, month 1.
		int year = (int)Math.floor(x / 12);
		int month = x - 12 * year;
		// The day is set first, so a day past the target month's end cannot roll the month over.
		date.setDate(1);
		date.setYear(year);
		date.setMonth(month);
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);

		return date.getTime();
	}
}
