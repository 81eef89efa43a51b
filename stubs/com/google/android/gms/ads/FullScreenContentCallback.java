/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. The ad service is not
 * rebuilt: no ad is ever filled, and each load reports its failure through its callback on the
 * main thread.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
