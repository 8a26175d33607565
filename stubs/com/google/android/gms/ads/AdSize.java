/*
 * Plain stand-in for the mobile-ads SDK, which is not rebuilt here: it loads and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
