/*
 * Stand-in for Google Mobile Ads' listener (not served here; ads are not rebuilt).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(LoadAdError loadAdError) {
	}

	public void onAdLoaded() {
	}
}
