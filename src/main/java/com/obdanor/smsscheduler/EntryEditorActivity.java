/*
 * Edits one scheduled message: the SELECTED_ENTRY_ID extra picks edit mode, which loads the stored
 * entry and enables Remove, or new-entry mode when it is -1. On Accept it reads phones, date and
 * time, interval and text, strips display names from the phones, works out the next occurrence and
 * inserts or updates the row through EntriesDB, then calls RecalculationService.scheduleAlarm. The
 * phone field shows items like "Office" 123 joined by ", ", and saving reduces them back to bare
 * numbers joined by ",". The result code reports to the caller whether anything was stored or
 * removed.
 */
package com.obdanor.smsscheduler;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obdanor.smsscheduler.contacts.ContactAccessor;
import com.obdanor.smsscheduler.contacts.TabbedContactsChooserActivity;
import com.obdanor.smsscheduler.help.EntryEditorHelpActivity;
import com.obdanor.smsscheduler.persistence.EntriesDB;
import com.obdanor.smsscheduler.start.StartActivity;
import com.obdanor.smsscheduler.util.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntryEditorActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener {
	
	/**
	 * Request code for the contacts chooser; onActivityResult only acts on this value.
	 */
	private final static int PICK_PHONE = 1;
	
	private final ContactAccessor contactAccessor = ContactAccessor.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry_editor);
		
		populateIntervalSpinner();
		
		// -1 means a new entry; remove, save and next-occurrence code each read this extra again
		// instead of keeping a field.
		long selectedEntryId = getIntent().getLongExtra(StartActivity.SELECTED_ENTRY_ID, -1);
		if (selectedEntryId != -1) {
			initializeWhenInEditMode(selectedEntryId);
		} else {
			//disable the remove button
			((Button)findViewById(R.id.buttonEntryRemove)).setEnabled(false);
		}
		
		//setting listeners
		Button pickNumberButton = (Button)findViewById(R.id.pickNumberButton);
		pickNumberButton.setOnClickListener(this);
		
		Button acceptButton = (Button)findViewById(R.id.buttonEntryAccept);
		acceptButton.setOnClickListener(this);
			
		//setting multi-line editedPhoneNumber
		((EditText)findViewById(R.id.editedPhoneNumber)).setSingleLine(false);
		
		((EditText)findViewById(R.id.message)).setOnFocusChangeListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.entry_editor_activity_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.entry_editor_help:
				startActivity(new Intent(this, EntryEditorHelpActivity.class));
				break;
		}
		
		return false;
	}
	
	/**
	 * Reads the row by column index: 0 phones, 1 scheduled millis, 2 interval name, 3 message. It
	 * expects the entry to exist. RESULT_OK is set in finally, so the caller gets OK even if the
	 * user then backs out.
	 */
	private void initializeWhenInEditMode(long selectedEntryId) {
		
		Button acceptButton = (Button)findViewById(R.id.buttonEntryAccept);
		acceptButton.setText(R.string.accept);
		
		Button removeButton = (Button)findViewById(R.id.buttonEntryRemove);
		removeButton.setOnClickListener(this);
		
		EntriesDB entriesDB = new EntriesDB(this);
		try {
			Cursor cursor = entriesDB.findEntryWithId(selectedEntryId);
			cursor.moveToFirst();
			
			((EditText)findViewById(R.id.editedPhoneNumber))
				.setText(resolvePhonesDisplayNames(cursor.getString(0)));
			convertLongToDateTime(cursor.getLong(1), 
					(DatePicker)findViewById(R.id.date),
					(TimePicker)findViewById(R.id.time));
			((Spinner)findViewById(R.id.interval))
				.setSelection(Interval.findIntervalPositionInArray(Interval.valueOf(cursor.getString(2))));
			((EditText)findViewById(R.id.message)).setText(cursor.getString(3));
			
			cursor.close();
			
			updateMessageNumberText();
			
		} finally {
			if (entriesDB != null) 
				entriesDB.close(); 
		
			setResult(RESULT_OK);
		}
	}
	
	/**
	 * Labels are built in Interval.array order, so spinner position i maps back to
	 * Interval.array[i] when saving.
	 */
	private void populateIntervalSpinner() {
		
		String[] labels = new String[Interval.array.length];
		for (int i = 0; i < Interval.array.length; i++) {
			labels[i] = this.getApplicationContext().getResources().getString(Interval.array[i].getLabel());
		}
		
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item, labels);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		Spinner intervalSpinner = (Spinner)findViewById(R.id.interval);
		intervalSpinner.setAdapter(adapter);		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pickNumberButton:
				handlePickNumberButton();
				break;
			case R.id.buttonEntryAccept:
				handleEntryAcceptButton();
				break;
			case R.id.buttonEntryRemove:
				handleEntryRemoveButton();
				break;
		}		
	}

	/**
	 * Deletes only in edit mode; in new-entry mode it just closes, leaving the result code
	 * untouched.
	 */
	private void handleEntryRemoveButton() {
		long selectedEntryId = getIntent().getLongExtra(StartActivity.SELECTED_ENTRY_ID, -1);
		if (selectedEntryId != -1) {
			
			EntriesDB entriesDB = new EntriesDB(this);
			try {
				entriesDB.deleteEntry(selectedEntryId);
			} finally {
				if (entriesDB != null) 
					entriesDB.close();
			
				setResult(RESULT_OK);
			}
		}
		
		finish();		
	}

	/**
	 * An empty phone list or empty message stores nothing and returns RESULT_CANCELED; the
	 * activity closes either way.
	 */
	private void handleEntryAcceptButton() {
		String phoneNumber = ((EditText)findViewById(R.id.editedPhoneNumber)).getText().toString();
		phoneNumber = removeAllUnnecessarySignsFromPhonesString(phoneNumber);
		long datetime = convertDateTimeToLong(
				(DatePicker)findViewById(R.id.date),
				(TimePicker)findViewById(R.id.time));
		Interval interval = Interval.array[((Spinner)findViewById(R.id.interval)).getSelectedItemPosition()];
		String message = ((EditText)findViewById(R.id.message)).getText().toString();
		// Worked out before validation, so in edit mode the database is read even when the input
		// is rejected afterwards.
		long nextOccurance = calculateNextOccurance(datetime, interval);
		
		if (phoneNumber != null && !phoneNumber.equals("") && 
				datetime != -1 && interval != null && 
				message != null && !message.equals("")) {
				persistEntry(phoneNumber, datetime, interval, message, nextOccurance);
		} else {
			setResult(RESULT_CANCELED);
		}
		
		finish();		
	}

	/**
	 * ID -1 inserts a new row, any other ID updates that row; the interval is stored by its enum
	 * name.
	 */
	private void persistEntry(String phoneNumber, long datetime, 
							  Interval interval, String message, long nextOccurance) {
		EntriesDB entriesDB = new EntriesDB(this);
		try {
			long selectedEntryId = getIntent().getLongExtra(StartActivity.SELECTED_ENTRY_ID, -1);
			
			if (selectedEntryId == -1)
				entriesDB.addEntry(phoneNumber, datetime, interval.toString(), message, nextOccurance);
			else
				entriesDB.updateEntry(selectedEntryId, phoneNumber, datetime, 
								 interval.toString(), message, nextOccurance);
			
		} finally {
			if (entriesDB != null) 
				entriesDB.close(); 
		
			setResult(RESULT_OK);
			// Placed in finally, so the alarm is rescheduled after every save attempt, once the
			// database is closed.
			RecalculationService.scheduleAlarm(getApplicationContext());
		}
	}

	private void handlePickNumberButton() {
		startActivityForResult(new Intent(getApplicationContext(), 
				TabbedContactsChooserActivity.class), PICK_PHONE);		
	}
	
	/**
	 * A new entry is pushed forward from the chosen time by Interval.recalculate; an edited one
	 * may keep its stored value.
	 */
	private long calculateNextOccurance(long datetime, Interval interval) {
		long selectedEntryId = getIntent().getLongExtra(StartActivity.SELECTED_ENTRY_ID, -1);
		
		long result;
		
		if (selectedEntryId != -1) {
			result = calculateNextOccuranceForEditedEntry(datetime, interval, selectedEntryId);
		} else {
			result = interval.recalculate(datetime);
		}
		
		return result;
	}
		
	/**
	 * When neither the date-time nor the interval changed, the stored next occurrence (column 4)
	 * is kept, so editing only phones or text leaves the series where it was; otherwise it is
	 * recomputed. It returns -1 if no row is found.
	 */
	private long calculateNextOccuranceForEditedEntry(long datetime, Interval interval, long selectedEntryId) {
		long result = -1;
		
		EntriesDB entriesDB = new EntriesDB(this);
		try {		
			Cursor cursor = entriesDB.findEntryWithId(selectedEntryId);	
			
			if (cursor.moveToFirst()) {
				long previousDatetime = cursor.getLong(1);
				Interval previousInterval = Interval.valueOf(cursor.getString(2));
				
				if (previousDatetime != datetime || !interval.equals(previousInterval)) {
					result = interval.recalculate(datetime);
				} else {
					result = cursor.getLong(4);
				}
			}
			
			cursor.close();
			
			
		} finally {
			if (entriesDB != null) 
				entriesDB.close();
		}
		return result;
		
	}
	
	/**
	 * Calendar starts at the current time, so seconds and milliseconds are cleared; without that,
	 * the value would never equal the stored one in calculateNextOccuranceForEditedEntry.
	 */
	private long convertDateTimeToLong(DatePicker datePicker, TimePicker timePicker) {
		Calendar date = Calendar.getInstance();
		date.set(Calendar.YEAR, datePicker.getYear());
		// DatePicker months and Calendar.MONTH are both 0-based, so January passes through as 0
		// unchanged.
		date.set(Calendar.MONTH, datePicker.getMonth());
		date.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		
		date.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		date.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		
		return date.getTimeInMillis();	
		
	}
	
	/**
	 * Inverse of convertDateTimeToLong using the default time zone; seconds are dropped since the
	 * pickers show only minutes.
	 */
	private void convertLongToDateTime(long dateInMilis, DatePicker datePicker, TimePicker timePicker) {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(dateInMilis);
		
		datePicker.updateDate(date.get(Calendar.YEAR), 
						  	  date.get(Calendar.MONTH), 
							  date.get(Calendar.DAY_OF_MONTH));
		
		timePicker.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(date.get(Calendar.MINUTE));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case PICK_PHONE :
				if (resultCode == Activity.RESULT_OK) {
					// The chooser's result is treated as a comma-separated phone list, and each
					// item gets its contact name added.
					String phonesString = resolvePhonesDisplayNames(data.getStringExtra(Constants.CONTACTS_CHOOSER_ACTIVITY_RESULT));
					((EditText)findViewById(R.id.editedPhoneNumber)).setText(phonesString);
				}
				break;
		}		
	}
	
	/**
	 * Example: "123,456" where 123 belongs to a contact named Office gives "Office" 123, 456 with
	 * the name in quotes. A name is left out when the lookup returns null or just repeats the
	 * number.
	 */
	private String resolvePhonesDisplayNames(String phones) {
		String[] phonesArray = phones.split(",");
		StringBuilder result = new StringBuilder();
		
		for (String phone : phonesArray) {
			phone = phone.trim();
			
			if (result.length() > 0)
				result.append(", ");

			String displayName = contactAccessor.getUserForPhoneNumber(getContentResolver(), phone);
			if (displayName != null && !phone.equals(displayName))
				result.append("\"" + displayName + "\" ");
			
			result.append(phone);
		}
		
		return result.toString();
	}
	
	/**
	 * Reverses resolvePhonesDisplayNames: "Office" 123, 456 (name in quotes) becomes "123,456".
	 */
	private String removeAllUnnecessarySignsFromPhonesString(String phones) {
		StringBuilder result = new StringBuilder();
		// Only commas outside quotes separate items, so a display name may hold a comma.
		String[] phonesArray = phones.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		// Greedy .+ spans from the first to the last quote in an item, so a name that itself holds
		// quotes is removed whole.
		Pattern everythingInsideQuotationMarks = Pattern.compile("\".+\"");
		
		for(String phone : phonesArray) {
			if (result.length() > 0)
				result.append(",");
			
			// In case there's a display name assigned to it. 
			Matcher phoneMatcher = everythingInsideQuotationMarks.matcher(phone);
			if (phoneMatcher.find())
				phone = phoneMatcher.replaceAll("");
			
			phone = phone.trim();
			result.append(phone);
		}
		
		return result.toString();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
			case (R.id.message) :
				if (!hasFocus)
					updateMessageNumberText();
				break;
		}
	}
	
	/**
	 * Shows how many SMS parts SmsManager would split the text into, so a text needing two parts
	 * shows a count of 2.
	 */
	private void updateMessageNumberText() {
		String message = ((EditText)findViewById(R.id.message)).getText().toString();
		
		SmsManager sms = SmsManager.getDefault();
		ArrayList<String> parts = sms.divideMessage(message);
		
		String messageNumberText = this.getText(R.string.message_number).toString();
		// Only the resource text before its first colon is kept, and the live count replaces
		// whatever followed; with no colon, the whole text is kept.
		messageNumberText = messageNumberText.split(":")[0] + ": " + parts.size();
		
		((TextView)findViewById(R.id.message_number)).setText(messageNumberText);
	}
}
