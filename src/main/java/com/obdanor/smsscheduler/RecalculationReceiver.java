/*
 * Turns each broadcast it gets into a start of RecalculationService with no extras; ACTION is the
 * action of the hourly alarm BootCompletedReceiver sets.
 */
package com.obdanor.smsscheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RecalculationReceiver extends BroadcastReceiver {
	
	public final static String ACTION = RecalculationReceiver.class.getPackage().getName() +
	 ".RECALCULATE";

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent recalculationServiceIntent = new Intent(context, RecalculationService.class);
		context.startService(recalculationServiceIntent);		
	}
}
