/*
 * Sends the text messages of every entry due at an alarm's scheduled time, then prepares the next
 * run. onHandleIntent loads the entries whose next occurrence equals the scheduled time.
 * handleEntry splits each message into parts and sends them to every comma-separated recipient.
 * createIntents attaches one sent broadcast per part, and one delivered broadcast per part when
 * enabled, each carrying a HistoryEntry. Each entry's next occurrence is then recalculated from
 * the scheduled time, and RecalculationService.scheduleAlarm arms the next alarm.
 */
package com.obdanor.smsscheduler;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.obdanor.smsscheduler.history.HistoryBroadcastReceiver;
import com.obdanor.smsscheduler.history.HistoryEntry;
import com.obdanor.smsscheduler.history.HistoryService;
import com.obdanor.smsscheduler.persistence.EntriesDB;
import com.obdanor.smsscheduler.util.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SMSSenderService extends IntentService {

	
	/**
	 * Offsets delivery request codes from sent codes. With 2 parts, the first recipient this
	 * service sends to gets sent codes 0 and 1 and delivery codes 1000000 and 1000001.
	 */
	private final static int DELIVERED_INTENTS_INITIAL_NUMBER = 1000000;

	/**
	 * Counts the parts of every recipient of every entry, so that no two pending intents share a
	 * request code.
	 */
	private int sentParts = 0;

	public SMSSenderService() {
		super("SMSSenderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// -1 marks an intent without the extra; such an intent sends nothing and leaves the alarm
		// as it is.
		long scheduledTime = intent.getLongExtra(
				AlarmReceiver.SCHEDULED_TIME, -1);
		if (scheduledTime != -1) {
			EntriesDB entriesDB = new EntriesDB(getApplicationContext());
			try {
				Cursor entries = entriesDB.findEntriesWithNextOccurrence(scheduledTime);
				while (entries.moveToNext()) {
					handleEntry(scheduledTime, entries);
				}
				entries.close();
				RecalculationService.scheduleAlarm(getApplicationContext());
			} finally {
				if (entriesDB != null) {
					entriesDB.close();
				}
			}
		}
	}

	/**
	 * Columns of this cursor: 0 id, 1 comma-separated phone numbers, 3 Interval name, 4 message
	 * text. The message is divided once and reused for every recipient, so "a, b" sends the same
	 * parts twice.
	 */
	private void handleEntry(long scheduledTime, Cursor entries) {
		long entryId = entries.getLong(0);
		String phoneNumbers = entries.getString(1);
		Interval interval = Interval.valueOf(entries.getString(3));
		String message = entries.getString(4);
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(message);
		for (String number : phoneNumbers.split(",")) {
			number = number.trim();
			// A failure for one number is swallowed, so the remaining recipients and the
			// recalculation still run.
			try {
				smsManager.sendMultipartTextMessage(
						number, 
						null, 
						parts,
						createIntents(EventType.SENT, sentParts, parts.size(), number, scheduledTime, parts), 
						createIntents(EventType.DELIVERED, DELIVERED_INTENTS_INITIAL_NUMBER + sentParts, parts.size(), number, scheduledTime, parts));
			} catch (Exception apoligies) {
			}
			// Advanced even when sending threw, so the next recipient never reuses this one's
			// request codes. With 3 parts, the first recipient gets sent codes 0 to 2 and the
			// second gets 3 to 5.
			sentParts += parts.size();
		}
		// Recalculates from scheduledTime, not the current clock, so the interval steps forward
		// from the time the alarm was set for.
		RecalculationService.recalculateNextOccuranceForSingleEntry(getApplicationContext(), entryId,
				interval, scheduledTime);
	}

	/**
	 * Builds size pending intents with request codes firstRequestCode through
	 * firstRequestCode+size-1. Each carries a HistoryEntry with the recipient, the scheduled time,
	 * the time of creation and the text of part i. Returns null instead of a list when delivery
	 * notifications are off, and SmsManager treats a null list as no intents for that event.
	 */
	private ArrayList<PendingIntent> createIntents(EventType eventType,
			int firstRequestCode, int size, String number, long scheduledTime, List<String> parts) {
		ArrayList<PendingIntent> result = null;
		if(!isEventTypeEqualToDeliveredAndNotificationsAreDisabled(eventType)) {
			result = new ArrayList<PendingIntent>();
			for (int i = 0; i < size; i++) {
				Intent intent = new Intent(HistoryBroadcastReceiver.ACTION);
				HistoryEntry entry = new HistoryEntry(number, scheduledTime,
						Calendar.getInstance().getTimeInMillis(), parts.get(i), eventType);
				intent.putExtra(HistoryService.ENTRY, entry);
				// Request codes differ per entry, recipient and part, so FLAG_UPDATE_CURRENT never
				// overwrites another part's history entry.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 
							firstRequestCode + i,
							intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
				result.add(pendingIntent);
			}
		}
		return result;	
	}

	/**
	 * True only for DELIVERED when the delivery-notification preference is false. The preference
	 * defaults to true, so an unset preference keeps delivery reports on.
	 */
	private boolean isEventTypeEqualToDeliveredAndNotificationsAreDisabled(EventType eventType) {
		boolean result = false;
		if(EventType.DELIVERED.equals(eventType)) {
			SharedPreferences sharedp = PreferenceManager.getDefaultSharedPreferences(this);
			boolean deliveryEnabled = sharedp.getBoolean(Constants.PREF_MESSAGE_DELIVERED_NOTIFICATIONS, true);
			result = !deliveryEnabled;
		}
		return result;
	}
}
