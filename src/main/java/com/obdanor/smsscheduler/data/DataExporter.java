/*
 * Exports every scheduled entry to a JSON file on the worker thread that DataHandler.run starts.
 * runInternally reads rows through the cursor from EntriesDB.exportData and turns each row into an
 * object with getEntry. It then wraps the array together with the database version and hands the
 * text to writeToFile. Success or failure is reported by a toast posted to the main thread, and
 * the cursor and progress dialog are released on both paths.
 */
package com.obdanor.smsscheduler.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;

import com.obdanor.smsscheduler.R;
import com.obdanor.smsscheduler.persistence.EntriesDB;
import com.obdanor.smsscheduler.util.Constants;
import com.obdanor.smsscheduler.util.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataExporter extends DataHandler {

	private final File destinationFile;

	public DataExporter(final Context context, final EntriesDB entriesDB, final File destinationFile) {
		super(context, entriesDB);
		this.destinationFile = destinationFile;
	}

	@Override
	protected void runInternally(final ProgressDialog progressDialog) {
		Cursor cursor = null;
		try {
			// Load all data from DB.
			cursor = entriesDB.exportData();
			final JSONArray entries = new JSONArray();

			// Transform to JSON.
			while (cursor.moveToNext()) {
				entries.put(getEntry(cursor));
			}
			final JSONObject jsonObject = new JSONObject();
			// The version is stored beside the entries, but DataImporter reads only the entries
			// array.
			jsonObject.put(Constants.JSON_DATABASE_VERSION_FIELD_NAME, EntriesDB.DATABASE_VERSION);
			jsonObject.put(Constants.JSON_ENTRIES_FIELD_NAME, entries);

			writeToFile(jsonObject.toString());
			showToastMessage(context.getText(R.string.exporting_succeeded));
		} catch (final Exception e) {
			// Any failure while reading rows, building JSON or writing the file ends here, so the
			// failure toast is shown instead of the success one.
			showToastMessage(context.getText(R.string.exporting_failed));
		} finally {
			IOUtils.closeQuietly(cursor);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Each column index is looked up by name for every row. DataImporter reads back "number",
	 * "datetime", "interval", "message" and "next_occurrence"; "_id" is written but is not read on
	 * import.
	 */
	private JSONObject getEntry(final Cursor cursor) throws JSONException {
		final JSONObject entry = new JSONObject();
		entry.put("_id",
				cursor.getLong(cursor.getColumnIndex(EntriesDB.LMT_KEY_ID)));
		entry.put("number",
				cursor.getString(cursor.getColumnIndex(EntriesDB.LMT_PHONE_NUMBER)));
		entry.put("datetime",
				cursor.getLong(cursor.getColumnIndex(EntriesDB.LMT_DATETIME)));
		entry.put("interval",
				cursor.getString(cursor.getColumnIndex(EntriesDB.LMT_INTERVAL)));
		entry.put("message",
				cursor.getString(cursor.getColumnIndex(EntriesDB.LMT_MESSAGE)));
		entry.put("next_occurrence", cursor.getLong(cursor
				.getColumnIndex(EntriesDB.LMT_NEXT_OCCURRENCE)));

		return entry;
	}

	private void writeToFile(final String string) throws IOException {
		BufferedOutputStream outputStream = null;
		try {
			// FileOutputStream replaces any existing content of the file. The bytes use the
			// platform default charset, which is the same one DataImporter decodes with.
			outputStream = new BufferedOutputStream(new FileOutputStream(
					destinationFile));
			outputStream.write(string.getBytes());
		} finally {
			IOUtils.closeQuietly(outputStream);
		}
	}

}
