package com.obdanor.smsscheduler;

import static com.obdanor.smsscheduler.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obdanor.smsscheduler.TestHost.RecordingSmsManager;
import com.obdanor.smsscheduler.history.HistoryBroadcastReceiver;
import com.obdanor.smsscheduler.history.HistoryEntry;
import com.obdanor.smsscheduler.history.HistoryService;
import com.obdanor.smsscheduler.persistence.EntriesDB;
import com.obdanor.smsscheduler.start.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** Jobs 9 and 10: sending due messages from the alarm, recalculating from boot and the hourly alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSmsManager.class)
public class SchedulingTest {

	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;

	@Before
	public void setUp() {
		TestHost.installSms();
		RecordingSmsManager.install();
	}

	private long addEntry(String numbers, Interval interval, long next) {
		return TestHost.addEntry(numbers, next, interval, "message to " + numbers, next);
	}

	private long nextOccurrence(long id) {
		EntriesDB db = new EntriesDB(app());
		Cursor cursor = db.findEntryWithId(id);
		cursor.moveToFirst();
		long next = cursor.getLong(4);
		cursor.close();
		db.close();
		return next;
	}

	@Test
	public void alarmSendsEveryEntryDueAtItsTimeAdvancesThemAndRearms() throws Exception {
		long due = System.currentTimeMillis() + 300;
		long daily = addEntry("111, 222", Interval.EVERY_DAY, due);
		long hourly = addEntry("333", Interval.EVERY_HOUR, due);
		long later = addEntry("444", Interval.NEVER, due + 30 * MINUTE);
		RecalculationService.scheduleAlarm(app());
		ShadowAlarmManager.ScheduledAlarm alarm = TestHost.alarmFor(AlarmReceiver.ACTION);
		assertEquals(due, alarm.triggerAtTime);
		while (System.currentTimeMillis() <= due) {
			Thread.sleep(50);
		}

		alarm.operation.send();
		assertEquals(SMSSenderService.class.getName(), TestHost.runNextService().getComponent().getClassName());

		assertEquals(java.util.Arrays.asList("111", "222", "333"), RecordingSmsManager.destinations);
		Intent sent = shadowOf(RecordingSmsManager.sentIntents.get(2).get(0)).getSavedIntent();
		assertEquals(HistoryBroadcastReceiver.ACTION, sent.getAction());
		HistoryEntry entry = (HistoryEntry) sent.getSerializableExtra(HistoryService.ENTRY);
		assertEquals("333", entry.getPhoneNumber());
		HistoryEntry firstRecipientsEntry = (HistoryEntry) shadowOf(RecordingSmsManager.sentIntents.get(0).get(0))
				.getSavedIntent().getSerializableExtra(HistoryService.ENTRY);
		assertEquals("111", firstRecipientsEntry.getPhoneNumber());
		assertEquals(due, entry.getScheduledTime());
		assertEquals(EventType.SENT, entry.getEventType());
		assertNotNull(RecordingSmsManager.deliveryIntents.get(2));
		Calendar nextDay = Calendar.getInstance();
		nextDay.setTimeInMillis(due);
		nextDay.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(nextDay.getTimeInMillis(), nextOccurrence(daily));
		assertEquals(due + HOUR, nextOccurrence(hourly));
		assertEquals(due + 30 * MINUTE, nextOccurrence(later));
		assertEquals(due + 30 * MINUTE, TestHost.alarmFor(AlarmReceiver.ACTION).triggerAtTime);
	}

	@Test
	public void withDeliveryReportsOffNoDeliveryIntentsAreAsked() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean("PREF_MESSAGE_DELIVERED_NOTIFICATIONS", false).commit();
		long due = System.currentTimeMillis() - MINUTE;
		addEntry("111", Interval.NEVER, due);

		app().startService(new Intent(app(), SMSSenderService.class).putExtra(AlarmReceiver.SCHEDULED_TIME, due));
		TestHost.runNextService();

		assertEquals(1, RecordingSmsManager.sentIntents.get(0).size());
		assertNull(RecordingSmsManager.deliveryIntents.get(0));
	}

	@Test
	public void bootArmsTheHourlyRecalculationWhichAdvancesPastEntriesAndRefreshesTheList() throws Exception {
		long now = System.currentTimeMillis();
		long quarterly = addEntry("111", Interval.EVERY_15_MINUTES, now - 20 * MINUTE);
		long once = addEntry("222", Interval.NEVER, now - 2 * HOUR);
		long daily = addEntry("333", Interval.EVERY_DAY, now - 50 * HOUR);

		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm recalculation = TestHost.alarmFor(RecalculationReceiver.ACTION);
		assertEquals(HOUR, recalculation.interval);

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(StartActivity.INFO_READ, true).commit();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		ListView list = (ListView) start.findViewById(R.id.entriesListView);
		assertEquals("not yet recalculated", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.entry_next_occurrence)).getText().toString());

		TestHost.alarmFor(RecalculationReceiver.ACTION).operation.send();
		assertEquals(RecalculationService.class.getName(), TestHost.runNextService().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(now + 10 * MINUTE, nextOccurrence(quarterly));
		assertEquals(now - 2 * HOUR, nextOccurrence(once));
		Calendar threeDaysOn = Calendar.getInstance();
		threeDaysOn.setTimeInMillis(now - 50 * HOUR);
		threeDaysOn.add(Calendar.DAY_OF_MONTH, 3);
		assertEquals(threeDaysOn.getTimeInMillis(), nextOccurrence(daily));
		assertEquals(now + 10 * MINUTE, TestHost.alarmFor(AlarmReceiver.ACTION).triggerAtTime);
		assertFalse("not yet recalculated".equals(((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.entry_next_occurrence)).getText().toString()));
	}

	@Test
	public void recalculationWithoutAFutureEntryArmsNoSendAlarm() throws Exception {
		addEntry("111", Interval.NEVER, System.currentTimeMillis() - HOUR);

		app().startService(new Intent(app(), RecalculationService.class));
		TestHost.runNextService();

		assertNull(TestHost.alarmFor(AlarmReceiver.ACTION));
	}
}
