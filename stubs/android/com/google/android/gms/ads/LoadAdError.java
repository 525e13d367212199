/*
 * Stand-in for Google Mobile Ads' load error (not served here; ads are not rebuilt).
 */
package com.google.android.gms.ads;

public class LoadAdError {
}
