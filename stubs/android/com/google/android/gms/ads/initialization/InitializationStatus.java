/*
 * Stand-in for Google Mobile Ads' initialisation status (not served here; ads are not rebuilt).
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
