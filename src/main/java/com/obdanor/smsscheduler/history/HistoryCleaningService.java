/*
 * Deletes old SMS history rows in the background. It keeps the rows whose ids lie within 1000 of
 * the highest id, or deletes all rows when the ALL extra is true.
 */
package com.obdanor.smsscheduler.history;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

/**
 * A service which cleans a part of or all history entries.
 */
public class HistoryCleaningService extends IntentService {

	public static final String ALL = HistoryCleaningService.class
			.getPackage().getName() + ".ALL";

	private static final int NUMBER_OF_ROWS_TO_KEEP = 1000;

	public HistoryCleaningService() {
		super("HistoryCleaningService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final HistoryDB historyDB = new HistoryDB(getApplicationContext());

		Cursor cursor = historyDB.findIdOfLastRow();
		try {
			if (cursor.moveToFirst()) {
				final long idOfTheLastRow = cursor.getLong(0);
				int numberOfRowsToKeep = NUMBER_OF_ROWS_TO_KEEP;
				if (intent.getBooleanExtra(ALL, false)) {
					numberOfRowsToKeep = 0;
				}
				// For example, a highest id of 1500 deletes ids up to 500 and keeps 501 to 1500.
				// With ALL the bound is 1500, so every row goes.
				final long idOfTheLastUnneededRow = idOfTheLastRow - numberOfRowsToKeep;
				// A bound of zero or less, as when the highest id is at most 1000, deletes
				// nothing.
				if (idOfTheLastUnneededRow > 0) {
					historyDB.deleteUnneededRows(idOfTheLastUnneededRow);
				}
			}
		} catch (Exception e) {
		}

		// Errors inside the try are ignored, and the cursor and database are closed after it on
		// both paths.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		historyDB.close();
	}
}
