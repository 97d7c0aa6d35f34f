package com.obdanor.smsscheduler;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.obdanor.smsscheduler.persistence.EntriesDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's parts that Robolectric lacks (the telephony service, the contacts and SMS providers)
 * and the steps Android takes by itself (running a started service, letting threads finish).
 */
public class TestHost {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers a telephony service, so that the real SmsManager.divideMessage runs. */
	public static void installSms() {
		ISms fake = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "asBinder": return new Binder();
						case "getPreferredSmsSubscription": return 1;
						default: return method.getReturnType() == boolean.class ? false
								: method.getReturnType() == int.class ? 0 : null;
					}
				});
		ShadowServiceManager.addBinderService("isms", ISms.class, fake);
	}

	/**
	 * Robolectric's SmsManager, keeping every multipart send rather than the last one only. The
	 * default SmsManager is made anew, as a shadow sticks to the instance it was made with.
	 */
	@Implements(SmsManager.class)
	public static class RecordingSmsManager extends ShadowSmsManager {
		public static final List<String> destinations = new ArrayList<String>();
		public static final List<List<PendingIntent>> sentIntents = new ArrayList<List<PendingIntent>>();
		public static final List<List<PendingIntent>> deliveryIntents = new ArrayList<List<PendingIntent>>();

		public static void install() {
			destinations.clear();
			sentIntents.clear();
			deliveryIntents.clear();
			ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE", ReflectionHelpers.callConstructor(
					SmsManager.class, ClassParameter.from(Context.class, null), ClassParameter.from(int.class, 1)));
		}

		@Implementation
		@Override
		protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
				ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
			destinations.add(destination);
			sentIntents.add(sent);
			deliveryIntents.add(delivered);
		}
	}

	/**
	 * A provider over an in-memory database whose tables are named after the uri's path: the
	 * contacts provider (data/phones, data, groups, phone_lookup/NUMBER) or the SMS one (sent).
	 */
	public static class FakeProvider extends ContentProvider {
		/** Cursors handed out for a selection over a list of ids, as the group lookups ask. */
		public static final List<Cursor> idListCursors = new ArrayList<Cursor>();
		public final SQLiteDatabase db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, raw_contact_id INTEGER)");
			db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, account_name TEXT, account_type TEXT)");
			db.execSQL("CREATE TABLE data (raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)");
			db.execSQL("CREATE TABLE sent (address TEXT, body TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<String> path = uri.getPathSegments();
			if (path.get(0).equals("phone_lookup")) {
				return db.query("phones", projection, "data1 = ?", new String[] { path.get(1) }, null, null, null);
			}
			Cursor cursor = db.query(path.get(path.size() - 1), projection, selection, args, null, null, order);
			if (selection != null && selection.contains(" IN (")) {
				idListCursors.add(cursor);
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			db.insert(uri.getLastPathSegment(), null, values);
			return uri;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	public static SQLiteDatabase installContacts() {
		FakeProvider.idListCursors.clear();
		return Robolectric.setupContentProvider(FakeProvider.class, ContactsContract.AUTHORITY).db;
	}

	public static void addPhone(SQLiteDatabase contacts, String name, String number, int type, String label,
			long rawContactId) {
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		values.put("data1", number);
		values.put("data2", type);
		values.put("data3", label);
		values.put("raw_contact_id", rawContactId);
		contacts.insert("phones", null, values);
	}

	/** Stores an entry as the editor does and gives its id. */
	public static long addEntry(String numbers, long datetime, Interval interval, String message, long next) {
		EntriesDB db = new EntriesDB(app());
		db.addEntry(numbers, datetime, interval.toString(), message, next);
		Cursor cursor = db.findAllEntries();
		cursor.moveToLast();
		long id = cursor.getLong(0);
		cursor.close();
		db.close();
		return id;
	}

	public static int entryCount() {
		EntriesDB db = new EntriesDB(app());
		Cursor cursor = db.exportData();
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

	/** Runs the service that was started last-but-unhandled the way Android would, on its intent. */
	public static Intent runNextService() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app()).getNextStartedService();
		@SuppressWarnings("unchecked")
		Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(
				intent.getComponent().getClassName());
		IntentService service = Robolectric.buildService(type, intent).create().get();
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		return intent;
	}

	/** The last alarm armed with an intent of that action, or null. */
	public static ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
		ShadowAlarmManager.ScheduledAlarm result = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
				(AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				result = alarm;
			}
		}
		return result;
	}

	/** Lets the main looper and the app's own threads run until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}
}
