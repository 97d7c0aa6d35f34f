/*
 * Holds shared string constants: preference keys with a default date-time pattern, JSON field
 * names, and intent strings built from this class's package name.
 */
package com.obdanor.smsscheduler.util;

public class Constants {
      
    public static final String PREF_DATE_TIME_PATTERN = "PREF_DATE_TIME_PATTERN";        
    /**
     * Gives a two-digit month, day and year, then hours on a 12-hour clock, minutes and an AM/PM
     * marker.
     */
    public static final String PREF_DATE_TIME_PATTERN_DEFAULT = "MM/dd/yy hh:mm a";        
    public static final String PREF_MESSAGE_SENT_NOTIFICATIONS = "PREF_MESSAGE_SENT_NOTIFICATIONS";
    public static final String PREF_MESSAGE_DELIVERED_NOTIFICATIONS = "PREF_MESSAGE_DELIVERED_NOTIFICATIONS";
    public static final String PREF_ADD_TO_CONVERSATION_THREAD = "PREF_ADD_TO_CONVERSATION_THREAD";
    
    public static final String JSON_ENTRIES_FIELD_NAME = "entries";
    public static final String JSON_DATABASE_VERSION_FIELD_NAME = "dbVersion";
    /**
     * Prefixed with this class's package, giving
     * com.obdanor.smsscheduler.util.CONTACTS_CHOOSER_ACTIVITY_RESULT.
     */
    public static final String CONTACTS_CHOOSER_ACTIVITY_RESULT = Constants.class.getPackage().getName() + ".CONTACTS_CHOOSER_ACTIVITY_RESULT";
    /**
     * Built when the class loads, the same way as the result key above, so moving this class to
     * another package changes the action string.
     */
    public static final String RECALCULATION_COMPLETED_INTENT_ACTION = Constants.class.getPackage().getName() + ".RECALCULATION_COMPLETED_INTENT_ACTION";        
    
}
