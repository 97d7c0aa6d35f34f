package com.obdanor.smsscheduler.history;

import android.app.Activity;
import android.telephony.SmsManager;

import com.obdanor.smsscheduler.EventType;
import com.obdanor.smsscheduler.MessageType;

import java.io.Serializable;

/**
 * This is the class that represents a history entry object.
 */
public class HistoryEntry implements Serializable {

	/**
	 * Entries travel as intent extras between the broadcast receiver and HistoryService, so the
	 * serialized form must stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private final String phoneNumber;

	private final long scheduledTime;

	private long eventTime;

	private int resultCode;

	private String statusMessage;

	private final EventType eventType;

	private final MessageType messageType;

	private final String message;

	public HistoryEntry(final String phoneNumber, final long scheduledTime, final long eventTime,
			final String message, final EventType eventType) {
		super();
		this.phoneNumber = phoneNumber;
		this.scheduledTime = scheduledTime;
		this.eventTime = eventTime;
		this.message = message;
		this.eventType = eventType;
		messageType = MessageType.SMS;
	}

	/**
	 * Updates the entry object with event specific status message and a time.
	 * 
	 * @param smsSendingResultCode
	 *            An integer code describing the result of intention to send SMS
	 *            message.
	 */
	public void update(final int smsSendingResultCode) {
		// resultCode must be set before resolveStatusMessage reads it.
		resultCode = smsSendingResultCode;
		statusMessage = resolveStatusMessage();
		eventTime = updateEventTime();
	}

	private long updateEventTime() {
		// A delivery report takes the time it was received. Other events keep the time given to
		// the constructor.
		if (eventType == EventType.DELIVERED) {
			return System.currentTimeMillis();
		} else {
			return eventTime;
		}
	}

	/**
	 * Translate the numerical result code into something more representative.
	 * 
	 * @return - String representation of the result.
	 */
	private String resolveStatusMessage() {
		String result;

		// DELIVERED always maps to OK_DELIVERED, whatever the code.
		if (eventType == EventType.DELIVERED) {
			result = HistoryStatus.OK_DELIVERED.toString();
		} else {
			switch (resultCode) {
			case Activity.RESULT_OK:
				result = HistoryStatus.OK.toString();
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				result = HistoryStatus.RESULT_ERROR_GENERIC_FAILURE.toString();
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				result = HistoryStatus.RESULT_ERROR_RADIO_OFF.toString();
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				result = HistoryStatus.RESULT_ERROR_NULL_PDU.toString();
				break;
			default:
				// The code follows a colon, so this value is not a plain HistoryStatus name.
				// HistoryActivity matches it by prefix.
				result = HistoryStatus.UNKNOWN.toString() + ":" + resultCode;
				break;
			}
		}

		return result;
	}

	/**
	 * Decides whether the entry should be saved to the database or not.
	 * 
	 * @return true or false
	 */
	public boolean isPersistable() {
		// Entries with no phone number or no message are not stored.
		return phoneNumber != null && message != null;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public long getScheduledTime() {
		return scheduledTime;
	}

	public String getMessage() {
		return message;
	}

	public EventType getEventType() {
		return eventType;
	}

	public long getEventTime() {
		return eventTime;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

}
