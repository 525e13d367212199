/*
 * Stand-in for Google's User Messaging Platform (consent; not served here and not rebuilt): no
 * network and no form, consent is never required.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
	public static ConsentInformation getConsentInformation(Context context) {
		return new ConsentInformation();
	}

	/**
	 * No form is ever required: the listener hears at once that it was dismissed, with no error.
	 */
	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		listener.onConsentFormDismissed(null);
	}
}
