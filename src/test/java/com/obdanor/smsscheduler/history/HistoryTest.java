/*
 * Checks how send and delivery reports become history rows, notifications and copies in the SMS
 * thread, and how the history screen shows and cleans those rows. setUp registers a contacts
 * FakeProvider holding Anna at 111 and a second FakeProvider under the "sms" authority, whose
 * "sent" table receives copies of sent messages. radioReports broadcasts a report with its result
 * code and then runs, in order, the two services the report starts. Results are read back through
 * HistoryDB, the shadow notification manager and the sms database, with preferences switched
 * between reports.
 */
package com.obdanor.smsscheduler.history;

import static com.obdanor.smsscheduler.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdanor.smsscheduler.EventType;
import com.obdanor.smsscheduler.R;
import com.obdanor.smsscheduler.TestHost;
import com.obdanor.smsscheduler.start.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;

/** Jobs 11 and 12: recording send results, and the history screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private SQLiteDatabase sms;

	@Before
	public void setUp() {
		// Anna at 111 lets the history screen show her name in place of the reported number.
		TestHost.addPhone(TestHost.installContacts(), "Anna", "111", 2, null, 1);
		// Its database is where copied messages land, in the "sent" table named by the uri's last
		// path segment.
		sms = Robolectric.setupContentProvider(TestHost.FakeProvider.class, "sms").db;
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static void setPreference(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, value).commit();
	}

	/**
	 * The radio's answer to one sent or delivered message, as HistoryBroadcastReceiver gets it; then
	 * the services it starts run.
	 */
	private static void radioReports(EventType type, int resultCode) throws Exception {
		// The result code travels as the ordered broadcast's initial result code; the entry
		// carries the number, two times, the text and whether it is a sent or a delivered report.
		Intent intent = new Intent(HistoryBroadcastReceiver.ACTION).putExtra(HistoryService.ENTRY,
				new HistoryEntry("111", 1000L, 2000L, "hello", type));
		app().sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
		// These asserts also fix the order: the report first starts HistoryService, then
		// HistoryCleaningService.
		assertEquals(HistoryService.class.getName(), TestHost.runNextService().getComponent().getClassName());
		assertEquals(HistoryCleaningService.class.getName(), TestHost.runNextService().getComponent().getClassName());
	}

	private static String[] statuses() {
		HistoryDB db = new HistoryDB(app());
		Cursor cursor = db.getAllEntries();
		String[] result = new String[cursor.getCount()];
		while (cursor.moveToNext()) {
			// Column 4 holds the status text; each value is stored at the cursor's position.
			result[cursor.getPosition()] = cursor.getString(4);
		}
		cursor.close();
		db.close();
		return result;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void sentAndDeliveredReportsAreStoredNotifiedAndCopiedToTheThread() throws Exception {
		// Sent notifications are off unless this preference is set, as
		// notificationsFollowTheirSwitchesAndCountUnseenMessages shows.
		setPreference("PREF_MESSAGE_SENT_NOTIFICATIONS", true);

		radioReports(EventType.SENT, Activity.RESULT_OK);

		assertEquals("OK", statuses()[0]);
		Notification sent = notifications().getNotification(NotificationSender.NOTIFICATION_SENT_ID);
		// A number of 1 counts the single unseen sent message, and tapping the notification opens
		// HistoryActivity.
		assertEquals(1, sent.number);
		assertEquals(HistoryActivity.class.getName(),
				shadowOf(sent.contentIntent).getSavedIntent().getComponent().getClassName());
		Cursor thread = sms.query("sent", null, null, null, null, null, null);
		thread.moveToFirst();
		assertEquals("111", thread.getString(0));
		assertEquals("hello", thread.getString(1));

		radioReports(EventType.DELIVERED, Activity.RESULT_OK);

		assertEquals("OK_DELIVERED", statuses()[0]);
		assertEquals(1, notifications().getNotification(NotificationSender.NOTIFICATION_DELIVERED_ID).number);
		// The delivery report sets the first row to OK_DELIVERED and adds no second copy to the
		// thread.
		assertEquals(1, sms.query("sent", null, null, null, null, null, null).getCount());
	}

	@Test
	public void resultCodesMapToStatuses() {
		// A code outside the known ones, here 99, becomes "UNKNOWN:99".
		int[] codes = { Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE, SmsManager.RESULT_ERROR_RADIO_OFF,
				SmsManager.RESULT_ERROR_NULL_PDU, 99 };
		String[] expected = { "OK", "RESULT_ERROR_GENERIC_FAILURE", "RESULT_ERROR_RADIO_OFF", "RESULT_ERROR_NULL_PDU",
				"UNKNOWN:99" };
		for (int i = 0; i < codes.length; i++) {
			HistoryEntry entry = new HistoryEntry("111", 1L, 2L, "m", EventType.SENT);
			entry.update(codes[i]);
			assertEquals(expected[i], entry.getStatusMessage());
		}
		// A delivered entry reads OK_DELIVERED even when given a failure code.
		HistoryEntry delivered = new HistoryEntry("111", 1L, 2L, "m", EventType.DELIVERED);
		delivered.update(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals("OK_DELIVERED", delivered.getStatusMessage());
	}

	@Test
	public void notificationsFollowTheirSwitchesAndCountUnseenMessages() throws Exception {
		radioReports(EventType.SENT, Activity.RESULT_OK);
		assertNull(notifications().getNotification(NotificationSender.NOTIFICATION_SENT_ID));

		setPreference("PREF_MESSAGE_DELIVERED_NOTIFICATIONS", false);
		radioReports(EventType.DELIVERED, Activity.RESULT_OK);
		assertNull(notifications().getNotification(NotificationSender.NOTIFICATION_DELIVERED_ID));

		setPreference("PREF_MESSAGE_DELIVERED_NOTIFICATIONS", true);
		radioReports(EventType.DELIVERED, Activity.RESULT_OK);
		Notification one = notifications().getNotification(NotificationSender.NOTIFICATION_DELIVERED_ID);
		// The text is singular for one delivery and plural, with the count, once a second delivery
		// is reported.
		assertEquals("A scheduled message was delivered", one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		radioReports(EventType.DELIVERED, Activity.RESULT_OK);
		Notification two = notifications().getNotification(NotificationSender.NOTIFICATION_DELIVERED_ID);
		assertEquals(2, two.number);
		assertEquals("2 scheduled messages were delivered", two.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void onlySuccessfulSendsAreCopiedAndOnlyWhileThePreferenceAllows() throws Exception {
		// A failed send is never copied, and an OK send is not copied once the preference is off,
		// so the thread stays empty.
		radioReports(EventType.SENT, SmsManager.RESULT_ERROR_RADIO_OFF);
		setPreference("PREF_ADD_TO_CONVERSATION_THREAD", false);
		radioReports(EventType.SENT, Activity.RESULT_OK);

		assertEquals("RESULT_ERROR_RADIO_OFF", statuses()[1]);
		assertEquals(0, sms.query("sent", null, null, null, null, null, null).getCount());
	}

	private static void insertRows(SQLiteDatabase db, long... ids) {
		for (long id : ids) {
			ContentValues row = new ContentValues();
			row.put("_id", id);
			row.put("phone_number", "111");
			row.put("scheduled_dispatch_time", 1L);
			row.put("event_time", id);
			row.put("status", "OK");
			row.put("event_type", "SENT");
			row.put("message_type", "SMS");
			db.insert(HistoryDB.SMS_HISTORY_TABLE_NAME, null, row);
		}
	}

	@Test
	public void cleaningKeepsTheLastThousandRows() throws Exception {
		// Opening and closing HistoryDB creates the table first; the database file is then opened
		// under the same name as the table.
		new HistoryDB(app()).close();
		SQLiteDatabase db = app().openOrCreateDatabase(HistoryDB.SMS_HISTORY_TABLE_NAME, 0, null);
		// Three rows lie within range, so cleaning keeps them all.
		insertRows(db, 1, 2, 3);
		app().startService(new Intent(app(), HistoryCleaningService.class));
		TestHost.runNextService();
		assertEquals(3, statuses().length);

		// With ids 500, 501 and 1500 added, cleaning keeps only rows whose _id lies within 1000 of
		// the largest: 1500 − 1000 = 500, so 1, 2, 3 and 500 go and 501 and 1500 stay.
		insertRows(db, 500, 501, 1500);
		app().startService(new Intent(app(), HistoryCleaningService.class));
		TestHost.runNextService();
		Cursor left = db.query(HistoryDB.SMS_HISTORY_TABLE_NAME, new String[] { "_id" }, null, null, null, null, "_id");
		assertEquals(2, left.getCount());
		left.moveToFirst();
		assertEquals(501, left.getLong(0));
		left.close();
		db.close();
	}

	@Test
	public void historyScreenListsNewestFirstClearsNotificationsAndCleans() throws Exception {
		// Two entries stored directly plus one reported by the radio give the screen three rows.
		HistoryEntry sent = new HistoryEntry("111", 1000000L, 2000000L, "hello", EventType.SENT);
		sent.update(Activity.RESULT_OK);
		new HistoryDB(app()).addHistoryEntry(sent);
		HistoryEntry delivered = new HistoryEntry("222", 1000000L, 0L, "hello", EventType.DELIVERED);
		delivered.update(Activity.RESULT_OK);
		new HistoryDB(app()).addHistoryEntry(delivered);
		radioReports(EventType.DELIVERED, Activity.RESULT_OK);
		setPreference(StartActivity.INFO_READ, true);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

		// The history menu item starts HistoryActivity, which is built from the intent the start
		// screen sent.
		shadowOf(start).clickMenuItem(R.string.history);
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
				shadowOf(start).getNextStartedActivity()).setup().get();

		ListView list = (ListView) history.findViewById(R.id.history_list);
		assertEquals(3, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(1, null, list);
		assertEquals("222", text(newest, R.id.whom_text));
		assertEquals("Delivered", text(newest, R.id.status_text));
		assertEquals("SMS delivered", text(newest, R.id.event_type_text));
		assertEquals("Delivered:", text(newest, R.id.event_time_label));
		// The sent row is bound into the view that held the delivered row, as a scrolling list does.
		View oldest = list.getAdapter().getView(2, newest, list);
		// The number 111 is shown as Anna through the contacts lookup, and the recycled view is
		// rebound with the sent row's labels.
		assertEquals("Anna", text(oldest, R.id.whom_text));
		assertEquals("SMS sent", text(oldest, R.id.event_type_text));
		assertEquals("Sent:", text(oldest, R.id.event_time_label));
		assertEquals(new SimpleDateFormat("MM/dd/yy hh:mm a").format(2000000L), text(oldest, R.id.event_time_text));
		// Opening the screen clears all notifications and sets the delivered counter back to 0.
		assertEquals(0, notifications().size());
		assertEquals(0, app().getSharedPreferences("SHARED_PREFERENCES", 0).getInt("DELIVERED_MESSAGE_COUNTER", -1));

		// The clean menu item empties the list once the main looper has run.
		shadowOf(history).clickMenuItem(R.string.history_clean_menu_label);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
	}
}
