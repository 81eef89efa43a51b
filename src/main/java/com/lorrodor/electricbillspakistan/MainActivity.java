package com.lorrodor.electricbillspakistan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds the views, ad objects and handlers shared by the WebView callbacks and the JavaScript
 * bridge; the bridge and the server check switch to the UI thread before they touch views.
 */
public class MainActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private FrameLayout loadingOverlay;
    private Button btnDownloadPdf;
    private Button shareButton;
    private LinearLayout adContainer;
    /**
     * Set back to zero whenever a page starts loading and when a bill is found.
     */
    private int billTextCheckAttempts = 0;
    private static final int MAX_CHECK_ATTEMPTS = 75;
    private AdView adView;
    /**
     * Request code for the storage permission request, compared in onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_CODE = 100;
    private AlertDialog dialog;
    /**
     * Request code handed to the update flow so onActivityResult can recognise that flow's result.
     */
    private static final int REQUEST_UPDATE = 100;
    private AppUpdateManager appUpdateManager;
    /**
     * Set just before webView.goBack() so that the next onPageFinished skips the auto-fill and
     * auto-search script; onPageFinished clears it again at its end.
     */
    private boolean isBackButtonPressed = false;
    private BillTextInterface billTextInterface;
    private LinearLayout Collapsible_container;
    /**
     * Non-null only between a successful load and the moment the ad is shown, or until a reload
     * fails.
     */
    private InterstitialAd mInterstitialAd;
    private static final String TAG = "CollapsibleBannerAd";
    private AdView CollapsibleAdView;
    /**
     * Created while the activity is constructed on the UI thread, so its posted steps run there.
     * startProgressAnimation clears its queue before each animation, and the success and
     * final-failure paths clear it as well.
     */
    private Handler progressHandler = new Handler();
    /**
     * Number of steps taken inside the current half of the bar, from 0 up to 50.
     */
    private int currentProgress = 0;
    private TextView progressText;
    private TextView progressPercentage;
    private Handler handler;
    /**
     * Row in the company grid derived from the URL index; for example URL index 5 gives 5 / 2 = 2.
     */
    private int currentCompanyIndex = 0;
    /**
     * Bound to the UI thread for the same reason as progressHandler; it only carries
     * serverCheckRunnable.
     */
    private final Handler serverCheckHandler = new Handler();
    private TextView serverStatusView;
    /**
     * Each run starts one background check and schedules the next run a minute later. onResume
     * starts this chain and onPause removes the pending run, so polling happens only while the
     * activity is resumed.
     */
    private final Runnable serverCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkServerAvailability();
            // Re-check the server every minute
            serverCheckHandler.postDelayed(this, 60000L);
        }
    };

    /**
     * One try block wraps every step, so an exception in any setup call skips all the calls after
     * it; for example, a failure in setupCompanyGrid means no ads, listeners, topic subscription
     * or update check. The error is logged and a toast is shown.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            // Initialize views
            webView = findViewById(R.id.webView);
            progressBar = findViewById(R.id.progressBar);
            loadingOverlay = findViewById(R.id.loadingOverlay);
            btnDownloadPdf = findViewById(R.id.btnDownloadPdf);
            shareButton = findViewById(R.id.shareButton);
            adContainer = findViewById(R.id.adContainer);
            Collapsible_container = findViewById(R.id.Collapsible_container);
            progressText = findViewById(R.id.progressText);
            progressPercentage = findViewById(R.id.progressPercentage);
            // The grid has to be found here, before setupCompanyGrid adds its rows to it.
            companyGrid = findViewById(R.id.companyGrid);

            // billTextInterface is created inside initializeWebView, so it stays null if the
            // layout has no WebView.
            if (webView != null) {
                initializeWebView();
            }

            // onResume runs right after onCreate and starts the periodic check as well, so the
            // server status is requested twice in quick succession at startup.
            setupServerStatusView();
            setupCompanyGrid();
            setupAdView();
            setupEventListeners();
            initializeFirebase();
            checkForUpdates();
        } catch (Exception e) {
            Log.e("MainActivity", "Error in onCreate: " + e.getMessage());
            Toast.makeText(this, "There was a problem starting the app. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * JavaScript must be enabled because the bill detection, auto-fill and element removal all run
     * as injected scripts that call back into the bridge.
     */
    private void initializeWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // On API 21 and later this lets https pages load http subresources instead of blocking
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // LOAD_DEFAULT uses cached responses according to normal HTTP cache headers.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Hardware layers for the WebView exist from API 11 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Initialize BillTextInterface
        billTextInterface = new BillTextInterface();
        // Scripts reach this object as window.BillTextInterface, and only its @JavascriptInterface
        // methods are callable from the page. It is registered before the first loadUrl because a
        // newly added interface becomes visible only from the next page load.
        webView.addJavascriptInterface(billTextInterface, "BillTextInterface");
        webView.setWebViewClient(new CustomWebViewClient());

        // Load the initial URL
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Builds a red banner that stays hidden until checkServerAvailability reports the server as
     * unreachable. Adding it at index 0 of the content root places it before the inflated layout.
     */
    private void setupServerStatusView() {
        try {
            // Create server status view
            serverStatusView = new TextView(this);
            serverStatusView.setBackgroundColor(Color.RED);
            serverStatusView.setTextColor(Color.WHITE);
            serverStatusView.setPadding(16, 8, 16, 8);
            serverStatusView.setTextSize(14);
            serverStatusView.setVisibility(View.GONE);
            serverStatusView.setText("Server is currently unavailable. Please try again later.");
            serverStatusView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            // Add view to root
            View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
            // If the content root is not a ViewGroup, the banner is never attached, and later
            // visibility changes have no visible effect.
            if (rootView instanceof ViewGroup) {
                ((ViewGroup) rootView).addView(serverStatusView, 0);
            }

            // Check initial server status
            checkServerAvailability();
        } catch (Exception e) {
            Log.e("MainActivity", "Error setting up server status: " + e.getMessage());
        }
    }

    /**
     * Adds a fixed-size banner to adContainer, then starts the interstitial load and the
     * collapsible banner. All three loads are asynchronous, and a failure to load is only logged
     * by their listeners.
     */
    private void setupAdView() {
        try {
            adView = new AdView(this);
            adView.setAdUnitId("");
            AdSize adSize = getAdSize();
            adView.setAdSize(adSize);
            // The banner is attached before its request starts, so it can draw as soon as an ad
            // arrives.
            adContainer.addView(adView);
            loadBannerAd();

            loadInterstitialAd();
            loadCollapsibleBannerAd();

        } catch (Exception e) {
            Log.e("MainActivity", "Error setting up ads: " + e.getMessage());
        }
    }

    /**
     * The PDF button prints whatever the WebView shows at click time, and the share button sends a
     * screenshot of it. Both listeners are attached only when the buttons exist in the layout.
     */
    private void setupEventListeners() {
        try {
            if (btnDownloadPdf != null)
                btnDownloadPdf.setOnClickListener(v -> createWebPrintJob(webView));

            if (shareButton != null)
                shareButton.setOnClickListener(v -> shareWebPage());
            setupKeyboardListener();
        } catch (Exception e) {
            Log.e("MainActivity", "Error setting up event listeners: " + e.getMessage());
        }
    }

    /**
     * Subscribes this install to the "NewBill" topic; the outcome is only logged, and no retry
     * happens on failure.
     */
    private void initializeFirebase() {
        try {
            FirebaseMessaging.getInstance()
                    .subscribeToTopic("NewBill")
                    .addOnCompleteListener(task ->
                            Log.d("Firebase", "Topic subscription: " +
                                    (task.isSuccessful() ? "Done" : "Failed")));
        } catch (Exception e) {
            Log.e("MainActivity", "Error initializing Firebase: " + e.getMessage());
        }
    }

    /**
     * Starts an immediate, blocking Play update only when an update is available and that type is
     * allowed. The result arrives in onActivityResult under REQUEST_UPDATE. No failure listener is
     * attached, so a failed info request does nothing.
     */
    private void checkForUpdates() {
        try {
            appUpdateManager = AppUpdateManagerFactory.create(this);
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

            // The listener runs later on the main thread, after onCreate has returned.
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            MainActivity.this,
                            REQUEST_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e("Update", "Error starting update flow", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("MainActivity", "Error checking for updates: " + e.getMessage());
        }
    }

    /**
     * Assigned in onCreate from the layout; setupCompanyGrid fills it with one row per company.
     */
    private GridLayout companyGrid;
    /**
     * Index-aligned with the companies array in setupCompanyGrid. updateProgress finds a company
     * by comparing this text with the name it is given.
     */
    private TextView[] companyTextViews;

    // Builds the grid of companies with a status icon for each
    private void setupCompanyGrid() {
        // These names must match the COMPANY_NAMES entries in BillTextInterface exactly, because
        // updateProgress locates the row by equal text.
        String[] companies = {
            "LESCO", "GEPCO", "FESCO", "PESCO", "IESCO",
            "MEPCO", "HESCO", "SEPCO", "QESCO", "TESCO"
        };
        companyTextViews = new TextView[companies.length];

        for (int i = 0; i < companies.length; i++) {
            // Create container for each company
            LinearLayout container = new LinearLayout(this);
            container.setLayoutParams(new GridLayout.LayoutParams());
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER_VERTICAL);
            container.setPadding(16, 8, 16, 8);

            // Create TextView for company name
            TextView companyText = new TextView(this);
            companyText.setText(companies[i]);
            companyText.setTextSize(16);
            companyText.setTypeface(null, Typeface.NORMAL);
            companyText.setTextColor(getResources().getColor(android.R.color.darker_gray));
            // A width of 0 with weight 1 lets the name take all free width and pushes the icon to
            // the end of the row.
            companyText.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            // Create status icon
            ImageView statusIcon = new ImageView(this);
            statusIcon.setId(View.generateViewId());
            // Converts 24 dp to pixels for the current screen; at density 2.0 this gives 48 px.
            int iconSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                iconSize, iconSize);
            iconParams.setMarginStart(16);
            statusIcon.setLayoutParams(iconParams);
            // INVISIBLE rather than GONE keeps the icon's space, so rows do not shift when icons
            // appear.
            statusIcon.setVisibility(View.INVISIBLE);

            // Add views to container
            container.addView(companyText);
            // The icon must stay the second child of the row, because updateProgress and
            // updateCompanyStatuses fetch it with getChildAt(1).
            container.addView(statusIcon);

            // Add container to grid
            companyGrid.addView(container);

            // Store reference to company text view
            companyTextViews[i] = companyText;
        }
    }

    // Updates the progress bar and the company status icons
    private void updateProgress(int progress, String message, boolean success) {
        // Posted to the UI thread so it can be called from any thread. The bar and the percentage
        // always change. The icons and styles change only when message equals a company name;
        // otherwise the row loop is skipped.
        runOnUiThread(() -> {
            progressBar.setProgress(progress);
            progressPercentage.setText(progress + "%");

            // Update company statuses
            int companyIndex = -1;
            for (int i = 0; i < companyTextViews.length; i++) {
                if (companyTextViews[i].getText().toString().equals(message)) {
                    companyIndex = i;
                    break;
                }
            }

            // For example, message "FESCO" gives index 2: rows 0 and 1 show their icons, but only
            // row 1 gets a new image; rows 2 to 9 hide their icons, and row 2 turns bold and blue.
            if (companyIndex != -1) {
                // Reset all company views to default state
                for (int i = 0; i < companyTextViews.length; i++) {
                    // Every row is first returned to grey normal text, so only one company stays
                    // highlighted.
                    TextView companyText = companyTextViews[i];
                    companyText.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    companyText.setTypeface(null, Typeface.NORMAL);

                    // Get the icon view
                    ImageView icon = (ImageView) ((ViewGroup) companyText.getParent()).getChildAt(1);

                    // Handle previous company statuses
                    if (i < companyIndex) {
                        // Show previous company status as visible
                        icon.setVisibility(View.VISIBLE);
                        // Only update icon for the last completed company
                        if (i == companyIndex - 1) {
                            // The image and colour come from this call's success flag, not from a
                            // stored result for that earlier company. Both calls to
                            // startProgressAnimation in this class pass false, so this draws the
                            // red cancel icon.
                            icon.setImageResource(success ? android.R.drawable.ic_menu_agenda :
                                android.R.drawable.ic_menu_close_clear_cancel);
                            icon.setColorFilter(getResources().getColor(
                                success ? android.R.color.holo_green_dark :
                                    android.R.color.holo_red_dark));
                        }
                    } else {
                        // Hide icons for future companies
                        icon.setVisibility(View.INVISIBLE);
                    }
                }

                // Set active company style
                TextView activeCompany = companyTextViews[companyIndex];
                // Applied after the reset loop; done the other way round, the loop would grey the
                // active name again.
                activeCompany.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                activeCompany.setTypeface(null, Typeface.BOLD);
            }
        });
    }

    // Animates the progress over the first or second half, depending on the current URL index
    private void startProgressAnimation(String companyName, boolean isSuccess) {
        // Resets the step counter and drops every pending step, so a new animation never runs
        // alongside an older one. removeCallbacksAndMessages(null) clears everything queued on
        // progressHandler, not just these steps.
        currentProgress = 0;
        progressHandler.removeCallbacksAndMessages(null);

        // Initialize company views if needed
        for (TextView companyText : companyTextViews) {
            // Each name is copied into the view's tag only the first time, since later calls find
            // the tag already set.
            if (companyText.getTag() == null) {
                companyText.setTag(companyText.getText().toString());
            }
        }

        // Each company fills two consecutive URL indexes, and the parity of the index picks the
        // half of the bar. Index 2 (even) animates 1 to 50; index 3 (odd) animates 51 to 100.
        int currentBatch = billTextInterface.getCurrentUrlIndex() % 2;
        int batchTarget = currentBatch == 1 ? 100 : 50;
        int batchStart = currentBatch == 1 ? 50 : 0;

        Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                // Stops after 50 steps; at 50 ms a step, one half takes about 2.5 seconds.
                if (currentProgress < (batchTarget - batchStart)) {
                    currentProgress++;
                    updateProgress(
                        batchStart + currentProgress,
                        companyName,
                        isSuccess
                    );
                    progressHandler.postDelayed(this, 50);
                }
            }
        };

        progressHandler.post(updateTask);
    }

    /**
     * Sends a plain request with no targeting extras; the result is not observed here.
     */
    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Fixed 300 by 250 size in density-independent pixels.
     */
    private AdSize getAdSize() {
        return new AdSize(300, 250);
    }

    /**
     * Width in dp is the screen width in pixels divided by density; for example 1080 px at density
     * 2.75 gives 392 dp after truncation.
     */
    private AdSize getAdSize2() {
        float density = getResources().getDisplayMetrics().density;
        float adWidthPixels = getResources().getDisplayMetrics().widthPixels;
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidth);
    }

    /**
     * On success it stores the ad and attaches its callbacks: dismissal shows the collapsible
     * banner again and loads a fresh ad, while showing clears the reference so the same ad cannot
     * be shown twice.
     */
    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000//", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until an ad is loaded.
                        MainActivity.this.mInterstitialAd = interstitialAd;
                        Log.d(TAG, "Interstitial ad loaded.");
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d(TAG, "Interstitial ad closed.");
                                // Restores the banner that showInterstitialAd hid while the
                                // full-screen ad covered it.
                                Collapsible_container.setVisibility(View.VISIBLE);
                                loadInterstitialAd(); // Reload for next time
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError e) {
                                // Called when fullscreen content failed to show.
                                Log.d(TAG, "Interstitial ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        Log.d(TAG, "Interstitial ad failed to load: " + loadAdError.getMessage());
                        // Keeps the reference null so showInterstitialAd only logs until a later
                        // load succeeds.
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Hides the collapsible banner while the interstitial is on screen; the dismissal callback
     * shows it again.
     */
    private void showInterstitialAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
            Collapsible_container.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "Interstitial ad not loaded yet.");
        }
    }

    /**
     * Destroys any previous view before making a new one, so only one collapsible banner holds ad
     * resources at a time.
     */
    private void loadCollapsibleBannerAd() {


        if (CollapsibleAdView != null) {
            CollapsibleAdView.destroy();
        }

        // Create a new banner ad view.
        CollapsibleAdView = new AdView(this);

        // Set the ad unit ID.
        CollapsibleAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Set the ad size.
        AdSize adSize = calculateAdSize();
        CollapsibleAdView.setAdSize(adSize);

        // Create an ad request and load the ad.
        Bundle extras = new Bundle();
        // Network extra asking AdMob to serve this banner as a collapsible ad anchored at the
        // bottom.
        extras.putString("collapsible", "bottom");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        CollapsibleAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(
                        TAG,
                        String.format(
                                "The last loaded banner is %scollapsible.",
                                CollapsibleAdView.isCollapsible() ? "" : "not "));
            }
        });

        // The request is started before the view is attached; the listener only logs whether the
        // served ad can collapse.
        CollapsibleAdView.loadAd(adRequest);

        // Add the ad view to the container.
        Collapsible_container.removeAllViews();
        // Clearing first leaves the container holding only the newest banner.
        Collapsible_container.addView(CollapsibleAdView);
    }

    private AdSize calculateAdSize() {
        // Use the full screen width for the ad width.
        float density = getResources().getDisplayMetrics().density;

        float adWidthPixels = getResources().getDisplayMetrics().widthPixels;
        // For example, a 1440 px wide screen at density 3.5 gives 411 dp; the cast truncates
        // 411.4.
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidth);
    }

    /**
     * Nulling the field after destroy lets loadCollapsibleBannerAd skip its own destroy call.
     */
    private void destroyAd() {
        if (CollapsibleAdView != null) {
            CollapsibleAdView.destroy();
            CollapsibleAdView = null;
        }
    }

    /**
     * Tears the current banner down and builds a new one with a fresh request.
     */
    private void reloadAd() {
        destroyAd();
        loadCollapsibleBannerAd();
    }

    /**
     * Public entry point that just calls reloadAd.
     */
    public void refreshAd() {
        // Load a new ad
        reloadAd();
    }

    /**
     * Runs on every layout pass of the ad container. keypadHeight is the root height minus the
     * bottom of the visible frame; for example 2340 - 1500 = 840 px while a keyboard is open.
     */
    private void setupKeyboardListener() {
        adContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                adContainer.getWindowVisibleDisplayFrame(r);
                int screenHeight = adContainer.getRootView().getHeight();

                // Calculate the height of the keyboard
                int keypadHeight = screenHeight - r.bottom;
            }
        });


    }

    private void handleShareAction(String url) {
        Uri uri = Uri.parse(url);
        String title = uri.getQueryParameter("title");
        String text = uri.getQueryParameter("text");
        String shareUrl = uri.getQueryParameter("url");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + shareUrl);

        // The chooser shows every app that accepts plain text instead of a remembered default.
        startActivity(Intent.createChooser(shareIntent, "Share using"));
    }

    /**
     * Opens the store's developer page through ACTION_VIEW, so either a browser or the store app
     * handles it.
     */
    private void moreApp() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"));
        startActivity(browserIntent);
    }

    /**
     * Rating goes through the app's own store listing.
     */
    private void rateApp() {
        openPlayStore();
    }

    // Checks internet connectivity
    private boolean isNetworkAvailable() {
        // Returns false when there is no active network, as well as when the active one is not
        // connected.
        ConnectivityManager connectivityManager =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The request-based shouldOverrideUrlLoading serves API 24 and later. When it finds no match
     * it falls through to the base implementation, which forwards to the String overload below, so
     * unmatched links end up loaded there by view.loadUrl.
     */
    public class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String url = uri.toString();

            // Covers the page and hides both buttons as soon as navigation to the first lookup URL
            // starts, so the raw page is not seen before detection runs.
            if (url.contains("https://bill.pitc.com.pk/lescobill")) {
                runOnUiThread(() -> {
                    loadingOverlay.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                    btnDownloadPdf.setVisibility(View.GONE);
                    shareButton.setVisibility(View.GONE);
                });
            }
            // Custom schemes used by the local pages are handled by the app, and returning true
            // stops the WebView from trying to load them.
            if (url.startsWith("shareapp://")) {
                handleShareAction(url);
                return true;
            } else if (url.startsWith("rateapp://")) {
                // Handle rate app
                rateApp();
                return true;
            } else if (url.startsWith("moreapp://")) {
                // Handle more app
                moreApp();
                return true;
            }
            // Handle different URI schemes
            if (url.startsWith("android-share://")) {
                // Extract the share text from the URI
                String shareText = uri.getQueryParameter("text");

                // Create share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                // Start the share activity
                startActivity(Intent.createChooser(shareIntent, "Share via"));
                return true;
            } else if (url.startsWith("tel:")) {
                // Open the dialer
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                view.getContext().startActivity(intent);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Runs for every navigation: the buttons are hidden and the check counter is reset.
         * Bill-host pages are also covered by a white overlay until postMessage reveals them.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Show progress bar
            progressBar.setVisibility(View.VISIBLE);

            // Check if we're loading a bill page
            if (url != null && url.contains("bill.pitc.com.pk")) {
                loadingOverlay.setVisibility(View.VISIBLE);
                loadingOverlay.setBackgroundColor(Color.WHITE);
                webView.setVisibility(View.INVISIBLE);
            }

            btnDownloadPdf.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            billTextCheckAttempts = 0; // Reset the counter
        }

        /**
         * There are three cases: bill-host pages stay hidden while detection starts, the local
         * home page resets the search, and any other page is shown directly. After that, every
         * page gets the style injection, the element removal and the banner visibility rules.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            // Check if we're on the bill URL
            if (url != null && url.contains("bill.pitc.com.pk")) {
                // Keep loading overlay visible while we check for content
                loadingOverlay.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);

                // Start checking for bill text
                new Handler().postDelayed(() -> {
                    checkForBillText();
                }, 500);

                // Zoom is enabled for bill pages while the on-screen zoom buttons stay hidden,
                // leaving pinch zoom.
                view.getSettings().setSupportZoom(true);
                view.getSettings().setBuiltInZoomControls(true);
                view.getSettings().setDisplayZoomControls(false);
            } else if (url != null && url.contains("file:///android_asset/index.html")) {
                progressBar.setVisibility(View.GONE);
                loadingOverlay.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                btnDownloadPdf.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                if (billTextInterface != null) {
                    // Without this reset, a completed search would leave isSearchCompleted set and
                    // block handleError on the next search.
                    billTextInterface.resetSearch();
                }
            } else {
                // Not a bill URL, show normally
                progressBar.setVisibility(View.GONE);
                loadingOverlay.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                btnDownloadPdf.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
            }

            // Inject CSS to handle any flashes during transition
            view.evaluateJavascript(
                "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.appendChild(document.createTextNode('" +
                    ".headertable div { height: fit-content; } " +
                    ".maincontent.fontsize { margin: 0; }" +
                    "'));" +
                    "document.head.appendChild(style);",
                null
            );

            // Only fill in last known value if we're not back button pressed
            if (url != null && url.contains("bill.pitc.com.pk") && !isBackButtonPressed) {
                // After one second, the script finds the first text input. A stored value is
                // written into it, with input and change events fired so the page's scripts see
                // it; with no stored value, whatever the field holds is saved instead. If the
                // field is then non-empty, btnSearch is clicked 100 ms later. This carries the
                // reference number across each lookup URL the search moves to.
                view.evaluateJavascript(
                    "function checkInputAndSearch() {" +
                        "   var input = document.querySelector('input[type=\"text\"]');" +
                        "   if (input) {" +
                        "       var storedValue = window.BillTextInterface.getLastInputValue();" +
                        "       if (storedValue) {" +
                        "           input.value = storedValue;" +
                        "           input.dispatchEvent(new Event('input'));" +
                        "           input.dispatchEvent(new Event('change'));" +
                        "       } else if (input.value) {" +
                        "           window.BillTextInterface.setLastInputValue(input.value);" +
                        "       }" +
                        "       if (input.value) {" +
                        "           var searchBtn = document.getElementById('btnSearch');" +
                        "           if (searchBtn) {" +
                        "               setTimeout(function() {" +
                        "                   searchBtn.click();" +
                        "               }, 100);" +
                        "           }" +
                        "       }" +
                        "   }" +
                        "}" +
                        "setTimeout(checkInputAndSearch, 1000);",
                    null
                );
            }

            // Reset the flag
            isBackButtonPressed = false;

            // Remove elements
            removeElement(view);
            removeElementsByClass(view);

            // Show/hide containers based on URL
            if (url.startsWith("file:///android_asset/no-internet.html")) {
                Collapsible_container.setVisibility(View.GONE);
            }
            if (url.startsWith("file:///android_asset/Search.html")) {
                Collapsible_container.setVisibility(View.VISIBLE);
            }
            if (url.startsWith("file:///android_asset/my-saved.html")) {
                Collapsible_container.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Always returns true, so the WebView never navigates by itself. Non-tel links are instead
         * loaded explicitly with view.loadUrl, and they still pass through onPageStarted and
         * onPageFinished.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.contains("https://bill.pitc.com.pk/lescobill")) {
                runOnUiThread(() -> {
                    // Show overlay and hide everything else immediately
                    loadingOverlay.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                    btnDownloadPdf.setVisibility(View.GONE);
                    shareButton.setVisibility(View.GONE);
                });
            }
            if (url != null && url.startsWith("tel:")) {
                // Open the dialer
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            } else {
                // Load other URLs in the WebView
                view.loadUrl(url);
            }
            return true;
        }

        /**
         * This overload is called for subresources as well as the main page, so any failed request
         * made while offline replaces the current page with the offline page.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // WebResourceError.getDescription exists only from API 23 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e("WebView Error", "Error: " + error.getDescription());
            }
            // Load offline page if no internet
            if (!isNetworkAvailable()) {
                view.loadUrl("file:///android_asset/no-internet.html");
            }
        }

        // Method to remove element with id "printBtn" from the web page
        private void removeElement(WebView webView) {
            // A javascript: URL runs the code inside the loaded page instead of navigating away;
            // nothing happens when the page has no printBtn element.
            webView.loadUrl("javascript:" +
                "var element = document.getElementById('printBtn');" +
                "if (element) {" +
                "    element.parentNode.removeChild(element);" +
                "}");
        }

        // Method to remove elements by class from the web page
        private void removeElementsByClass(WebView webView) {
            webView.loadUrl("javascript:" +
                "var elements = document.getElementsByClassName('');" +
                "for (var i = 0; i < elements.length; i++) {" +
                "    elements[i].parentNode.removeChild(elements[i]);" +
                "}");
        }
    }

    /**
     * Back from a bill page goes straight to the home page with the search reset, instead of
     * stepping back through the lookup URLs already tried. Other non-home pages use WebView
     * history and set the flag that suppresses auto-search. The home page, a null URL or an empty
     * history fall back to the default behaviour, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        String currentUrl = webView.getUrl();
        if (currentUrl != null && currentUrl.contains("bill.pitc.com.pk")) {

            if (billTextInterface != null) {
                billTextInterface.resetSearch();
            }
            loadingOverlay.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            btnDownloadPdf.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            webView.loadUrl("file:///android_asset/index.html");
        } else if (currentUrl != null && !currentUrl.startsWith("file:///android_asset/index.html")) {
            if (webView.canGoBack()) {
                isBackButtonPressed = true;
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Captures the visible WebView, writes it to the cache and shares it through a content URI.
     * The authority, package name plus ".provider", must match a FileProvider declared with that
     * authority, or getUriForFile throws.
     */
    private void shareWebPage() {
        Bitmap bitmap = captureWebViewScreenshot(webView);
        File imageFile = saveBitmapToFile(bitmap);

        if (imageFile != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            Uri imageUri =
                FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imageFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(Intent.createChooser(shareIntent, "Share using"));
        } else {
            Toast.makeText(this, "Failed to capture screenshot", Toast.LENGTH_SHORT).show();
        }
    }

    private Bitmap captureWebViewScreenshot(WebView webView) {
        // Captures only the area currently on screen at the view's size; a view with zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        webView.draw(canvas);
        return bitmap;
    }

    /**
     * Writes to one fixed cache file, so each share overwrites the previous screenshot. An
     * IOException returns null, and shareWebPage shows a toast for that.
     */
    private File saveBitmapToFile(Bitmap bitmap) {
        try {
            File cachePath = new File(getCacheDir(), "images");
            // mkdirs returns false when the folder already exists, and the code carries on either
            // way.
            cachePath.mkdirs(); // Create the directory if it doesn't exist
            File imageFile = new File(cachePath, "screenshot.png");
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos); // Save as JPEG
            fos.close();
            return imageFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a print job for the given WebView on legal size paper
     * with no margins.
     *
     * @param webView the WebView to print
     */
    public void createWebPrintJob(WebView webView) {
        // The attributes set below are only the initial choices of the system print dialog, where
        // the user can change them or save the output as a PDF.
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // The job name is the app name plus " Document", while "My-Bill" names the document the
        // adapter produces.
        String jobName = getString(R.string.app_name) + " Document";
        // Get print adapter from WebView
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter("My-Bill");

        // Define print attributes
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(PrintAttributes.MediaSize.NA_LEGAL); // Legal size paper
        // 600 by 600 dpi; the two "pdf" strings are the resolution's id and label.
        builder.setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600)); // Set resolution
        builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS); // Remove margins

        // Start print job
        printManager.print(jobName, printAdapter, builder.build());
    }

    /**
     * Checks the legacy external storage write permission through the compat helper.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer arrives in onRequestPermissionsResult under STORAGE_PERMISSION_CODE.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // An empty result array, which happens when the request is interrupted, is treated as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Storage permission granted!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Storage permission denied!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Queues a system download into the public Downloads folder under the URL's last path segment,
     * so a URL ending in /files/bill.pdf is saved as bill.pdf. The WebView's user agent is sent
     * along with it. Any exception from building or queuing the request becomes a toast.
     */
    private void downloadFile(String url, String mimeType) {
        try {
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType(mimeType);
            request.addRequestHeader("User-Agent", webView.getSettings().getUserAgentString());
            request.setTitle("Downloading file");
            request.setDescription("Downloading file from WebView");
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());

            downloadManager.enqueue(request);
            Toast.makeText(this, "Downloading file...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Download failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens this app's own store listing, built from the runtime package name.
     */
    public void openPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Bridge object called from page scripts. Calls from JavaScript arrive on a WebView background
     * thread, so postMessage and handleError switch to the UI thread before touching views or the
     * search counters.
     */
    private class BillTextInterface {
        /**
         * Position in BILL_URLS and COMPANY_NAMES of the lookup currently being checked, from 0 to
         * 19.
         */
        private int currentUrlIndex = 0;
        /**
         * Reference number carried between lookup pages by the auto-fill script; cleared on
         * success, on final failure and by resetSearch.
         */
        private String lastInputValue = "";
        /**
         * Count of consecutive negative reports for the current URL; it moves on once this reaches
         * MAX_URL_ATTEMPTS.
         */
        private int currentUrlAttempts = 0;
        private static final int MAX_URL_ATTEMPTS = 5; // Attempts per URL
        /**
         * True while a retry or a URL switch is pending, so that reports arriving in the meantime
         * are ignored until the delayed action clears it.
         */
        private boolean isProcessingBill = false;
        /**
         * Set when handleError runs past the last URL; it blocks handleError until resetSearch
         * clears it.
         */
        private boolean isSearchCompleted = false;

        // Each company URL is listed twice
        private final String[] BILL_URLS = {
            "https://bill.pitc.com.pk/lescobill",
            "https://bill.pitc.com.pk/lescobill",
            "https://bill.pitc.com.pk/gepcobill",
            "https://bill.pitc.com.pk/gepcobill",
            "https://bill.pitc.com.pk/fescobill",
            "https://bill.pitc.com.pk/fescobill",
            "https://bill.pitc.com.pk/pescobill",
            "https://bill.pitc.com.pk/pescobill",
            "https://bill.pitc.com.pk/iescobill",
            "https://bill.pitc.com.pk/iescobill",
            "https://bill.pitc.com.pk/mepcobill",
            "https://bill.pitc.com.pk/mepcobill",
            "https://bill.pitc.com.pk/hescoBill",
            "https://bill.pitc.com.pk/hescoBill",
            "https://bill.pitc.com.pk/sepcoBill",
            "https://bill.pitc.com.pk/sepcoBill",
            "https://bill.pitc.com.pk/qescoBill",
            "https://bill.pitc.com.pk/qescoBill",
            "https://bill.pitc.com.pk/tescoBill",
            "https://bill.pitc.com.pk/tescoBill"
        };

        /**
         * Index-aligned with BILL_URLS, so entry i names the company of BILL_URLS[i] and i / 2 is
         * its grid row; for example index 7 is "PESCO" in row 3. The pairing also matches the even
         * and odd halves of the progress bar.
         */
        private final String[] COMPANY_NAMES = {
            "LESCO", "LESCO",
            "GEPCO", "GEPCO",
            "FESCO", "FESCO",
            "PESCO", "PESCO",
            "IESCO", "IESCO",
            "MEPCO", "MEPCO",
            "HESCO", "HESCO",
            "SEPCO", "SEPCO",
            "QESCO", "QESCO",
            "TESCO", "TESCO"
        };

        /**
         * Called by the auto-fill script to remember the number found in the page's input.
         */
        @JavascriptInterface
        public void setLastInputValue(String value) {
            this.lastInputValue = value;
        }

        /**
         * Read by the auto-fill script; an empty string is false in JavaScript, so the script then
         * saves the field's own value instead.
         */
        @JavascriptInterface
        public String getLastInputValue() {
            return this.lastInputValue;
        }

        /**
         * true means the page showed bill content or the "Bill Not Found!" text, and the search
         * stops; false means nothing recognisable was found yet, and the current URL is retried or
         * the search moves on.
         */
        @JavascriptInterface
        public void postMessage(boolean hasBillText) {
            Log.d(TAG, "Bill text found: " + hasBillText);
            runOnUiThread(() -> {
                // Drops a report that arrives while a retry or switch is still pending, so
                // overlapping checks do not double-count attempts.
                if (isProcessingBill) {
                    return;
                }

                // Success shows the page and both buttons, then zeroes every counter so the next
                // search starts at the first URL.
                if (hasBillText) {
                    isProcessingBill = false;
                    progressHandler.removeCallbacksAndMessages(null);
                    loadingOverlay.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);

                    btnDownloadPdf.setVisibility(View.VISIBLE);
                    shareButton.setVisibility(View.VISIBLE);
                    billTextCheckAttempts = 0;
                    currentUrlIndex = 0;
                    currentCompanyIndex = 0;
                    currentUrlAttempts = 0;
                    lastInputValue = "";

                    // checkForBillText reports a "Bill Not Found!" page as true so that the page
                    // is shown, and this second check hides the buttons again for that case.
                    webView.evaluateJavascript(
                        "(function() { " +
                            "return document.documentElement.innerHTML.includes('Bill Not Found!'); " +
                            "})();",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                // evaluateJavascript hands back the JSON form of the result, so a
                                // boolean arrives as the string "true" or "false".
                                boolean billNotFound = Boolean.parseBoolean(value);
                                if (billNotFound) {
                                    btnDownloadPdf.setVisibility(View.GONE);
                                    shareButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    );
                } else {
                    // Marks a retry as pending and counts this negative report against the current
                    // URL.
                    isProcessingBill = true;
                    currentUrlAttempts++;

                    // Keep loading overlay visible while retrying
                    webView.setVisibility(View.INVISIBLE);
                    loadingOverlay.setVisibility(View.VISIBLE);

                    if (currentUrlIndex < COMPANY_NAMES.length) {
                        // For example, index 5 gives row 2, and the odd index animates the second
                        // half of the bar.
                        currentCompanyIndex = currentUrlIndex / 2;
                        // split(" ")[0] keeps the text before the first space; these names contain
                        // no spaces, so the whole name is used.
                        String currentCompany = COMPANY_NAMES[currentUrlIndex].split(" ")[0];
                        startProgressAnimation(currentCompany, false);
                    }

                    // Only increment URL index after 5 attempts for current URL
                    if (currentUrlAttempts >= MAX_URL_ATTEMPTS) {
                        // The fifth consecutive negative report on one URL moves on to the next
                        // entry. Checks come about one second apart, so a URL is tried for roughly
                        // five seconds. Since each company is listed twice, a company gets up to
                        // ten checks before the next one starts.
                        if (currentUrlIndex < BILL_URLS.length - 1) {
                            currentUrlIndex++;
                            currentUrlAttempts = 0;

                            // isProcessingBill stays true during the one-second delay, so reports
                            // arriving before the next page loads are ignored.
                            String nextUrl = BILL_URLS[currentUrlIndex];
                            // Add a small delay before loading next URL
                            new Handler().postDelayed(() -> {
                                isProcessingBill = false;
                                webView.loadUrl(nextUrl);
                            }, 1000);
                        } else {
                            // Past the last URL (index 19) the overlay stays over the hidden page,
                            // every icon turns red and the counters reset for the next search.
                            isProcessingBill = false;
                            progressHandler.removeCallbacksAndMessages(null);
                            loadingOverlay.setVisibility(View.VISIBLE);
                            webView.setVisibility(View.INVISIBLE);

                            currentUrlIndex = 0;
                            currentUrlAttempts = 0;
                            lastInputValue = "";
                            updateCompanyStatuses();
                            Toast.makeText(MainActivity.this,
                                "Bill not found. Please check your reference number and try again.",
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Continue checking current URL after a short delay
                        new Handler().postDelayed(() -> {
                            // Clears the guard before the next check so that its report is
                            // accepted.
                            isProcessingBill = false;
                            checkForBillText();
                        }, 1000);
                    }
                }
            });
        }

        /**
         * Called when the page says the number does not belong to this lookup, or when the
         * detection script throws. It skips the remaining attempts and moves straight to the next
         * entry; because URLs are paired, an error at index 0 first reloads the same URL as index
         * 1.
         */
        @JavascriptInterface
        public void handleError() {
            runOnUiThread(() -> {
                // Ignored while a switch is pending, or after the list has been exhausted until
                // resetSearch.
                if (isProcessingBill || isSearchCompleted) return;

                isProcessingBill = true;

                if (currentUrlIndex < BILL_URLS.length - 1) {
                    currentUrlIndex++;
                    currentUrlAttempts = 0;

                    // Load next URL
                    String nextUrl = BILL_URLS[currentUrlIndex];

                    // Update progress for next attempt
                    String currentCompany = COMPANY_NAMES[currentUrlIndex].split(" ")[0];
                    // Animates with the new index, so moving from index 1 to index 2 highlights
                    // the next company and fills the first half of the bar again.
                    startProgressAnimation(currentCompany, false);

                    // Delay next load attempt
                    new Handler().postDelayed(() -> {
                        isProcessingBill = false;
                        webView.loadUrl(nextUrl);
                    }, 1000);
                } else {
                    // All attempts completed
                    isProcessingBill = false;
                    // Prevents further errors from restarting the search until resetSearch runs.
                    isSearchCompleted = true;

                    // Reset progress and show final message
                    progressHandler.removeCallbacksAndMessages(null);
                    loadingOverlay.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);

                    // Reset search state
                    currentUrlIndex = 0;
                    currentUrlAttempts = 0;
                    lastInputValue = "";

                    // Show final message and update icons
                    updateCompanyStatuses();

                    Toast toast = Toast.makeText(MainActivity.this,
                        "Bill not found. Please check your reference number and try again.",
                        Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // Show toast again after a delay to ensure it's visible
                    new Handler().postDelayed(() -> {
                        // A second, identical centred toast is queued two seconds after the first.
                        Toast delayedToast = Toast.makeText(MainActivity.this,
                            "Bill not found. Please check your reference number and try again.",
                            Toast.LENGTH_LONG);
                        delayedToast.setGravity(Gravity.CENTER, 0, 0);
                        delayedToast.show();
                    }, 2000);
                }
            });
        }

        // Marks every company as failed
        private void updateCompanyStatuses() {
            for (int i = 0; i < companyTextViews.length; i++) {
                // Relies on each grid row holding its icon as child 1; the whole grid ends up
                // showing red cancel icons.
                ImageView icon = (ImageView) ((ViewGroup) companyTextViews[i].getParent()).getChildAt(1);
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                icon.setColorFilter(getResources().getColor(android.R.color.holo_red_dark));
            }
        }

        /**
         * Clears only the search fields; the progress queue, the bar and the icons keep their
         * current state.
         */
        public void resetSearch() {
            isProcessingBill = false;
            isSearchCompleted = false;
            currentUrlIndex = 0;
            currentUrlAttempts = 0;
            lastInputValue = "";
        }

        /**
         * Read by startProgressAnimation to pick the half of the bar.
         */
        public int getCurrentUrlIndex() {
            return currentUrlIndex;
        }

        /**
         * Same name lookup as the retry paths, using the current index.
         */
        public String getCurrentCompanyName() {
            return COMPANY_NAMES[currentUrlIndex].split(" ")[0];
        }
    }

    /**
     * The injected script checks the page text in order. An error phrase goes to handleError, and
     * "Bill Not Found!" reports true so the search stops. Otherwise it reports true if any one of
     * three bill markers appears, such as "Consumer ID". A script exception also goes to
     * handleError. This runs 500 ms after a bill page loads and one second after each negative
     * report.
     */
    private void checkForBillText() {
        String script =
            "javascript:(function() {" +
                "    try {" +
                "        var content = document.documentElement.innerHTML;" +
                "        var hasBillText = content.includes('<h3>Web Generated Bill</h3>');" +
                "        var hasTable = content.includes('<table class=\"maintable\">');" +
                "        var hasConsumerInfo = content.includes('Consumer ID');" +
                "        var hasError = content.includes('does not belongs to');" +
                "        var hasBillNotFound = content.includes('Bill Not Found!');" +
                "        if (hasError) {" +
                "            window.BillTextInterface.handleError();" +
                "        } else if (hasBillNotFound) {" +
                "            window.BillTextInterface.postMessage(true);" +
                "        } else {" +
                "            window.BillTextInterface.postMessage(hasBillText || hasTable || hasConsumerInfo);" +
                "        }" +
                "    } catch(e) {" +
                "        window.BillTextInterface.handleError();" +
                "    }" +
                "})()";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Runs on a new thread because network calls on the main thread are not allowed. It sends a
     * HEAD request with 5-second connect and read timeouts. Only a 200 response hides the banner;
     * any other code, such as 503, or any exception, such as a timeout, shows it. Each call starts
     * a new thread.
     */
    private void checkServerAvailability() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("https://bill.pitc.com.pk");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000); // 5 seconds timeout
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("HEAD");

                    connection.connect();
                    final int responseCode = connection.getResponseCode();

                    // Views may only be changed on the UI thread, so the result is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                serverStatusView.setVisibility(View.GONE);
                            } else {
                                serverStatusView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serverStatusView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts polling at once; with the runnable's one-minute re-post, this gives a check on
        // every resume and every minute after.
        serverCheckHandler.post(serverCheckRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending run stops the polling chain while the activity is not in the
        // foreground.
        serverCheckHandler.removeCallbacks(serverCheckRunnable);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK for the update request, including the user cancelling,
        // shows the failure toast.
        if (requestCode == REQUEST_UPDATE) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, "Update failed!", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
