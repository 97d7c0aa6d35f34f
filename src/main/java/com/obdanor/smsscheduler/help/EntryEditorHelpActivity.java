package com.obdanor.smsscheduler.help;

import android.os.Bundle;

import com.obdanor.smsscheduler.R;

/**
 * The help activity for the entry editor screen.
 */
public class EntryEditorHelpActivity extends AbstractHelpActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The help text is set before super.onCreate runs. Keep that order.
		setText(R.string.entry_editor_help_text);
		super.onCreate(savedInstanceState);
	}

}
