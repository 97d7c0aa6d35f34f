// Stand-in for the ad SDK's AdView: the ad service is not rebuilt here. A plain, empty view that
// layouts can hold and that counts the ads asked of it.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private int loadedAds;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
		loadedAds++;
	}

	public int getLoadedAds() {
		return loadedAds;
	}
}
