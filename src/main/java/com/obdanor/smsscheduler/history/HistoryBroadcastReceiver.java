package com.obdanor.smsscheduler.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver which listens for broadcasts when an sms is send or
 * delivered. Upon receiving such on object of type {@link HistoryEntry} it
 * updates it with the result of the broadcast and forwards it to
 * {@link HistoryService}.
 */
public class HistoryBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Built from the package name, giving "com.obdanor.smsscheduler.history.HISTORY". RESULT
	 * follows the same pattern.
	 */
	public static final String ACTION = HistoryBroadcastReceiver.class.getPackage()
			.getName() + ".HISTORY";

	public static final String RESULT = HistoryBroadcastReceiver.class.getPackage()
			.getName() + ".RESULT";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Broadcasts that carry no entry extra are ignored.
		final HistoryEntry historyEntry = (HistoryEntry) intent
				.getSerializableExtra(HistoryService.ENTRY);
		if (historyEntry != null) {
			// getResultCode is the result the broadcast's sender set. HistoryEntry maps it to a
			// status.
			historyEntry.update(getResultCode());

			// Forward the entry to the HistoryService.
			final Intent historyServiceIntent = new Intent(context, HistoryService.class);
			historyServiceIntent.putExtra(HistoryService.ENTRY, historyEntry);
			context.startService(historyServiceIntent);
		}
	}

}
