/*
 * Kinds of message, each paired with the string resource that labels it.
 */
package com.obdanor.smsscheduler;

public enum MessageType {
	
	SMS(R.string.message_type_sms),
	MMS(R.string.message_type_mms),
	EMAIL(R.string.message_type_email);
	
	private int label;
	
	MessageType(int label) {
		this.label = label;
	}
	
	public int getLabel() {
		return label;
	}

}
