/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. The ad service is not
 * rebuilt: no ad is ever filled, and each load reports its failure through its callback on the
 * main thread.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }

    /** Runs the failure callback of a load on the main thread, as every load here ends. */
    public static void reportNoFill(Consumer<LoadAdError> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.accept(new LoadAdError("No fill.")));
    }
}
