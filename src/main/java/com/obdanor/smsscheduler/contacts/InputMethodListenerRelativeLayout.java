/*
 * Hides or restores the contacts ad as the layout's height changes between measure passes, in
 * portrait only. When the proposed height is smaller than the current one, the ad view is set to
 * GONE. Otherwise a hidden ad is made visible again and a fresh ad request is loaded.
 */
package com.obdanor.smsscheduler.contacts;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.obdanor.smsscheduler.R;

public class InputMethodListenerRelativeLayout extends RelativeLayout {

	public InputMethodListenerRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public InputMethodListenerRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InputMethodListenerRelativeLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // With a current height of 900 and a proposed height of 500, the ad is hidden. A proposed
	    // height of 900 or more shows it again only if it was GONE, so a visible ad is not
	    // reloaded on every measure.
	    int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
	    int actualHeight = getHeight();
	    if (actualHeight > proposedHeight){
	        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	View adView = findViewById(R.id.contacts_ad);
	        	if(adView != null) {
	        		adView.setVisibility(View.GONE);
	        	}
	        }
	    } else {
	        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	AdView adView = (AdView) findViewById(R.id.contacts_ad);
	        	if(adView != null && adView.getVisibility() == View.GONE) {
	        		adView.setVisibility(View.VISIBLE);
	        		adView.loadAd(new AdRequest());
	        	}
	        }
	    }

	    // Runs after the visibility change, so this measure pass already reflects whether the ad
	    // is GONE.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
