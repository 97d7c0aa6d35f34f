package com.obdanor.smsscheduler.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.obdanor.smsscheduler.persistence.EntriesDB;

/**
 * Abstract class for classes that perform long running tasks related to import
 * and export.
 */
public abstract class DataHandler {

	protected final Context context;

	protected final EntriesDB entriesDB;

	public DataHandler(final Context context, final EntriesDB entriesDB) {
		this.context = context;
		this.entriesDB = entriesDB;
	}

	/**
	 * Spawn a new thread to perform the long running task. A new progress
	 * dialog is shown to inform the user that work is in progress. Subclasses
	 * must implement the logic which should run in {@link DataHandler#runInternally(ProgressDialog)}.
	 * 
	 * @param dialogTitle
	 *            - The title to be shown in the progress dialog.
	 * @param dialogMessage
	 *            - The message to be shown in the progress dialog.
	 */
	public void run(final CharSequence dialogTitle, final CharSequence dialogMessage) {
		// The dialog is created on the calling thread before the worker starts. runInternally is
		// responsible for dismissing it.
		final ProgressDialog progressDialog = ProgressDialog.show(context, dialogTitle,
				dialogMessage, true);
		// runInternally runs off the calling thread, so subclasses must post any UI work to the
		// main looper.
		new Thread() {
			@Override
			public void run() {
				runInternally(progressDialog);
			}
		}.start();
	}

	/**
	 * Abstract method which needs to be overridden by subclasses and implement
	 * the logic to be executed in the new thread.
	 * 
	 * @param progressDialog
	 *            - The progress dialog shown to the user. If this progress
	 *            dialog is no longer needed it should be dismissed.
	 */
	protected abstract void runInternally(final ProgressDialog progressDialog);

	/**
	 * Shows a message in a toast in the UI thread.
	 * 
	 * @param message
	 *            The label of the message.
	 */
	protected void showToastMessage(final CharSequence message) {
		// Posting to the main looper lets worker threads call this method. A Toast needs a Looper
		// thread.
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
