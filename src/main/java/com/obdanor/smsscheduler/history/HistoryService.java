package com.obdanor.smsscheduler.history;

import android.app.IntentService;
import android.content.Intent;

import com.obdanor.smsscheduler.EventType;

/**
 * Records one sent or delivered result that HistoryBroadcastReceiver hands on: stores it, tells
 * the user, copies a sent message to the conversation thread and trims the history.
 */
public class HistoryService extends IntentService {

	public static final String ENTRY = HistoryService.class.getPackage().getName() + ".ENTRY";

	public HistoryService() {
		super("HistoryService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final HistoryEntry historyEntry = (HistoryEntry) intent.getSerializableExtra(ENTRY);
		if (historyEntry.isPersistable()) {
			new HistoryDB(getApplicationContext()).addHistoryEntry(historyEntry);
		}
		new NotificationSender().tryToSendANotification(getApplicationContext(), historyEntry);
		if (historyEntry.getEventType() == EventType.SENT
				&& HistoryStatus.OK.toString().equals(historyEntry.getStatusMessage())) {
			SmsThreadsUpdater.tryToAddMessageToConversationThread(getApplicationContext(), historyEntry);
		}
		startService(new Intent(getApplicationContext(), HistoryCleaningService.class));
	}
}
