package com.obdanor.smsscheduler;

/**
 * Tells whether the application has been built in debug mode.
 */
public final class BuildConfig {
	
	public final static boolean DEBUG = true;
}
