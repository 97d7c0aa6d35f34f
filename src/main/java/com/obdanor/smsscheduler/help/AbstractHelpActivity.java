package com.obdanor.smsscheduler.help;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A screen that shows one help text, scrollable. Subclasses call setText before super.onCreate.
 */
public abstract class AbstractHelpActivity extends Activity {

	private int text;

	protected void setText(int text) {
		this.text = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		textView.setText(text);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		setContentView(scrollView);
	}
}
