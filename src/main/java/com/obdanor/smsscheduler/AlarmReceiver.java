/*
 * Forwards each alarm broadcast to SMSSenderService, copying its SCHEDULED_TIME extra across; when
 * the broadcast carries none, -1 is passed on instead.
 */
package com.obdanor.smsscheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	
	/**
	 * Both keys are the package name plus a suffix, giving
	 * com.obdanor.smsscheduler.ALARM_NOTIFICATION and com.obdanor.smsscheduler.SCHEDULED_TIME.
	 */
	public final static String ACTION = AlarmReceiver.class.getPackage().getName() + 
	".ALARM_NOTIFICATION";
	public final static String SCHEDULED_TIME = AlarmReceiver.class.getPackage().getName() + 
	".SCHEDULED_TIME";
	
    @Override
    public void onReceive(Context context, Intent intent) {
        long nextOccurance = intent.getLongExtra(SCHEDULED_TIME, -1);
        
        Intent smsSenderServiceIntent = new Intent(context, SMSSenderService.class);
        smsSenderServiceIntent.putExtra(SCHEDULED_TIME, nextOccurance);     
        context.startService(smsSenderServiceIntent);
        
    }
    
}
