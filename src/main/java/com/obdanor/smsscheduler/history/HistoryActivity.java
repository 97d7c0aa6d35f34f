/*
 * Shows sent and delivered SMS history in a list backed by a HistoryDB cursor. onCreate creates
 * the HistoryDB, which opens it. onResume reopens the database if onStop closed it, clears the
 * notifications and counters, and refreshes the list. onStop closes both the cursor and the
 * database, so every return to the screen queries fresh data. The options menu deletes all
 * history, and HistoryViewBinder turns raw column values into readable text.
 */
package com.obdanor.smsscheduler.history;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obdanor.smsscheduler.EventType;
import com.obdanor.smsscheduler.MessageType;
import com.obdanor.smsscheduler.R;
import com.obdanor.smsscheduler.contacts.ContactAccessor;
import com.obdanor.smsscheduler.start.StartActivity;
import com.obdanor.smsscheduler.util.ApplicationSettings;

import java.util.Date;

public class HistoryActivity extends SherlockActivity  {

	/**
	 * Null before the first query and after onStop. refreshHistory uses this to choose between a
	 * new query and a requery.
	 */
	Cursor cursor;
	private HistoryDB historyDB;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);

		if (historyDB == null) {
			historyDB = new HistoryDB(getApplicationContext());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		clearNotifications();

		// onStop closed the connection, so it has to be reopened before the query in
		// refreshHistory.
		if (!historyDB.isOpen()) {
			historyDB.open(getApplicationContext());
		}

		refreshHistory();
		
		// Runs after clearNotifications. Any exception is swallowed so that resuming still
		// completes.
		updateSentMessagesCounter();
	}



	private void updateSentMessagesCounter() {
		try {
			SharedPreferences sharedPreferences = getSharedPreferences(
					StartActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(StartActivity.SENT_MESSAGE_COUNTER,0);
			editor.commit();
			
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
		if (historyDB != null) {
			historyDB.close();
		}
	}

	private void refreshHistory() {
		final ListView historyListView = (ListView) findViewById(R.id.history_list);
		// After onStop the cursor is null, so a resume always queries the reopened database. The
		// requery branch is reached from the menu delete while the screen is open.
		if (cursor == null) {
			cursor = historyDB.getAllEntries();
		} else {
			cursor.requery();
		}
		// The adapter and binder are created once. Later refreshes swap the current cursor into
		// the existing adapter.
		if (historyListView.getAdapter() == null) {
			// The from columns map to the views by position. The message type column feeds the
			// event time label view, which HistoryViewBinder fills from the event type.
			final SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(
					getApplicationContext(), R.layout.history_item, cursor,
					new String[] { HistoryDB.SMS_HISTORY_PHONE_NUMBER,
							HistoryDB.SMS_HISTORY_SCHEDULED_DISPATCH_TIME,
							HistoryDB.SMS_HISTORY_EVENT_TIME,
							HistoryDB.SMS_HISTORY_STATUS,
							HistoryDB.SMS_HISTORY_EVENT_TYPE,
							HistoryDB.SMS_HISTORY_MESSAGE_TYPE }, new int[] {
							R.id.whom_text, R.id.scheduled_time_text,
							R.id.event_time_text, R.id.status_text,
							R.id.event_type_text, R.id.event_time_label });
			final HistoryViewBinder historyViewBinder = new HistoryViewBinder();
			simpleCursorAdapter.setViewBinder(historyViewBinder);
			historyListView.setAdapter(simpleCursorAdapter);
		} else {
			// This is an invalid cast unless you're sure that the adapter has
			// been set.
			((SimpleCursorAdapter) historyListView.getAdapter())
					.changeCursor(cursor);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	
    	// The string resource id serves as both the item id and the title, and
    	// onOptionsItemSelected matches on that id.
    	menu.add(Menu.NONE, R.string.history_clean_menu_label, Menu.NONE
                , R.string.history_clean_menu_label)
                .setIcon(android.R.drawable.ic_menu_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
	        case R.string.history_clean_menu_label:
	        	HistoryDB historyDB = null;
	        	try {
		        	historyDB = new HistoryDB(getApplicationContext());
					// Every id is at most Long.MAX_VALUE, so all rows are removed. The separate
					// HistoryDB instance is closed afterwards, and the activity's own connection
					// stays open for the refresh.
					historyDB.deleteUnneededRows(Long.MAX_VALUE);
					clearNotifications();
				} catch (Exception e) {
				} finally {
					if (historyDB != null)
						historyDB.close();
				}
				// Re-reads the activity's cursor so the deleted rows disappear from the list.
				refreshHistory();
				(((SimpleCursorAdapter) ((ListView) findViewById(R.id.history_list))
						.getAdapter())).notifyDataSetChanged();
				break;
	        default:
        }
        return false;
    }


	/**
	 * Cancels the sent and delivered notifications by id and zeros both counters in
	 * StartActivity's shared preferences. commit writes the preferences before returning.
	 */
	private void clearNotifications() {
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NotificationSender.NOTIFICATION_DELIVERED_ID);
		notificationManager.cancel(NotificationSender.NOTIFICATION_SENT_ID);
		SharedPreferences sharedPreferences = getSharedPreferences(
				StartActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(StartActivity.SENT_MESSAGE_COUNTER,0);
		editor.putInt(StartActivity.DELIVERED_MESSAGE_COUNTER,0);
		editor.commit();
	}

	private class HistoryViewBinder implements SimpleCursorAdapter.ViewBinder {

		private final ContactAccessor contactAccessor = ContactAccessor
				.getInstance();

		@Override
		public boolean setViewValue(final View view, final Cursor cursor,
				final int columnIndex) {
			// The column index is the position in the full-row query and follows the table's
			// creation order: 1 phone number, 2 scheduled time, 3 event time, 4 status, 5 event
			// type, 6 message type.
			switch (columnIndex) {
			// Shows the contact name that ContactAccessor resolves for the stored phone number.
			case 1:
				((TextView) view).setText(contactAccessor
						.getUserForPhoneNumber(getContentResolver(),
								cursor.getString(columnIndex)));
				break;
			// Both times are stored in epoch milliseconds and formatted with the user's date
			// format setting.
			case 2:
			case 3:
				final ApplicationSettings applicationSettings = new ApplicationSettings(
						HistoryActivity.this);
				((TextView) view).setText(applicationSettings.getDateFormat()
						.format(new Date(cursor.getLong(columnIndex))));
				break;
			case 4:

				String rawStatus = cursor.getString(columnIndex);
				// HistoryEntry stores unknown results as the UNKNOWN name followed by ":" and the
				// code, for example result code 5. valueOf would reject that suffix, so a prefix
				// match is used.
				if (rawStatus.startsWith(HistoryStatus.UNKNOWN.toString())) {
					 
					((TextView) view).setText(HistoryStatus.UNKNOWN.getLabel());
				}
				else{
					HistoryStatus historyStatus = HistoryStatus.valueOf(rawStatus);
					((TextView) view).setText(historyStatus.getLabel());
				}
				break;
			case 5:
				String rawEventType = cursor.getString(columnIndex);

				EventType eventType = EventType.valueOf(rawEventType);
				String eventTypeLabel = view.getContext().getString(eventType.getLabel());
				String messageTypeLabel = view.getContext().getString(MessageType.SMS.getLabel());
				// The event type label holds a "###" placeholder, which is replaced with the SMS
				// message type label.
				eventTypeLabel = eventTypeLabel.replace("###", messageTypeLabel);
				((TextView) view).setText(eventTypeLabel);

				break;
			case 6:
				// The label depends on the event type held in the previous column.
				String rawRowEventType = cursor.getString(columnIndex-1);				
				EventType rowEventType = EventType.valueOf(rawRowEventType);
				// Any other event type gets the sent label, since a reused row view may hold another.
				if(rowEventType.equals(EventType.DELIVERED)){
					((TextView) view).setText(R.string.delivery_time_label);
				} else {
					((TextView) view).setText(R.string.sent_time_label);
				}
				break;
			}
			// Returning true for every column means the adapter's default text binding never runs
			// for these views.
			return true;
		}
	}
}
