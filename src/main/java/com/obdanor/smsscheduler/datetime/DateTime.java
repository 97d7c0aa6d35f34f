package com.obdanor.smsscheduler.datetime;

import java.util.Calendar;

/**
 * An immutable point in time for the interval arithmetic of Interval. Steps are taken on the
 * calendar of the default time zone, so a day, week, month or year step keeps the wall-clock time,
 * and a month step from the 31st lands on the last day of a shorter month.
 */
public class DateTime {

	private final long millis;

	public DateTime(long millis) {
		this.millis = millis;
	}

	public DateTime plusMinutes(int minutes) {
		return plus(Calendar.MINUTE, minutes);
	}

	public DateTime plusHours(int hours) {
		return plus(Calendar.HOUR_OF_DAY, hours);
	}

	public DateTime plusDay() {
		return plusDays(1);
	}

	public DateTime plusDays(int days) {
		return plus(Calendar.DAY_OF_MONTH, days);
	}

	public DateTime plusMonth() {
		return plus(Calendar.MONTH, 1);
	}

	public DateTime plusYear() {
		return plus(Calendar.YEAR, 1);
	}

	public long toMillis() {
		return millis;
	}

	private DateTime plus(int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.add(field, amount);
		return new DateTime(calendar.getTimeInMillis());
	}
}
