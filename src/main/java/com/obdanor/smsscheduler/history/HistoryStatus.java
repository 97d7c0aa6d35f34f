/*
 * Lists the possible outcomes of a message sending attempt, each paired with a string resource id
 * so the outcome can be shown to the user.
 */
package com.obdanor.smsscheduler.history;

import com.obdanor.smsscheduler.R;

public enum HistoryStatus {
    OK(R.string.history_result_ok_sent),
    OK_DELIVERED(R.string.history_result_ok_delivered),
    RESULT_ERROR_GENERIC_FAILURE(R.string.history_result_generic_failure),
    RESULT_ERROR_RADIO_OFF(R.string.history_result_radio_off),
    RESULT_ERROR_NULL_PDU(R.string.history_result_null_pdu),
    UNKNOWN(R.string.history_result_unknown);

    /**
     * Android string resource id, returned as is by getLabel for the caller to resolve.
     */
    private int label;

    HistoryStatus(int label) {
        this.label = label;
    }

    public int getLabel() {
        return label;
    }
}
