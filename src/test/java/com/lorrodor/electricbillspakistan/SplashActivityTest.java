/*
 * Starts SplashActivity as the launcher does and checks its consent and ad gate in front of
 * MainActivity. Without extra shadows the ad fails and Continue shows. Two tests swap in
 * TestConsent and FilledInterstitialAd to set the consent answers and count interstitial loads.
 * Those shadows keep their settings in static fields, so each of these tests sets all of them
 * before building the activity, and idle() on the main looper delivers the posted consent answers.
 */
package com.lorrodor.electricbillspakistan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as a user does: its launcher, then Continue to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherShowsContinueWhenTheAdFailsAndContinueOpensTheMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // The package's launch intent must resolve to SplashActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        View continueButton = splash.findViewById(R.id.continueButton);
        // Idling delivers the failed ad load, after which Continue shows and the progress bar is
        // gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());

        // Continue finishes the splash and starts MainActivity. That same intent then builds
        // MainActivity, which must load the start page without logging an onCreate error.
        continueButton.performClick();
        assertTrue(splash.isFinishing());
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals("file:///android_asset/index.html",
                shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .noneMatch(log -> log.msg.startsWith("Error in onCreate")));
    }

    @Test
    public void consentGivenAtAnEarlierStartIsKept() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Context context = RuntimeEnvironment.getApplication();
        // After a first start, ads may be requested.
        assertTrue(UserMessagingPlatform.getConsentInformation(context).canRequestAds());

        // A second splash that is only created and never idled still reads the consent kept from
        // the first.
        Robolectric.buildActivity(SplashActivity.class).create();
        assertTrue(UserMessagingPlatform.getConsentInformation(context).canRequestAds());
    }

    @Test
    @Config(shadows = {TestConsent.class, FilledInterstitialAd.class})
    public void consentUpdateFailureShowsContinueAndRequestsNoAd() {
        // Consent is refused now and the update fails, so the splash must show Continue and never
        // load an interstitial.
        TestConsent.canRequestAds = false;
        TestConsent.afterUpdate = null;
        FilledInterstitialAd.loads = 0;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.continueButton).getVisibility());
        assertEquals(0, FilledInterstitialAd.loads);
    }

    @Test
    @Config(shadows = {TestConsent.class, FilledInterstitialAd.class})
    public void consentRefusedAfterTheAdLoadedStillShowsContinue() {
        // Ads are allowed at start, so one interstitial loads; the update then turns consent off,
        // and Continue must still show.
        TestConsent.canRequestAds = true;
        TestConsent.afterUpdate = false;
        FilledInterstitialAd.loads = 0;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, FilledInterstitialAd.loads);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.continueButton).getVisibility());
    }

    /** Consent as a test sets it: allowed now, and after an update that fails when afterUpdate is null. */
    @Implements(UserMessagingPlatform.class)
    public static class TestConsent {
        /**
         * Returned by canRequestAds(); a successful update replaces it with afterUpdate.
         */
        static boolean canRequestAds;
        /**
         * null makes the update fail with an "offline" error; true or false becomes the consent
         * after a successful update.
         */
        static Boolean afterUpdate;

        @Implementation
        protected static ConsentInformation getConsentInformation(Context context) {
            // A new object on each call, but every one reads the same static fields, so separate
            // calls from the activity agree.
            return new ConsentInformation() {
                @Override
                public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                        OnConsentInfoUpdateSuccessListener onSuccess,
                        OnConsentInfoUpdateFailureListener onFailure) {
                    // Posting to the main looper makes the answer arrive after
                    // requestConsentInfoUpdate returns, as an asynchronous update would; the
                    // test's idle() delivers it.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (afterUpdate == null) {
                            onFailure.onConsentInfoUpdateFailure(new FormError(2, "offline"));
                        } else {
                            canRequestAds = afterUpdate;
                            onSuccess.onConsentInfoUpdateSuccess();
                        }
                    });
                }

                @Override
                public boolean canRequestAds() {
                    return canRequestAds;
                }
            };
        }
    }

    /** Every interstitial request is counted and filled. */
    @Implements(InterstitialAd.class)
    public static class FilledInterstitialAd {
        static int loads;

        /**
         * Counts the request and fills it at once, on the caller's thread, with an ad whose
         * callback setter and show do nothing, so no full-screen content appears.
         */
        @Implementation
        protected static void load(Context context, String adUnitId, AdRequest adRequest,
                                   InterstitialAdLoadCallback callback) {
            loads++;
            callback.onAdLoaded(new InterstitialAd() {
                @Override
                public void setFullScreenContentCallback(FullScreenContentCallback contentCallback) {
                }

                @Override
                public void show(Activity activity) {
                }
            });
        }
    }
}
