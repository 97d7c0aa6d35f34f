/*
 * Common durations in seconds, for example HOUR = 60 × 60 = 3600.
 */
package com.obdanor.smsscheduler;

public class IntervalConstants {
	
	public final static int MINUTE = 60;
	public final static int HOUR = 3600;
	public final static int DAY = 86400;
	public final static int WEEK = 604800;

}
