// Stand-in for the ad SDK's AdRequest: the ad service is not rebuilt here. It carries nothing.
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}
