/*
 * Shows a splash screen that gathers ad consent through the User Messaging Platform, tries to load
 * an interstitial ad, and then leads to MainActivity. onCreate starts the consent request and a
 * 10-second fallback timer. Once consent allows ads, initializeMobileAdsSdk initializes the ads
 * SDK and loads the interstitial. Every consent outcome reveals the continue button, which shows
 * the ad if one is loaded and otherwise opens MainActivity directly. Dismissing the ad also opens
 * MainActivity.
 */
package com.lorrodor.electricbillspakistan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends AppCompatActivity {

    /**
     * Stays null until a load succeeds, and is set back to null if showing fails, so the button
     * click falls through to MainActivity.
     */
    private InterstitialAd mInterstitialAd;
    private ProgressBar progressBar;
    private Button continueButton;
    /**
     * Both the consent callback and the immediate check in loadConsentForm can call
     * initializeMobileAdsSdk, so this flag keeps SDK setup and the ad load to a single run.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    private ConsentInformation consentInformation;

    /**
     * Set only on a successful load; the 10-second timer reads it to decide whether to reveal the
     * button.
     */
    private boolean adLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The interstitial loads only once consent allows ads to be requested.
        loadConsentForm();

        // Set fullscreen mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        progressBar = findViewById(R.id.progressBar);
        continueButton = findViewById(R.id.continueButton);
        continueButton.setVisibility(View.GONE); // Hide initially

        // Timer to show continue button if the ad has not loaded yet
        new Handler().postDelayed(() -> {
            // After 10 seconds without a loaded ad, the button appears so the user is not left on
            // the splash screen.
            if (!adLoaded) {
                showContinueButton();
            }
        }, 10000); // 10000 milliseconds = 10 seconds

        // Button click listener
        continueButton.setOnClickListener(v -> {
            if (mInterstitialAd != null) {
                // Showing the ad does not navigate by itself; MainActivity starts from
                // onAdDismissedFullScreenContent.
                mInterstitialAd.show(SplashActivity.this);
            } else {
                startMainActivity();
            }
        });
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // The load is asynchronous, and the result arrives in exactly one of the two callbacks
        // below.
        InterstitialAd.load(
                this,
                "ca-app-pub-0000000000000000/0000000000",
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        adLoaded = true;
                        // The content callbacks are attached as soon as the ad exists, so a
                        // dismissal always leads on to MainActivity.
                        setupAdCallbacks();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // mInterstitialAd stays null, so a click goes straight to MainActivity.
                        showContinueButton(); // Show button if ad fails to load
                    }
                }
        );
    }

    private void setupAdCallbacks() {
        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    continueButton.setVisibility(View.GONE); // Hide button when ad is dismissed
                    progressBar.setVisibility(View.VISIBLE); // Show progress bar again
                    startMainActivity(); // Navigate to MainActivity
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // Let the next click go straight to MainActivity
                    mInterstitialAd = null;
                    showContinueButton();
                }
            });
        }
    }

    private void showContinueButton() {
        // Reached from the timer, from load or show failure, and from every consent outcome. It
        // only sets visibility, so repeated calls are harmless.
        progressBar.setVisibility(View.GONE); // Hide progress bar
        continueButton.setVisibility(View.VISIBLE); // Show continue button
    }

    private void startMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing Back in MainActivity does
        // not return here.
        finish();
    }

    private void loadConsentForm() {
        // Forces EEA geography for the listed test device so the consent form appears during
        // testing; other devices are unaffected.
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(this)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .addTestDeviceHashedId("3B0E92764CCC2214AA5EEB3CC176A8AB")
                .build();

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setConsentDebugSettings(debugSettings)
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        consentInformation.requestConsentInfoUpdate(
                this, params, () -> {
                    // Runs after the consent status update succeeds. The form is shown only when
                    // the platform says it is required.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this, loadAndShowError -> {
                                if (loadAndShowError != null) {
                                    Log.w(
                                            "ContentValues",
                                            String.format(
                                                    "%s: %s",
                                                    loadAndShowError.getErrorCode(),
                                                    loadAndShowError.getMessage()));
                                    showContinueButton();
                                } else if (consentInformation.canRequestAds()) {
                                    initializeMobileAdsSdk();
                                    showContinueButton();
                                } else {
                                    Log.w("ContentValues", "Cannot request ads due to lack of consent.");
                                    showContinueButton();
                                }
                            });
                },
                formError -> {
                    Log.w(
                            "ContentValues",
                            String.format(
                                    "%s: %s",
                                    formError.getErrorCode(),
                                    formError.getMessage()));
                    showContinueButton();
                });

        // canRequestAds reflects consent stored from an earlier session, so returning users start
        // ad loading without waiting for the update above.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the old value and sets true in one step, so only the first caller
        // continues.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        // The background thread immediately posts back to the UI thread, so initialize itself runs
        // on the main thread.
        new Thread(() ->
                runOnUiThread(() ->
                        MobileAds.initialize(SplashActivity.this, initializationStatus -> {}))).start();
        // The ad load starts right after initialization is posted and does not wait for its
        // completion callback.
        loadInterstitialAd();
    }
}
