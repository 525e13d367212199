/*
 * Stand-in for Google's User Messaging Platform error (not served here and not rebuilt). The
 * stand-in never fails, so no instance is ever made; the app only reads these two members.
 */
package com.google.android.ump;

public class FormError {
	public int getErrorCode() {
		return 0;
	}

	public String getMessage() {
		return "";
	}
}
