/*
 * Keeps each stored entry's next occurrence current and arms one wake-up alarm for the earliest
 * upcoming occurrence. onHandleIntent walks every entry through
 * recalculateNextOccuranceForSingleEntry, which asks the entry's Interval whether its time needs
 * recalculating and stores the new value. Only after that loop does it call scheduleAlarm, so the
 * alarm is computed from updated times. scheduleAlarm is also public, so code such as
 * SMSSenderService can re-arm the alarm on its own. A RECALCULATION_COMPLETED broadcast is sent
 * when the whole pass finishes.
 */
package com.obdanor.smsscheduler;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.obdanor.smsscheduler.persistence.EntriesDB;
import com.obdanor.smsscheduler.util.Constants;

public class RecalculationService extends IntentService {
    public RecalculationService() {
        super("RecalculationService");
    }

    @Override
    protected void onHandleIntent(Intent recalculationIntent) {
        EntriesDB entriesDB = new EntriesDB(getApplicationContext());
        try {
            Cursor entries = entriesDB.findAllEntries();
            while (entries.moveToNext()) {
                recalculateNextOccuranceForSingleEntry(getApplicationContext(),
                            entries.getLong(0), Interval.valueOf(entries
                                .getString(2)), entries.getLong(3));
            }
            entries.close();

            scheduleAlarm(getApplicationContext(), entriesDB);
        } finally {
            if (entriesDB != null) {
                entriesDB.close();
            }
        }
        // Sent after the database is closed, and only if the loop and the scheduling finished
        // without throwing.
        getApplicationContext().sendBroadcast(new Intent(
                Constants.RECALCULATION_COMPLETED_INTENT_ACTION));
    }

    /**
     * Compares against the clock at call time. If the Interval says the occurrence needs
     * recalculating, the value from interval.recalculate is stored; otherwise the row is left
     * untouched.
     */
    public static void recalculateNextOccuranceForSingleEntry(Context applicationContext, long entryId,
            Interval interval, long nextOccurrence) {
        long currentDate = System.currentTimeMillis();
        if (interval.isRecalculationNeeded(nextOccurrence, currentDate)) {
            updateNextOccurance(applicationContext, entryId,
                    interval.recalculate(nextOccurrence));
        }
    }

    /**
     * Opens and closes its own EntriesDB for each update, separate from any connection the caller
     * holds open.
     */
    private static void updateNextOccurance(Context applicationContext,
            long entryId, long newNextOccurance) {
        EntriesDB entriesDB = new EntriesDB(applicationContext);
        try {
            entriesDB.updateNextOccurrence(entryId, newNextOccurance);
        } finally {
            if (entriesDB != null) {
                entriesDB.close();
            }
        }
    }

    /**
     * Public entry point that opens a connection just for the lookup and closes it afterwards.
     */
    public static void scheduleAlarm(Context applicationContext) {
        EntriesDB entriesDB = new EntriesDB(applicationContext);
        try {
            scheduleAlarm(applicationContext, entriesDB);
        } finally {
            if (entriesDB != null) {
                entriesDB.close();
            }
        }
    }

    /**
     * Reads column 0 of the first row of the lowest-next-occurrence query. An alarm is set only
     * when that time is strictly later than now: with now at 10000 and a lowest value of 9000,
     * nothing is armed.
     */
    private static void scheduleAlarm(Context applicationContext, EntriesDB entriesDB) {
        long currentDate = System.currentTimeMillis();
        Cursor entry = entriesDB
                .findEntryWithLowestNextOccurrence(currentDate);
        entry.moveToFirst();
        long lowestOccurance = entry.getLong(0);

        if (lowestOccurance > currentDate) {
            AlarmManager alarm = (AlarmManager) applicationContext
                    .getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(AlarmReceiver.ACTION);
            alarmIntent.putExtra(AlarmReceiver.SCHEDULED_TIME,
                    lowestOccurance);
            // Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
            // action, so an alarm set before stops firing and only the new time remains.
            // SMSSenderService later reads the time from the SCHEDULED_TIME extra to find the
            // entries due at exactly that moment.
            PendingIntent operation = PendingIntent.getBroadcast(
                    applicationContext, 1, alarmIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            alarm.set(AlarmManager.RTC_WAKEUP, lowestOccurance, operation);
        }
        entry.close();
    }

}
