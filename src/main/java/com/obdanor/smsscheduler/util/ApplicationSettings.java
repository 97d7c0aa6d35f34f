/*
 * Wraps a Context and reads the user's date-time pattern from the default shared preferences,
 * turning it into a formatter.
 */
package com.obdanor.smsscheduler.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ApplicationSettings {  
    
    private final Context context;
    


    public ApplicationSettings(final Context context) {
        this.context = context;
    }
    
    /**
     * Reads the preference again on every call, so a changed pattern takes effect at once; an
     * invalid stored pattern makes SimpleDateFormat throw IllegalArgumentException.
     */
    public DateFormat getDateFormat() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String pattern = preferences.getString(Constants.PREF_DATE_TIME_PATTERN, Constants.PREF_DATE_TIME_PATTERN_DEFAULT);
        return new SimpleDateFormat(pattern);
    }
    
}
