/*
 * Runs the app's start screen. On first launch it shows an info screen until the user acknowledges
 * or skips it. After that it lists the stored entries from EntriesDB through a
 * SimpleCursorAdapter: a tap opens the editor, a long press asks to delete, and the menu opens
 * history, preferences, the donate popup or a file chooser for export and import, whose result
 * returns through onActivityResult. A receiver registered in onCreate and removed in onDestroy
 * requeries the shared cursor when a recalculation finishes; the database and cursor exist only in
 * regular mode.
 */
package com.obdanor.smsscheduler.start;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obdanor.smsscheduler.AppPreferencesActivity;
import com.obdanor.smsscheduler.BootCompletedReceiver;
import com.obdanor.smsscheduler.EntryEditorActivity;
import com.obdanor.smsscheduler.R;
import com.obdanor.smsscheduler.data.DataExporter;
import com.obdanor.smsscheduler.data.DataImporter;
import com.obdanor.smsscheduler.history.HistoryActivity;
import com.obdanor.smsscheduler.persistence.EntriesDB;
import com.obdanor.smsscheduler.util.Constants;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class StartActivity extends SherlockActivity
		implements OnClickListener, OnItemClickListener, OnItemLongClickListener {

	public static final String LOG_ID = "SMSScheduler";

	/**
	 * Preference key that stays false until the info screen is acknowledged or skipped; onCreate
	 * reads it to choose between the two layouts.
	 */
	public static final String INFO_READ = StartActivity.class.getPackage().getName() + ".INFO_READ";

	public static final String SHARED_PREFERENCES = "SHARED_PREFERENCES";
	public static final String SENT_MESSAGE_COUNTER = "SENT_MESSAGE_COUNTER";
	public static final String DELIVERED_MESSAGE_COUNTER = "DELIVERED_MESSAGE_COUNTER";

	/**
	 * Intent extra carrying the tapped row id to EntryEditorActivity.
	 */
	public static final String SELECTED_ENTRY_ID = "SELECTED_ENTRY_ID";

	/**
	 * Request codes that let onActivityResult tell the export chooser from the import chooser, so
	 * the two must differ.
	 */
	public static final int SELECTED_EXPORT_FILE_ID = 901;
	public static final int SELECTED_IMPORT_FILE_ID = 902;

	/**
	 * Preference key holding the epoch milliseconds of the first popup check, the anchor for the
	 * seven-day wait.
	 */
	public static final String DONATE_POPUP_INIT_TIMESTAMP = StartActivity.class.getPackage().getName()
			+ ".DONATE_POPUP_INIT_TIMESTAMP";
	/**
	 * Set only after the automatic popup has appeared; opening the popup from the menu leaves it
	 * unchanged.
	 */
	public static final String DONATE_POPUP_SHOWN = StartActivity.class.getPackage().getName()
			+ ".DONATE_POPUP_SHOWN";

	/**
	 * Created and opened only in regular mode, so it is null after an info-mode start, which is
	 * why onDestroy checks it.
	 */
	private EntriesDB entriesDB;

	/**
	 * Queried once in fetchEntries; later refreshes go through requery on this same object.
	 */
	private Cursor cursor;

	/**
	 * Built on the first long press and reused for every later one.
	 */
	private AlertDialog alertDialog;

	/**
	 * Row id of the last long-pressed entry, read by the dialog's delete button.
	 */
	private Long rowIdToDelete;

	/**
	 * Kept in a field so onDestroy can unregister the same instance.
	 */
	private BroadcastReceiver recalculationBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false, so a fresh install starts on the info screen.
		boolean infoRead = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(INFO_READ, false);
		if (infoRead) {
			initializeForRegularMode();
		} else {
			initializeForInfoMode();
		}
		// Runs in both modes, on every creation of this activity.
		BootCompletedReceiver.scheduleRecalculationOfNextOccurances(getApplicationContext());
		checkIfDonatePopupShouldBeShown();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.RECALCULATION_COMPLETED_INTENT_ACTION);
		recalculationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Posts the requery to the main looper's queue so the cursor bound to the list is
				// refreshed on the UI thread.
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						requery();
					}
				});
			}
		};
		// Registered in both modes, which matches the unconditional unregister in onDestroy.
		registerReceiver(recalculationBroadcastReceiver, filter);
	}

	private void checkIfDonatePopupShouldBeShown() {
		boolean popupShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(DONATE_POPUP_SHOWN,
				false);
		if (!popupShown) {
			// -1 means no timestamp has been stored yet.
			long initTimestamp = PreferenceManager.getDefaultSharedPreferences(this).getLong(
					DONATE_POPUP_INIT_TIMESTAMP, -1);
			// The first check only records the current time, so no popup appears on that launch.
			if (initTimestamp == -1) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
						.edit();
				editor.putLong(DONATE_POPUP_INIT_TIMESTAMP, new Date().getTime());
				editor.commit();
			} else {
				DateTime initDateTime = DateTime.forInstant(initTimestamp, TimeZone.getDefault());
				DateTime now = DateTime.now(TimeZone.getDefault());
				// A timestamp from 10 days ago gives 10 > 7 and shows the popup; exactly 7 days
				// does not.
				if (initDateTime.numDaysFrom(now) > 7) {
					// Posting to the content view delays the popup until the view is attached,
					// since showAtLocation needs the window to exist.
					getWindow().getDecorView().findViewById(android.R.id.content).post(new Runnable() {
						@Override
						public void run() {
							initializeDonatePopup();
							// The flag is written only after the popup is shown, so the automatic
							// popup appears at most once.
							SharedPreferences.Editor editor = PreferenceManager
									.getDefaultSharedPreferences(StartActivity.this).edit();
							editor.putBoolean(DONATE_POPUP_SHOWN, true);
							editor.commit();
						}
					});
				}
			}
		}
	}

	private void initializeForInfoMode() {
		setContentView(R.layout.info);
		((Button) findViewById(R.id.info_acknowledge_button)).setOnClickListener(this);
		((Button) findViewById(R.id.info_skip_button)).setOnClickListener(this);
	}

	private void initializeForRegularMode() {
		setContentView(R.layout.main);
		Button buttonAdd = (Button) findViewById(R.id.buttonAdd);
		buttonAdd.setOnClickListener(this);
		((ListView) findViewById(R.id.entriesListView)).setOnItemClickListener(this);
		((ListView) findViewById(R.id.entriesListView)).setOnItemLongClickListener(this);
		// The database must be open before fetchEntries calls findAllEntries.
		openDB();
		fetchEntries();
	}

	@Override
	public void onClick(View v) {
		// The two info buttons and the add button share this handler.
		switch (v.getId()) {
		case R.id.info_skip_button:
		case R.id.info_acknowledge_button:
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			editor.putBoolean(INFO_READ, true);
			editor.commit();
			// Starts a fresh instance, which now reads INFO_READ as true and builds the entry
			// list, and closes the info screen so that Back does not return to it.
			startActivity(new Intent(this, StartActivity.class));
			finish();
			break;
		case R.id.buttonAdd:
			Intent intent = new Intent(this, EntryEditorActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With a SimpleCursorAdapter, id is the row's _id value, which the editor receives as the
		// entry to load.
		Intent intent = new Intent(this, EntryEditorActivity.class);
		intent.putExtra(SELECTED_ENTRY_ID, id);
		startActivity(intent);
	}

	private void openDB() {
		// Creates the database only when missing and reopens it if closed, so repeated calls are
		// harmless.
		if (entriesDB == null) {
			entriesDB = new EntriesDB(getApplicationContext());
		}
		if (!entriesDB.isOpen()) {
			entriesDB.open(getApplicationContext());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (entriesDB != null && entriesDB.isOpen()) {
			entriesDB.close();
		}
		// Registration happens in both modes, so unregistering here is needed in both as well.
		unregisterReceiver(recalculationBroadcastReceiver);
	}

	private void fetchEntries() {
		ListView entriesListView = (ListView) findViewById(R.id.entriesListView);
		// Only the first call queries; a non-null cursor makes later calls do nothing.
		if (cursor == null) {
			cursor = entriesDB.findAllEntries();
			// Hands the cursor to the activity so its lifecycle deactivates and requeries it.
			startManagingCursor(cursor);
			// The adapter is attached only when the list has none or an empty one.
			if (entriesListView != null
					&& (entriesListView.getAdapter() == null || entriesListView.getAdapter().isEmpty())) {
				SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(
						getApplicationContext(), R.layout.list_item, cursor, new String[] {
								EntriesDB.LMT_PHONE_NUMBER, EntriesDB.LMT_INTERVAL,
								EntriesDB.LMT_NEXT_OCCURRENCE }, new int[] { R.id.entry_phone,
								R.id.entry_interval, R.id.entry_next_occurrence });
				// EntriesViewBinder formats the three mapped columns for display.
				simpleCursorAdapter.setViewBinder(new EntriesViewBinder(this));
				entriesListView.setAdapter(simpleCursorAdapter);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids reuse the string resource ids, which onOptionsItemSelected switches on.
		SubMenu sub = menu.addSubMenu(R.string.options);
		sub.add(0, R.string.history, 0, R.string.history);
		sub.add(0, R.string.preferences, 0, R.string.preferences);
		sub.add(0, R.string.donate, 0, R.string.donate);
		sub.add(0, R.string.export_data, 0, R.string.export_data);
		sub.add(0, R.string.import_data, 0, R.string.import_data);
		// The submenu's own item always shows in the action bar, with its text.
		sub.getItem().setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.history:
			startActivity(new Intent(this, HistoryActivity.class));
			break;
		case R.string.preferences:
			startActivity(new Intent(this, AppPreferencesActivity.class));
			break;
		case R.string.donate:
			initializeDonatePopup();
			break;
		case R.string.export_data:
			selectFileForDataExporting();
			break;
		case R.string.import_data:
			selectFileForDataImporting();
			break;
		default:
			break;
		}
		return false;
	}

	private void selectFileForDataImporting() {
		Intent intent = new Intent(getApplicationContext(), FileChooserActivity.class);
		// The chooser starts browsing at the filesystem root.
		intent.putExtra(FileChooserActivity._Rootpath, (Parcelable) new LocalFile("/"));
		startActivityForResult(intent, SELECTED_IMPORT_FILE_ID);
	}

	private void selectFileForDataExporting() {
		Intent intent = new Intent(getApplicationContext(), FileChooserActivity.class);
		intent.putExtra(FileChooserActivity._Rootpath, (Parcelable) new LocalFile("/"));
		// Save mode lets the user name a new file and suggests this default name.
		intent.putExtra(FileChooserActivity._SaveDialog, true);
		intent.putExtra(FileChooserActivity._DefaultFilename, "SmsSchedulerExportedData.txt");
		startActivityForResult(intent, SELECTED_EXPORT_FILE_ID);
	}

	private void initializeDonatePopup() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.donate_popup,
				(ViewGroup) findViewById(R.id.donate_popup));
		// The final argument makes the popup focusable, so it receives input while shown.
		final PopupWindow popupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
		ImageButton donateButton = (ImageButton) layout.findViewById(R.id.donate_popup_donate_button);
		donateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donations%40developer%2eexample&lc=US&item_name=developer%2eexample&item_number=SMS%20Scheduler&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted"));
				startActivity(browserIntent);
				// The popup closes once the browser intent has been started.
				popupWindow.dismiss();
			}
		});
		Button laterButton = (Button) layout.findViewById(R.id.donate_popup_later_button);
		laterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
		// Stored before the dialog opens so the confirm handler knows which row to delete.
		rowIdToDelete = rowId;
		if (alertDialog == null) {
			createDeleteEntryAlertDialog();
		}
		alertDialog.show();
		return true;
	}

	private void createDeleteEntryAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only the two buttons close the dialog.
		builder.setMessage(R.string.delete_entry_dialog_message).setCancelable(false)
				.setPositiveButton(R.string.delete_entry_dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Stays null until the first long press.
						if (rowIdToDelete != null) {
							try {
								entriesDB.deleteEntry(rowIdToDelete);
							} catch (Exception e) {
								// deletion failures are ignored
							}
							// The list is requeried even when the delete threw.
							requery();
						}
					}
				}).setNegativeButton(R.string.delete_entry_dialog_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alertDialog = builder.create();
	}

	public void requery() {
		// Skipped in info mode, where cursor is null, and once the cursor has been closed.
		if (cursor != null && !cursor.isClosed()) {
			cursor.requery();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled chooser, does nothing.
		switch (requestCode) {
		case SELECTED_EXPORT_FILE_ID:
			if (resultCode == RESULT_OK) {
				exportStoredData(data);
			}
			break;
		case SELECTED_IMPORT_FILE_ID:
			if (resultCode == RESULT_OK) {
				importStoredData(data);
			}
			break;
		default:
			break;
		}
	}

	private void importStoredData(Intent data) {
		@SuppressWarnings("unchecked")
		List<LocalFile> files = (List<LocalFile>) data
				.getSerializableExtra(FileChooserActivity._Results);
		// A null or empty result list is ignored; when several files come back, only the first is
		// used.
		if (files != null && !files.isEmpty()) {
			LocalFile sourceLocalFile = files.get(0);
			File sourceFile = sourceLocalFile.getAbsoluteFile();
			// The importer gets this activity and the shared database, and its run call receives
			// the progress title and message texts.
			DataImporter dataImporter = new DataImporter(this, entriesDB, sourceFile);
			dataImporter.run(getText(R.string.please_wait), getText(R.string.importing));
		}
	}

	private void exportStoredData(Intent data) {
		@SuppressWarnings("unchecked")
		List<LocalFile> files = (List<LocalFile>) data
				.getSerializableExtra(FileChooserActivity._Results);
		if (files != null && !files.isEmpty()) {
			LocalFile exportedLocalFile = files.get(0);
			File exportedFile = exportedLocalFile.getAbsoluteFile();
			// Built the same way as the importer, writing the shared database to the file the user
			// chose.
			DataExporter dataExporter = new DataExporter(this, entriesDB, exportedFile);
			dataExporter.run(getText(R.string.please_wait), getText(R.string.exporting));
		}
	}
}
