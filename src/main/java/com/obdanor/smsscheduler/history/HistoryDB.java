package com.obdanor.smsscheduler.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The class responsible for history data storage.
 */
public class HistoryDB {

	/**
	 * Also used as the database file name in DatabaseHelper.
	 */
	public static final String SMS_HISTORY_TABLE_NAME = "SMS_HISTORY";
	/**
	 * Raising this value runs onUpgrade, which drops the table and recreates it, discarding all
	 * history.
	 */
	private static final int SMS_HISTORY_DATABASE_VERSION = 2;

	// Database Columns
	public static final String SMS_HISTORY_KEY_ID = "_id";
	public static final String SMS_HISTORY_PHONE_NUMBER = "phone_number";
	public static final String SMS_HISTORY_SCHEDULED_DISPATCH_TIME = "scheduled_dispatch_time";
	public static final String SMS_HISTORY_EVENT_TIME = "event_time";
	public static final String SMS_HISTORY_STATUS = "status";
	public static final String SMS_HISTORY_EVENT_TYPE = "event_type";
	public static final String SMS_HISTORY_MESSAGE_TYPE = "message_type";

	private SQLiteDatabase db;

	/**
	 * Opens the database for reading and writing. Uses given context.
	 * 
	 * @param context
	 *            The applications context.
	 */
	public HistoryDB(final Context context) {
		open(context);
	}

	/**
	 * Opens the database for reading and writing. Uses given context.
	 * 
	 * @param context
	 *            The applications context.
	 */
	public void open(final Context context) {
		final DatabaseHelper dbHelper = new DatabaseHelper(context);
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			// If a writable database cannot be opened, it falls back to a read-only one, and
			// writes then fail.
			db = dbHelper.getReadableDatabase();
		}
	}

	/**
	 * Checks whether the database is open.
	 * 
	 * @return - true if it is open or false if it has been closed.
	 */
	public boolean isOpen() {
		return db.isOpen();
	}

	/**
	 * Fetch all the data from the database, newest events first.
	 * <p>
	 * <b>Do not use the cursor after you close the database!</b>
	 * 
	 * @return All the data from the database.
	 */
	public Cursor getAllEntries() {
		// When event times are equal, the higher _id comes first, so the newest insert stays on
		// top.
		final Cursor result = db.query(SMS_HISTORY_TABLE_NAME, null, null, null, null, null,
				SMS_HISTORY_EVENT_TIME + " DESC, " + SMS_HISTORY_KEY_ID + " DESC");

		return result;
	}

	/**
	 * Add new record to the database.
	 * 
	 * @param historyEntry
	 *            - The {@link HistoryEntry} object.
	 */
	public void addHistoryEntry(final HistoryEntry historyEntry) {
		final ContentValues contentValues = new ContentValues();
		contentValues.put(SMS_HISTORY_PHONE_NUMBER, historyEntry.getPhoneNumber());
		contentValues.put(SMS_HISTORY_SCHEDULED_DISPATCH_TIME, historyEntry.getScheduledTime());
		contentValues.put(SMS_HISTORY_EVENT_TIME, historyEntry.getEventTime());
		contentValues.put(SMS_HISTORY_STATUS, historyEntry.getStatusMessage());
		contentValues.put(SMS_HISTORY_EVENT_TYPE, historyEntry.getEventType().toString());
		contentValues.put(SMS_HISTORY_MESSAGE_TYPE, historyEntry.getMessageType().toString());

		db.insert(SMS_HISTORY_TABLE_NAME, null, contentValues);
		// Closes the database after a single insert. The same instance needs open again before any
		// further use.
		close();
	}

	public Cursor findIdOfLastRow() {
		// Returns a one-row cursor holding MAX(_id), which is NULL when the table is empty.
		return db.query(SMS_HISTORY_TABLE_NAME, new String[] { "MAX( " + SMS_HISTORY_KEY_ID + " )" },
				null, null, null, null, null);
	}

	/**
	 * Deletes every row whose _id is less than or equal to the argument.
	 */
	public void deleteUnneededRows(final long idOfLastUnneededRow) {
		db.delete(SMS_HISTORY_TABLE_NAME, SMS_HISTORY_KEY_ID + " <= ?",
				new String[] { "" + idOfLastUnneededRow });
	}

	/**
	 * Close the database.
	 */
	public void close() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * The database helper class creating database.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * HistoryActivity's binder depends on this column order through its column indexes.
		 */
		private static final String SMS_HISTORY_TABLE_CREATE = "CREATE TABLE "
				+ SMS_HISTORY_TABLE_NAME + " (" + " " + SMS_HISTORY_KEY_ID + " integer primary key autoincrement, "
				+ SMS_HISTORY_PHONE_NUMBER + " text not null, "
				+ SMS_HISTORY_SCHEDULED_DISPATCH_TIME + " integer not null, "
				+ SMS_HISTORY_EVENT_TIME + " integer not null, " + SMS_HISTORY_STATUS +" text not null, " + SMS_HISTORY_EVENT_TYPE
				+ " text not null, " + SMS_HISTORY_MESSAGE_TYPE+ " text not null );";

		/**
		 * The file name and the version both come from the constants above.
		 */
		public DatabaseHelper(final Context context) {
			super(context, SMS_HISTORY_TABLE_NAME, null, SMS_HISTORY_DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL(SMS_HISTORY_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + SMS_HISTORY_TABLE_NAME);
			db.execSQL(SMS_HISTORY_TABLE_CREATE);
		}
	}
}
