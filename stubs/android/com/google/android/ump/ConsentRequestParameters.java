/*
 * Stand-in for Google's User Messaging Platform request parameters (not served here and not
 * rebuilt).
 */
package com.google.android.ump;

public class ConsentRequestParameters {
	public static class Builder {
		public ConsentRequestParameters build() {
			return new ConsentRequestParameters();
		}
	}
}
