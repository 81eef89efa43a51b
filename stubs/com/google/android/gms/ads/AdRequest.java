/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. The ad service is not
 * rebuilt: no ad is ever filled, and each load reports its failure through its callback on the
 * main thread.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        /** The extras are for a real ad network; none is asked here. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
