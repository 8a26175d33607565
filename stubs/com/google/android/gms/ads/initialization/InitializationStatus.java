/*
 * Plain stand-in for the mobile-ads SDK, which is not rebuilt here: it loads and shows no ad.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
