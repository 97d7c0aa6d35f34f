/*
 * Kinds of SMS status events, each tied to a string resource for its label.
 */
package com.obdanor.smsscheduler;

public enum EventType {
	
	SENT(R.string.event_type_sent),
	DELIVERED(R.string.event_type_delivered);
	
	private int label;
	
	EventType(int label) {
		this.label = label;
	}
	
	public int getLabel() {
		return label;
	}
	
}
