/*
 * Stores scheduled messages in one SQLite table and hands out cursors over it. The constructor
 * opens the database through the inner DatabaseHelper, which creates the table on first use and
 * rebuilds it on a version change. Callers add, update, delete and look up entries by _id, and a
 * scheduler can ask for the earliest future next_occurrence and then fetch every entry due at that
 * time. exportData and importData move whole rows out and back for backup.
 */
package com.obdanor.smsscheduler.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * This class is a wrapper around the SQLite database used
 * to store all the message data.
 */
public class EntriesDB {
    /**
     * Also used as the database file name in DatabaseHelper.
     */
    public static final String LMT_TABLE_NAME = "LMT_ENTRIES";
    public static final String LMT_KEY_ID = "_id";
	public static final String LMT_PHONE_NUMBER = "number";
	public static final String LMT_DATETIME = "datetime";
    public static final String LMT_INTERVAL = "interval";
    public static final String LMT_MESSAGE = "message";
    public static final String LMT_NEXT_OCCURRENCE = "next_occurrence";

    /**
     * Raising this runs onUpgrade, which drops the table and every stored message.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Set by open(); every other method assumes it is open, so calling anything after close() will
     * fail.
     */
    private SQLiteDatabase db;


    public EntriesDB(Context context) {
        open(context);
    }

    /**
     * Add a row in the DB.
     */
    public void addEntry(final String phoneNumber, long datetime, String interval, String message, long nextOccurrence) {
        ContentValues contentValues = createContentValues(phoneNumber, datetime, interval, message, nextOccurrence);
        db.insert(LMT_TABLE_NAME, null, contentValues);
    }

    /**
     * Has no _id, so an insert with these values gets a new autoincrement id, while an update
     * keeps the existing one.
     */
    public ContentValues createContentValues(final String phoneNumber, long datetime, String interval, String message, long nextOccurrence) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(LMT_PHONE_NUMBER, phoneNumber);
        contentValues.put(LMT_DATETIME, datetime);
        contentValues.put(LMT_INTERVAL, interval);
        contentValues.put(LMT_MESSAGE, message);
        contentValues.put(LMT_NEXT_OCCURRENCE, nextOccurrence);
        return contentValues;
    }

    public Cursor findAllEntries() {
        // The projection order (_id, number, interval, next_occurrence) is what
        // EntriesViewBinder's column indices 1, 2 and 3 rely on.
        return db.query(LMT_TABLE_NAME, new String[] {
                LMT_KEY_ID,
                LMT_PHONE_NUMBER,
                LMT_INTERVAL,
                LMT_NEXT_OCCURRENCE
        }, null, null, null, null, null);
    }

    /**
     * Return the DB row for one entry.
     */
    public Cursor findEntryWithId(long id) {
        return db.query(LMT_TABLE_NAME, new String[] {
                LMT_PHONE_NUMBER,
                LMT_DATETIME,
                LMT_INTERVAL,
                LMT_MESSAGE,
                LMT_NEXT_OCCURRENCE
        },  LMT_KEY_ID + "= ?",  new String[] { "" + id}, null, null, null);
    }

    /**
     * Update whole DB row for one entry.
     */
    public void updateEntry(long id, final String phoneNumber, long datetime, String interval, String message, long nextOccurance) {
        ContentValues contentValues = createContentValues(phoneNumber, datetime, interval, message, nextOccurance);
        db.update(LMT_TABLE_NAME, contentValues, LMT_KEY_ID + " = ?", new String[] { "" + id });
    }

    public void updateNextOccurrence(long id, long nextOccurance) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(LMT_NEXT_OCCURRENCE, nextOccurance);
        db.update(LMT_TABLE_NAME, contentValues, LMT_KEY_ID + " = ?", new String[] { "" + id });
    }

    /**
     * Delete entry from DB.
     */
    public void deleteEntry(long id) {
        db.delete(LMT_TABLE_NAME, LMT_KEY_ID + " = ?", new String[] { "" + id });
    }

    /**
     * Find the entry with the next message delivery in the future.
     */
    public Cursor findEntryWithLowestNextOccurrence(long currentTimeMillis) {
        // An aggregate without GROUP BY always yields one row; its value is NULL when no entry
        // lies strictly after currentTimeMillis, and an entry due exactly at that instant is left
        // out.
        return db.query(LMT_TABLE_NAME,
                new String[] { "MIN(" + LMT_NEXT_OCCURRENCE + ")" },
                LMT_NEXT_OCCURRENCE + " > ?",  new String[] { "" + currentTimeMillis}, null, null, null);
    }

    /**
     * Find all entries to be sent at the provided next occurrence.
     */
    public Cursor findEntriesWithNextOccurrence(long nextOccurrence) {
        // An equality match, so several entries sharing the same next occurrence come back
        // together and can be handled in one pass.
        return db.query(LMT_TABLE_NAME, new String[] {
                LMT_KEY_ID,
                LMT_PHONE_NUMBER,
                LMT_DATETIME,
                LMT_INTERVAL,
                LMT_MESSAGE,
                LMT_NEXT_OCCURRENCE
        },  LMT_NEXT_OCCURRENCE + " = ?",  new String[] { "" + nextOccurrence}, null, null, null);
    }

    /**
     * Every column except _id is NOT NULL, so an insert or update with a null phone number,
     * interval or message is rejected.
     */
    private static final String LMT_TABLE_CREATE =
                "CREATE TABLE " + LMT_TABLE_NAME + " (" +
                LMT_KEY_ID + " integer primary key autoincrement, " +
                LMT_PHONE_NUMBER + " text not null," +
                LMT_DATETIME + " integer not null, " +
                LMT_INTERVAL + " text not null," +
                LMT_MESSAGE + " text not null, " +
                LMT_NEXT_OCCURRENCE + " integer not null);";

    public void close() {
        db.close();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void open(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // Falls back when a writable handle cannot be obtained; the result may be read-only,
            // so later writes cannot succeed.
            db = dbHelper.getReadableDatabase();
        }
    }

    /**
     * Open a cursor to access all data from the DB.
     * Use this method only for temporary backup storage purposes.
     */
    public Cursor exportData() {
        // Returns every column, including _id, in table order.
        return db.query(LMT_TABLE_NAME, null, null, null, null, null, null);
    }

    /**
     * Import the DB rows from a list of ContentValues objects.
     * Use only to restore previously backed-up data.
     */
    public void importData(List<ContentValues> listOfEntries) {
        // An exception thrown inside the loop skips setTransactionSuccessful, so endTransaction
        // rolls back all inserts made so far.
        db.beginTransaction();
        try {
            for (ContentValues contentValues : listOfEntries) {
                db.insert(LMT_TABLE_NAME, null, contentValues);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, LMT_TABLE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(LMT_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // drop the outdated table and create it anew
            db.execSQL("DROP TABLE IF EXISTS " + LMT_TABLE_NAME);
            onCreate(db);
        }
    }
}
