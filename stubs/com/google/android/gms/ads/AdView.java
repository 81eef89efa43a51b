/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. The ad service is not
 * rebuilt: no ad is ever filled, and each load reports its failure through its callback on the
 * main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

/** A banner slot. It holds no ad, so it takes no room. */
public class AdView extends ViewGroup {
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        LoadAdError.reportNoFill(error -> {
            if (adListener != null && !destroyed) {
                adListener.onAdFailedToLoad(error);
            }
        });
    }

    public boolean isCollapsible() {
        return false;
    }

    public void destroy() {
        destroyed = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
