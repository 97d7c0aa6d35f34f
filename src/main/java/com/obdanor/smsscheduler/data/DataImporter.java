/*
 * Restores scheduled entries from a JSON file in DataExporter's format, on the worker thread that
 * DataHandler.run starts. runInternally reads the whole file with readFile, parses it, and passes
 * the entries array to fillInDB. fillInDB builds one ContentValues per entry and hands the full
 * list to EntriesDB.importData. Next occurrences are then rescheduled, and the start screen
 * refresh, dialog dismissal and success toast run together on the main thread.
 */
package com.obdanor.smsscheduler.data;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.obdanor.smsscheduler.BootCompletedReceiver;
import com.obdanor.smsscheduler.R;
import com.obdanor.smsscheduler.persistence.EntriesDB;
import com.obdanor.smsscheduler.start.StartActivity;
import com.obdanor.smsscheduler.util.Constants;
import com.obdanor.smsscheduler.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataImporter extends DataHandler {

	private final File sourceFile;

	public DataImporter(final Context context, final EntriesDB entriesDB, final File sourceFile) {
		super(context, entriesDB);
		this.sourceFile = sourceFile;
	}

	@Override
	protected void runInternally(final ProgressDialog progressDialog) {
		try {
			final byte[] fileContentsInBytes = readFile();
			final String fileContents = new String(fileContentsInBytes);

			final JSONObject jsonObject = new JSONObject(fileContents);
			// Only the entries array is used; the stored database version is not checked.
			final JSONArray entries = jsonObject.getJSONArray(Constants.JSON_ENTRIES_FIELD_NAME);

			fillInDB(entries);

			// This runs after the rows are inserted, so the scheduled recalculation covers the
			// imported entries.
			BootCompletedReceiver.scheduleRecalculationOfNextOccurances(context);

			new Handler(context.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The context given to the constructor must be the StartActivity, because it
					// is cast here to refresh its list.
					StartActivity startActivity = (StartActivity) context;
					startActivity.requery();

					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					showToastMessage(context.getText(R.string.importing_succeeded));
				}
			});

		} catch (Exception e) {
			// A read, parse, missing-key or database error reports failure here, and the dialog is
			// dismissed from the worker thread.
			showToastMessage(context.getText(R.string.importing_failed));
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Every entry is converted before the database is touched. A missing or mistyped key in any
	 * entry therefore throws before importData runs, and this call writes nothing. The exported
	 * "_id" is not passed on.
	 */
	private void fillInDB(final JSONArray entries) throws JSONException {
		List<ContentValues> entryContentValues = new ArrayList<ContentValues>();
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			ContentValues contentValues = entriesDB.createContentValues(
					entry.getString("number"),
					entry.getLong("datetime"),
					entry.getString("interval"),
					entry.getString("message"),
					entry.getLong("next_occurrence"));
			entryContentValues.add(contentValues);
		}

		entriesDB.importData(entryContentValues);
	}

	private byte[] readFile() throws IOException {
		BufferedInputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(
					sourceFile));
			// The buffer is sized from the file length cast to int, and the array is returned as
			// is.
			final byte[] contentsToReturn = new byte[(int) sourceFile.length()];
			inputStream.read(contentsToReturn);
			return contentsToReturn;
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

}
