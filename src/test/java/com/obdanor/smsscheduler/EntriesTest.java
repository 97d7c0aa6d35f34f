package com.obdanor.smsscheduler;

import static com.obdanor.smsscheduler.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obdanor.smsscheduler.datetime.DateTime;
import com.obdanor.smsscheduler.persistence.EntriesDB;
import com.obdanor.smsscheduler.start.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** Jobs 1 to 6: info screen, entry list, add, edit, remove, part counter; the Interval rules. */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {

	private static final long HOUR = 3600000L;

	private SQLiteDatabase contacts;

	@Before
	public void setUp() {
		contacts = TestHost.installContacts();
		TestHost.addPhone(contacts, "Anna", "111", 2, null, 1);
		TestHost.installSms();
	}

	private void infoRead() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(StartActivity.INFO_READ, true).commit();
	}

	/** Column values of the only stored entry: number, datetime, interval, message, next. */
	private String[] onlyEntry() {
		EntriesDB db = new EntriesDB(app());
		Cursor cursor = db.exportData();
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		String[] row = { cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
				cursor.getString(5) };
		cursor.close();
		db.close();
		return row;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static long at(int daysFromNow, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, daysFromNow);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	private EntryEditorActivity openEditorFromListRow(StartActivity start, int position) {
		ListView list = (ListView) start.findViewById(R.id.entriesListView);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(EntryEditorActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(EntryEditorActivity.class, intent).setup().get();
	}

	@Test
	public void firstLaunchShowsTheInfoScreenAndAcknowledgingOpensTheList() {
		StartActivity info = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertNull(info.findViewById(R.id.entriesListView));

		info.findViewById(R.id.info_acknowledge_button).performClick();

		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(StartActivity.INFO_READ, false));
		Intent next = shadowOf(info).getNextStartedActivity();
		StartActivity list = Robolectric.buildActivity(StartActivity.class, next).setup().get();
		assertNotNull(list.findViewById(R.id.entriesListView));
	}

	@Test
	public void listShowsNamesIntervalsAndNextOccurrences() {
		infoRead();
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("PREF_DATE_TIME_PATTERN", "yyyy-MM-dd HH:mm").commit();
		long future = at(2, 9, 15);
		long past = System.currentTimeMillis() - HOUR;
		TestHost.addEntry("111, 222", future, Interval.EVERY_DAY, "hi", future);
		TestHost.addEntry("333", past, Interval.EVERY_WEEK, "hi", past);
		TestHost.addEntry("444", past, Interval.NEVER, "hi", past);

		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

		ListView list = (ListView) start.findViewById(R.id.entriesListView);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Anna, 222", text(row, R.id.entry_phone));
		assertEquals("Every day", text(row, R.id.entry_interval));
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(future),
				text(row, R.id.entry_next_occurrence));
		assertEquals("not yet recalculated", text(list.getAdapter().getView(1, null, list), R.id.entry_next_occurrence));
		assertEquals("", text(list.getAdapter().getView(2, null, list), R.id.entry_next_occurrence));
	}

	@Test
	public void addButtonOpensTheEditorWhichStoresTheEntryAndArmsTheAlarm() {
		infoRead();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.buttonAdd).performClick();
		EntryEditorActivity editor = Robolectric.buildActivity(EntryEditorActivity.class,
				shadowOf(start).getNextStartedActivity()).setup().get();

		long when = at(1, 10, 30);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(when);
		((EditText) editor.findViewById(R.id.editedPhoneNumber)).setText("111,222");
		((DatePicker) editor.findViewById(R.id.date)).updateDate(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		((TimePicker) editor.findViewById(R.id.time)).setCurrentHour(10);
		((TimePicker) editor.findViewById(R.id.time)).setCurrentMinute(30);
		((Spinner) editor.findViewById(R.id.interval)).setSelection(
				Interval.findIntervalPositionInArray(Interval.EVERY_WEEK));
		((EditText) editor.findViewById(R.id.message)).setText("hello");
		editor.findViewById(R.id.buttonEntryAccept).performClick();

		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		String[] row = onlyEntry();
		assertEquals("111,222", row[0]);
		assertEquals("" + when, row[1]);
		assertEquals("EVERY_WEEK", row[2]);
		assertEquals("hello", row[3]);
		assertEquals("" + when, row[4]);
		ShadowAlarmManager.ScheduledAlarm alarm = TestHost.alarmFor(AlarmReceiver.ACTION);
		assertEquals(when, alarm.triggerAtTime);
		assertEquals(when, shadowOf(alarm.operation).getSavedIntent().getLongExtra(AlarmReceiver.SCHEDULED_TIME, 0));
		// Back on the list, Android requeries the cursor the activity manages; Robolectric keeps
		// managed cursors aside, so the test checks that the list's cursor is the managed one.
		CursorAdapter list = (CursorAdapter) ((ListView) start.findViewById(R.id.entriesListView)).getAdapter();
		assertTrue(shadowOf(start).getManagedCursors().contains(list.getCursor()));
	}

	@Test
	public void editorWithoutMessageOrNumbersCancelsAndStoresNothing() {
		EntryEditorActivity editor = Robolectric.buildActivity(EntryEditorActivity.class).setup().get();
		((EditText) editor.findViewById(R.id.editedPhoneNumber)).setText("111");
		editor.findViewById(R.id.buttonEntryAccept).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

		editor = Robolectric.buildActivity(EntryEditorActivity.class).setup().get();
		((EditText) editor.findViewById(R.id.message)).setText("hello");
		editor.findViewById(R.id.buttonEntryAccept).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals(0, TestHost.entryCount());
	}

	@Test
	public void tappingARowEditsItAndKeepsTheNextOccurrenceWhenOnlyTheTextChanges() {
		infoRead();
		long when = at(1, 10, 30);
		long storedNext = when + 14 * 24 * HOUR;
		TestHost.addEntry("111,222", when, Interval.EVERY_WEEK, "old", storedNext);
		TestHost.addPhone(contacts, "Smith, Bo", "222", 2, null, 2);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

		EntryEditorActivity editor = openEditorFromListRow(start, 0);

		assertEquals("\"Anna\" 111, \"Smith, Bo\" 222", ((EditText) editor.findViewById(R.id.editedPhoneNumber)).getText().toString());
		assertEquals(30, (int) ((TimePicker) editor.findViewById(R.id.time)).getCurrentMinute());
		assertEquals(Interval.EVERY_WEEK,
				Interval.array[((Spinner) editor.findViewById(R.id.interval)).getSelectedItemPosition()]);
		assertEquals("Message parts: 1", ((TextView) editor.findViewById(R.id.message_number)).getText().toString());
		((EditText) editor.findViewById(R.id.message)).setText("new");
		editor.findViewById(R.id.buttonEntryAccept).performClick();

		String[] row = onlyEntry();
		assertEquals("111,222", row[0]);
		assertEquals("new", row[3]);
		assertEquals("" + storedNext, row[4]);
	}

	@Test
	public void editingTheIntervalRecomputesTheNextOccurrence() {
		infoRead();
		long when = at(1, 10, 30);
		TestHost.addEntry("111", when, Interval.EVERY_WEEK, "text", when + 14 * 24 * HOUR);
		EntryEditorActivity editor = openEditorFromListRow(
				Robolectric.buildActivity(StartActivity.class).setup().get(), 0);

		((Spinner) editor.findViewById(R.id.interval)).setSelection(
				Interval.findIntervalPositionInArray(Interval.EVERY_DAY));
		editor.findViewById(R.id.buttonEntryAccept).performClick();

		assertEquals("EVERY_DAY", onlyEntry()[2]);
		assertEquals("" + when, onlyEntry()[4]);
	}

	@Test
	public void editorRemoveButtonDeletesTheEntry() {
		infoRead();
		TestHost.addEntry("111", at(1, 10, 30), Interval.NEVER, "text", at(1, 10, 30));
		EntryEditorActivity editor = openEditorFromListRow(
				Robolectric.buildActivity(StartActivity.class).setup().get(), 0);

		editor.findViewById(R.id.buttonEntryRemove).performClick();

		assertTrue(editor.isFinishing());
		assertEquals(0, TestHost.entryCount());
	}

	@Test
	public void longPressAsksAndOnlyYesRemovesTheEntryFromTheList() {
		infoRead();
		TestHost.addEntry("111", at(1, 10, 30), Interval.NEVER, "text", at(1, 10, 30));
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		ListView list = (ListView) start.findViewById(R.id.entriesListView);

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, TestHost.entryCount());
	}

	@Test
	public void leavingTheMessageFieldCountsItsParts() {
		EntryEditorActivity editor = Robolectric.buildActivity(EntryEditorActivity.class).setup().get();
		EditText message = (EditText) editor.findViewById(R.id.message);
		message.setText(new String(new char[200]).replace('\0', 'a'));

		message.getOnFocusChangeListener().onFocusChange(message, false);

		assertEquals("Message parts: 2", ((TextView) editor.findViewById(R.id.message_number)).getText().toString());
	}

	@Test
	public void minuteIntervalsStepFromTheScheduledTimeToTheFirstFutureOne() {
		long now = System.currentTimeMillis();
		long start = now - 7 * 60000L;
		long next = Interval.EVERY_5_MINUTES.recalculate(start);
		assertTrue(next > now && next <= now + 5 * 60000L);
		assertEquals(0, (next - start) % (5 * 60000L));
		assertFalse(Interval.EVERY_5_MINUTES.isRecalculationNeeded(next, now));
		assertTrue(Interval.EVERY_5_MINUTES.isRecalculationNeeded(now, now));
	}

	@Test
	public void weekdayAndWeekendIntervalsSkipTheOtherKindOfDay() {
		Calendar saturday = Calendar.getInstance();
		saturday.setTimeInMillis(at(7, 10, 0));
		while (saturday.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
			saturday.add(Calendar.DAY_OF_MONTH, 1);
		}
		Calendar result = Calendar.getInstance();
		result.setTimeInMillis(Interval.EVERY_WEEKDAY.recalculate(saturday.getTimeInMillis()));
		assertEquals(Calendar.MONDAY, result.get(Calendar.DAY_OF_WEEK));
		assertEquals(10, result.get(Calendar.HOUR_OF_DAY));

		result.setTimeInMillis(Interval.EVERY_WEEKEND.recalculate(result.getTimeInMillis()));
		assertEquals(Calendar.SATURDAY, result.get(Calendar.DAY_OF_WEEK));

		assertEquals(saturday.getTimeInMillis(), Interval.EVERY_WEEKEND.recalculate(saturday.getTimeInMillis()));
	}

	@Test
	public void neverIntervalKeepsAPastTime() {
		long past = System.currentTimeMillis() - HOUR;
		assertFalse(Interval.NEVER.isRecalculationNeeded(past, System.currentTimeMillis()));
		assertEquals(past, Interval.NEVER.recalculate(past));
	}

	@Test
	public void calendarStepsKeepTheWallClockTimeAndAMonthFromThe31stEndsOnTheLastDay() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(2021, Calendar.JANUARY, 31, 10, 30);
		Calendar result = Calendar.getInstance();
		result.setTimeInMillis(new DateTime(calendar.getTimeInMillis()).plusMonth().toMillis());
		assertEquals(Calendar.FEBRUARY, result.get(Calendar.MONTH));
		assertEquals(28, result.get(Calendar.DAY_OF_MONTH));
		assertEquals(10, result.get(Calendar.HOUR_OF_DAY));

		result.setTimeInMillis(new DateTime(calendar.getTimeInMillis()).plusYear().plusDays(7).plusDay().toMillis());
		assertEquals(2022, result.get(Calendar.YEAR));
		assertEquals(8, result.get(Calendar.DAY_OF_MONTH));
		assertEquals(30, result.get(Calendar.MINUTE));
	}
}
