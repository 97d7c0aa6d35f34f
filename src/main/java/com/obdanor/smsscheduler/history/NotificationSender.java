/*
 * Turns a sent or delivered event for a message into a system notification, if the user's
 * preferences allow it. tryToSendANotification reads the default preferences, and only if
 * checkIfNotificationsAreEnabled passes does it build the notification. It takes a running count
 * for that event type from the app-private preferences named StartActivity.SHARED_PREFERENCES,
 * raises it by one and saves it back. It then fills in the title, text and tap action and posts
 * the notification under a fixed id per event type. Any exception along the way is swallowed, so a
 * notification problem never reaches the caller.
 */
package com.obdanor.smsscheduler.history;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdanor.smsscheduler.EventType;
import com.obdanor.smsscheduler.R;
import com.obdanor.smsscheduler.start.StartActivity;
import com.obdanor.smsscheduler.util.Constants;

/**
 * Send a notification to the user to tell him about
 * the last message sending attempt.
 */
public class NotificationSender {

	/**
	 * One fixed id per event type, so posting again replaces the previous notification of that
	 * type instead of adding a new one.
	 */
	public static final int NOTIFICATION_SENT_ID = 2344;
	public static final int NOTIFICATION_DELIVERED_ID = 4432;

	/**
	 * If notifications are enabled, show them
	 */
	public void tryToSendANotification(Context context, final HistoryEntry historyEntry) {
		try {
			SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);

			// Only the entry's event type is used; the rest of the entry plays no part in the
			// notification.
			if(checkIfNotificationsAreEnabled(historyEntry.getEventType(), appPreferences)) {
				proceedWithSendingANotification(context, historyEntry.getEventType());
			}
		} catch (Exception e) {
			// ignore any error
		}
	}

	private boolean checkIfNotificationsAreEnabled(final EventType eventType, SharedPreferences appPreferences) {
		// Sent notifications need the preference switched on (default off), while delivered ones
		// are shown unless it is switched off (default on). Any other event type passes both
		// clauses, so the result is true.
		boolean notificationsConfigOK = (!eventType.equals(EventType.SENT) || appPreferences.getBoolean(Constants.PREF_MESSAGE_SENT_NOTIFICATIONS, false))
								&& (!eventType.equals(EventType.DELIVERED) || appPreferences.getBoolean(Constants.PREF_MESSAGE_DELIVERED_NOTIFICATIONS, true));
		return notificationsConfigOK;
	}
	
	/**
	 * Send a notification to the user. If one of the same type as one
	 * which has just been sent is still waiting, increment its counter.
	 */
	private void proceedWithSendingANotification(Context context, final EventType eventType) {
		// create the notification and notification manager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence tickerText = getTickerText(context, eventType);
        long now = System.currentTimeMillis();
        // Built with the older Notification constructor and setLatestEventInfo API rather than a
        // builder.
        Notification notification = new Notification(android.R.drawable.stat_notify_chat, tickerText, now);
        
        // Configure the notification so that it plays a default sound
        // and it vanishes once the user clicks it.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // These are app-private preferences, not the default ones read in tryToSendANotification,
        // so the counters are stored apart from the user's settings.
        SharedPreferences sharedPreferences = context.getSharedPreferences(StartActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        int counter = getNotificationCounter(sharedPreferences, eventType);
        // The shown number is the stored count plus one, and that same number is written back. For
        // example, a stored 2 gives a notification showing 3 and stores 3, so the next one shows
        // 4.
        notification.number = counter + 1;
        // The counter must be saved before the text is filled in, because fillInNotification reads
        // notification.number to pick the singular or plural text.
        updateNotificationCounter(notification, sharedPreferences, eventType);
        
        // Set the info for the views that show in the notification panel.
        setLatestEventInfo(context, notification, eventType);

        // Send the notification.
        notificationManager.notify(getNotificationId(eventType), notification);
	}

	private CharSequence getTickerText(final Context context, final EventType eventType) {
		if(eventType.equals(EventType.SENT)) {
			return context.getText(R.string.notification_sent_short_message);
		}
		if(eventType.equals(EventType.DELIVERED)) {
			return context.getText(R.string.notification_delivered_short_message);
		}
		// Event types other than sent or delivered get an empty ticker text.
		return "";
	}

	private int getNotificationCounter(SharedPreferences sharedPreferences, final EventType eventType) {
		// Any other event type starts from 0, so its notification number is always 1.
		int counter = 0;
		if(eventType.equals(EventType.SENT)) {
			counter = sharedPreferences.getInt(StartActivity.SENT_MESSAGE_COUNTER, 0);
		} else if(eventType.equals(EventType.DELIVERED)) {
			counter = sharedPreferences.getInt(StartActivity.DELIVERED_MESSAGE_COUNTER, 0);
		}
		return counter;
	}

	private void updateNotificationCounter(Notification notification, SharedPreferences sharedPreferences, final EventType eventType) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if(eventType.equals(EventType.SENT)) {
			editor.putInt(StartActivity.SENT_MESSAGE_COUNTER, notification.number);
		} else if(eventType.equals(EventType.DELIVERED)) {
			editor.putInt(StartActivity.DELIVERED_MESSAGE_COUNTER, notification.number);
		}
		// commit writes synchronously, so the new count is already stored when the next event
		// reads it.
		editor.commit();
	}

	private void setLatestEventInfo(Context context,
			Notification notification, final EventType eventType) {
		if(eventType.equals(EventType.SENT)) {
			setLatestEventInfoForSentMessages(context, notification);
		} else if(eventType.equals(EventType.DELIVERED)) {
			setLatestEventInfoForDeliveredMessages(context, notification);
		}
	}

	private void setLatestEventInfoForSentMessages(Context context,
			Notification notification) {
		fillInNotification(context, notification,
				R.string.notification_sent_title,
				R.string.notification_sent_long_message_single,
				R.string.notification_sent_long_message_multiple);
	}

	private void setLatestEventInfoForDeliveredMessages(Context context,
			Notification notification) {
		fillInNotification(context, notification,
				R.string.notification_delivered_title,
				R.string.notification_delivered_long_message_single,
				R.string.notification_delivered_long_message_multiple);
	}

	private void fillInNotification(Context context,
			Notification notification, int longMessageTitle,
			int longMessageTextSingle, int longMessageTextMultiple) {
		CharSequence contentTitle = context.getText(longMessageTitle);
        CharSequence contentText = null;
        // Exactly one pending notification uses the singular text; any other count uses the plural
        // template.
        if(notification.number == 1) {
        	contentText = context.getText(longMessageTextSingle);
        } else {
        	// The plural resource carries a "###" placeholder that is replaced by the count; for
        	// example, number 3 turns each "###" into "3".
        	contentText = context.getText(longMessageTextMultiple).toString().replace("###", ""+ notification.number);
        }
        
        Intent notificationIntent = new Intent(context, HistoryActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes both notification types share one pending
        // intent, and tapping either opens HistoryActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	}

	private int getNotificationId(final EventType eventType) {
		if(eventType.equals(EventType.SENT)) {
			return NOTIFICATION_SENT_ID;
		}
		if(eventType.equals(EventType.DELIVERED)) {
			return NOTIFICATION_DELIVERED_ID;
		}
		// Reached only for event types that are neither sent nor delivered.
		return -1;
	}
}
