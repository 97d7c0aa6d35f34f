/*
 * Fills the list rows of scheduled messages from a cursor built by EntriesDB.findAllEntries.
 * SimpleCursorAdapter calls setViewValue for each bound column, and the column index selects the
 * conversion. Index 1 becomes contact names, index 2 an interval label and index 3 a readable
 * next-send date or a placeholder. The column positions therefore have to match that query's
 * projection order.
 */
package com.obdanor.smsscheduler.start;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obdanor.smsscheduler.Interval;
import com.obdanor.smsscheduler.R;
import com.obdanor.smsscheduler.contacts.ContactAccessor;
import com.obdanor.smsscheduler.persistence.EntriesDB;
import com.obdanor.smsscheduler.util.ApplicationSettings;

import java.util.Date;

public class EntriesViewBinder implements SimpleCursorAdapter.ViewBinder {
	private final Context context;
    private final ContactAccessor contactAccessor = ContactAccessor.getInstance();
    
    public EntriesViewBinder(Context context) {
        this.context = context;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    	// Column 0 (_id) matches no case, but true is still returned, so the adapter never binds a
    	// column itself.
    	switch(columnIndex) {
    	case 1:
    		convertPhoneToContactName(view, cursor, columnIndex);
    		break;
    	case 2:
    		convertIntervalToLabel(view, cursor, columnIndex);
    		break;
    	case 3:
    		convertNextOccuranceToLabel(view, cursor, columnIndex);
    		break;
    	}
		return true;
    }

	/**
	 * Turn timestamp into readable date or note that 
	 * it has never been sent for one-time messages
	 * or wasn't recalculated.
	 */
	private void convertNextOccuranceToLabel(View view, Cursor cursor, int columnIndex) {
		long nextOccurance = cursor.getLong(columnIndex);
		Date nextOccuranceDate = new Date(nextOccurance);
		Date currentDate = new Date();
		// Only a time strictly in the future is shown as a date, using the app's configured date
		// format.
		if(currentDate.compareTo(nextOccuranceDate) < 0) {
			ApplicationSettings applicationSettings = new ApplicationSettings(context);
			((TextView) view).setText(applicationSettings.getDateFormat().format(nextOccuranceDate));
		} else {
	    	// Looks the interval up by name, so the cursor must include the interval column;
	    	// Interval.valueOf throws for a name that is not a constant.
	    	String intervalName = cursor.getString(cursor.getColumnIndex(EntriesDB.LMT_INTERVAL));
			Interval interval = Interval.valueOf(intervalName);
			// A past time on a repeating entry means it has not been moved forward yet, while a
			// one-time entry has nothing further to show.
			if(interval != Interval.NEVER) {
				((TextView) view).setText(R.string.not_yet_recalculated);
			} else {
				((TextView) view).setText(R.string.empty_date);
			}
		}
	}

	private void convertIntervalToLabel(View view, Cursor cursor, int columnIndex) {
		String intervalName = cursor.getString(columnIndex);
		Interval interval = Interval.valueOf(intervalName);
		((TextView) view).setText(interval.getLabel());
	}

	private void convertPhoneToContactName(View view, Cursor cursor, int columnIndex) {
		String phoneNumber = cursor.getString(columnIndex);
		StringBuilder stringBuilder = new StringBuilder();
		// The number column may hold a comma-separated list; for example "111, 222" gives two
		// trimmed lookups joined as "name1, name2".
		String[] phones = phoneNumber.split(",");
		for(String phoneNr: phones){
			if(stringBuilder.length() > 0){
				stringBuilder.append(", ");
			}

			stringBuilder.append(contactAccessor.getUserForPhoneNumber(
					context.getContentResolver(), phoneNr.trim()));
		}
		((TextView) view).setText(stringBuilder.toString());
	}
}
