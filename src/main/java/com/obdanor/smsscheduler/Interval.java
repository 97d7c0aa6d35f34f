/*
 * Repeat rules for scheduled messages: each constant carries a label string resource and knows how
 * far one step moves a time. recalculate keeps adding one step until isRecalculationNeeded reports
 * the time is in the future and, for the weekday and weekend rules, on a matching day; NEVER
 * leaves the time as it is. array sets the order used for spinner positions.
 */
package com.obdanor.smsscheduler;

import com.obdanor.smsscheduler.datetime.DateTime;

import java.util.Calendar;

public enum Interval {
	
	EVERY_5_MINUTES(R.string.every_5_mins),
	EVERY_15_MINUTES(R.string.every_15_mins),
	EVERY_HALF_AN_HOUR(R.string.every_30_mins),
	EVERY_HOUR(R.string.every_hour),
	EVERY_2_HOURS(R.string.every_2_hours),
	EVERY_4_HOURS(R.string.every_4_hours),
	EVERY_8_HOURS(R.string.every_8_hours),
	EVERY_DAY(R.string.every_day),
	EVERY_WEEKDAY(R.string.every_weekday),
	EVERY_WEEKEND(R.string.every_weekend),
	EVERY_WEEK(R.string.every_week),
	EVERY_FORTNIGHT(R.string.every_fortnight),
	EVERY_MONTH(R.string.every_month),
	EVERY_YEAR(R.string.every_year),
	NEVER(R.string.never);
	
	/**
	 * Spinner positions index this array, not ordinal(), so NEVER comes first here; entries are
	 * stored by enum name, so reordering it changes the display only.
	 */
	public final static Interval[] array = {
		NEVER,
		EVERY_5_MINUTES,
		EVERY_15_MINUTES,
		EVERY_HALF_AN_HOUR,
		EVERY_HOUR,
		EVERY_2_HOURS,
		EVERY_4_HOURS,
		EVERY_8_HOURS,
		EVERY_DAY,
		EVERY_WEEKDAY,
		EVERY_WEEKEND,
		EVERY_WEEK,
		EVERY_FORTNIGHT,
		EVERY_MONTH,
		EVERY_YEAR
	};
	
	/**
	 * Returns -1 when the interval is absent, including for null.
	 */
	public static int findIntervalPositionInArray(Interval requestedInterval) {
		
		int result = -1;
		
		for (int i = 0; i < Interval.array.length; i++) {
			if (Interval.array[i].equals(requestedInterval)) {
				result = i;
				break;
			}
		}
		
		return result;
	}
	
	private int label;
	
	Interval(int label) {
		this.label = label;
	}
	
	public int getLabel() {
		return label;
	}
	
	/**
	 * For the plain intervals, a time equal to currentTime still counts as past; only a strictly
	 * later time stops the loop.
	 */
	public boolean isRecalculationNeeded(long datetime, long currentTime) {
		boolean result = true;
		
		switch (this) {
			case EVERY_WEEKDAY:
				Calendar tempCalendar = Calendar.getInstance();
				tempCalendar.setTimeInMillis(datetime);
				int dayOfWeek = tempCalendar.get(Calendar.DAY_OF_WEEK);
				if (datetime < currentTime || (dayOfWeek == Calendar.SATURDAY || 
											   dayOfWeek == Calendar.SUNDAY)) {
					result = true;
				} else {
					result = false;
				}
				break;
			case EVERY_WEEKEND:
				tempCalendar = Calendar.getInstance();
				tempCalendar.setTimeInMillis(datetime);
				dayOfWeek = tempCalendar.get(Calendar.DAY_OF_WEEK);
				if (datetime < currentTime || (dayOfWeek != Calendar.SATURDAY &&
											   dayOfWeek != Calendar.SUNDAY)) {
					result = true;
				} else {
					result = false;
				}
				break;
			case NEVER:
				result = false;
				break;
			default:
				if (datetime > currentTime) {
					result = false;
				}
		}
		
		return result;
	}
	
	/**
	 * NEVER has no case, so it returns the time unchanged, but recalculate never steps it since
	 * NEVER needs no recalculation.
	 */
	private long addIntervalToDate(long dateTime) {
		DateTime dt = new DateTime(dateTime);
		
		switch (this) {
			case EVERY_5_MINUTES:
				dt = dt.plusMinutes(5);
				break;
			case EVERY_15_MINUTES:
				dt = dt.plusMinutes(15);
				break;
			case EVERY_HALF_AN_HOUR :
				dt = dt.plusMinutes(30);
				break;
			case EVERY_HOUR:
				dt = dt.plusHours(1);
				break;
			case EVERY_2_HOURS:
				dt = dt.plusHours(2);
				break;
			case EVERY_4_HOURS:
				dt = dt.plusHours(4);
				break;
			case EVERY_8_HOURS:
				dt = dt.plusHours(8);
				break;
			case EVERY_DAY:
			case EVERY_WEEKDAY:
			case EVERY_WEEKEND:
				dt = dt.plusDay();
				break;
			case EVERY_WEEK:
				dt = dt.plusDays(7);
				break;
			case EVERY_FORTNIGHT:
				dt = dt.plusDays(14);
				break;
			case EVERY_MONTH:
				dt = dt.plusMonth();
				break;
			case EVERY_YEAR:
				dt = dt.plusYear();
				break;
		}
	
		return dt.toMillis();
	}
	
	public long recalculate(long currentScheduledDateTime) {
		long result = currentScheduledDateTime;
		long currentDateTime = System.currentTimeMillis();
			
		// Example: scheduled 10:00, now 10:12, EVERY_5_MINUTES steps 10:05, 10:10, 10:15 and stops
		// at 10:15. For EVERY_WEEKDAY a Saturday time steps a day at a time until Monday, or later
		// if still past.
		while (isRecalculationNeeded(result, currentDateTime)) {
			result = addIntervalToDate(result);
		}	
	
		return result;
	}
}
