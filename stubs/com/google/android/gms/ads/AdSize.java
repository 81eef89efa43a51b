/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. The ad service is not
 * rebuilt: no ad is ever filled, and each load reports its failure through its callback on the
 * main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An anchored banner is the given width and about a seventh of it high, 50 to 90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(50, Math.min(90, width / 7)));
    }
}
