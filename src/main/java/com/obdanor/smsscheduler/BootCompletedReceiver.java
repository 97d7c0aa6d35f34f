/*
 * After boot, sets a repeating wake-up alarm that broadcasts RecalculationReceiver.ACTION every
 * hour; the public static method re-arms the same alarm when called from elsewhere.
 */
package com.obdanor.smsscheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
	
	private final static long RECALCULATION_INTERVAL = AlarmManager.INTERVAL_HOUR;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			scheduleRecalculationOfNextOccurances(context);
		}
		
	}
	
	public static void scheduleRecalculationOfNextOccurances(Context context) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent recalculationIntent = new Intent(RecalculationReceiver.ACTION);
		// FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so an alarm armed by a
		// previous call stops firing and only the new one remains.
		PendingIntent recalculationOperation = PendingIntent.getBroadcast(context, -1, recalculationIntent, 
				PendingIntent.FLAG_CANCEL_CURRENT);
		
		// A start time 100 ms in the past makes the first recalculation run at once, then hourly
		// after that.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() - 100, 
				RECALCULATION_INTERVAL, recalculationOperation);
	}

}
