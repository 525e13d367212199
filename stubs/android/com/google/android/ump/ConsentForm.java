/*
 * Stand-in for Google's User Messaging Platform consent form (not served here and not rebuilt).
 */
package com.google.android.ump;

public class ConsentForm {
	public interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError formError);
	}
}
