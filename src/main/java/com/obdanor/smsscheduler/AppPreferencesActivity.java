/*
 * Loads the preferences screen, then relabels the date-time pattern list so each choice shows the
 * current moment formatted with that pattern, while the value it stores stays the pattern string
 * itself.
 */
package com.obdanor.smsscheduler;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.obdanor.smsscheduler.util.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppPreferencesActivity extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.layout.preferences);
		
		// Setting dynamic content labels to Date Time Pattern preference
		String[] datePatterns = getResources().getStringArray(R.array.datePatternValues);
		Date currentDate = new Date();
		String[] datePatternLabels = new String[datePatterns.length];
		for (int i = 0; i < datePatterns.length; i++) {
			datePatternLabels[i] = new SimpleDateFormat(datePatterns[i]).format(currentDate);
		}
		ListPreference dateTimePatternList = 
			(ListPreference)findPreference(Constants.PREF_DATE_TIME_PATTERN);
		// Labels and values share indexes, so the label at position i is the formatted sample for
		// datePatterns[i].
		dateTimePatternList.setEntries(datePatternLabels);
		dateTimePatternList.setEntryValues(datePatterns);
		
	}

}
