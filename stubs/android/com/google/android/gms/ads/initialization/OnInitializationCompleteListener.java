/*
 * Stand-in for Google Mobile Ads' initialisation listener (not served here; ads are not rebuilt).
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus initializationStatus);
}
