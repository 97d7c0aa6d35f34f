/*
 * Copies a scheduled message into the phone's sent-SMS store so it shows up in the normal
 * conversation thread. This happens only when the user setting allows it (default on) and the
 * history entry reports itself persistable. Any failure, such as a missing provider or permission,
 * is swallowed.
 */
package com.obdanor.smsscheduler.history;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.obdanor.smsscheduler.util.Constants;

public class SmsThreadsUpdater {
    /**
     * The system SMS provider's sent box; rows inserted here appear as outgoing messages.
     */
    private static final Uri SENT_MSGS_CONTENT_PROVIDER = Uri.parse("content://sms/sent");

    public static void tryToAddMessageToConversationThread(final Context context, final HistoryEntry historyEntry) {
    	try {
	    	SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    	if(appPreferences.getBoolean(Constants.PREF_ADD_TO_CONVERSATION_THREAD, true)
	    			&& historyEntry.isPersistable()) {
	    		ContentValues values = new ContentValues();
	    		// Only the address and body are set, so the provider fills in every other column,
	    		// such as the timestamp.
	    		values.put("address", historyEntry.getPhoneNumber());
	    		values.put("body", historyEntry.getMessage());
	    		ContentResolver contentResolver = context.getContentResolver();
	    		contentResolver.insert(SENT_MSGS_CONTENT_PROVIDER, values);
	    	}
    	} catch (Exception e) {
			// ignore any error
    	}
    }
}
