/*
 * Checks MainActivity's start-up and its one-shot callbacks: the start page, company grid, server
 * banner and ads it sets up, the Firebase topic it joins, the intents its WebViewClient starts for
 * custom URL schemes, and the toasts for update and permission results. Each test builds a fresh
 * activity after the Firebase init provider has run, and clearFirebase removes Firebase's static
 * state afterwards. Firebase and the server check finish off the main thread, so those tests poll
 * with waitUntil.
 */
package com.lorrodor.electricbillspakistan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void startMainScreen() {
        // Android starts the manifest's providers before any activity; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "com.lorrodor.electricbillspakistan.firebaseinitprovider");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void clearFirebase() throws Exception {
        // Drops the FirebaseApp instances made during this test.
        FirebaseApp.clearInstancesForTest();
        // Firebase keeps its topic store in a static field: the next test's app gets its own.
        Method clearTopics = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches");
        // TopicsStore is not public, so its static clearCaches is found by name and opened before
        // it is invoked with no receiver.
        clearTopics.setAccessible(true);
        clearTopics.invoke(null);
    }

    @Test
    public void startLoadsTheStartPageGridBannersAndInterstitial() {
        // Runs the posted start-up work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/index.html", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        GridLayout grid = activity.findViewById(R.id.companyGrid);
        // Ten company cells in order, with LESCO first and TESCO last.
        assertEquals(10, grid.getChildCount());
        assertEquals("LESCO", ((TextView) ((ViewGroup) grid.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("TESCO", ((TextView) ((ViewGroup) grid.getChildAt(9)).getChildAt(0)).getText().toString());
        // The content view's first child is the server banner, set up with its text.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("Server is currently unavailable. Please try again later.",
                ((TextView) content.getChildAt(0)).getText().toString());
        // Both banner containers get an AdView. The interstitial load fails here and is logged
        // under CollapsibleBannerAd, while nothing is logged under MainActivity and no toast
        // shows.
        assertTrue(((LinearLayout) activity.findViewById(R.id.adContainer)).getChildAt(0) instanceof AdView);
        assertTrue(((LinearLayout) activity.findViewById(R.id.Collapsible_container)).getChildAt(0) instanceof AdView);
        assertTrue(ShadowLog.getLogsForTag("CollapsibleBannerAd").stream()
                .anyMatch(log -> log.msg.startsWith("Interstitial ad failed to load")));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void startSubscribesToTheNewBillTopic() throws InterruptedException {
        SharedPreferences topics = activity.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        // Up to 100 tries of 50 ms, about 5 s, for Firebase to queue the NewBill operation in its
        // preferences.
        waitUntil(100, () -> topics.getString("topic_operation_queue", "").contains("S!NewBill"));
        assertTrue(topics.getString("topic_operation_queue", "").contains("S!NewBill"));
    }

    @Test
    public void serverBannerShowsWhenTheServerDoesNotAnswer() throws InterruptedException {
        View banner = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Up to 200 tries, about 10 s, for the server check to fail and show the banner.
        waitUntil(200, () -> banner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void pageCommandsStartTheirIntents() {
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, request("shareapp://?title=Bills&text=Check%20it&url=https://example.com")));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Bills", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Check it\nhttps://example.com", send.getStringExtra(Intent.EXTRA_TEXT));

        // rateapp opens the app's store page by its package id.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("rateapp://")));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.lorrodor.electricbillspakistan"),
                shadowOf(activity).getNextStartedActivity().getData());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("moreapp://")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("android-share://?text=My%20bill")));
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My bill", send.getStringExtra(Intent.EXTRA_TEXT));

        // tel links open the dialer with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:080012345")));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:080012345"), dial.getData());
    }

    @Test
    public void updateResultOtherThanOkSaysUpdateFailed() {
        // Request code 100 with RESULT_OK shows no toast; RESULT_CANCELED shows the failure toast.
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        assertNull(ShadowToast.getLatestToast());
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals("Update failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionResultSaysGrantedOrDenied() {
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Storage permission granted!", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission denied!", ShadowToast.getTextOfLatestToast());
        // An empty grant array counts as denied: a third toast with the denied text.
        activity.onRequestPermissionsResult(100, storage, new int[0]);
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Storage permission denied!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshAdReplacesTheCollapsibleBanner() {
        LinearLayout container = activity.findViewById(R.id.Collapsible_container);
        View before = container.getChildAt(0);
        // refreshAd swaps the banner rather than adding a second one: the container still has one
        // child, and it is a new view.
        activity.refreshAd();
        assertEquals(1, container.getChildCount());
        assertNotNull(container.getChildAt(0));
        assertNotSame(before, container.getChildAt(0));
    }

    /** Firebase and the server check work on their own threads and post back to the main one. */
    private static void waitUntil(int tries, BooleanSupplier done) throws InterruptedException {
        // Stops as soon as done holds or the tries run out. It never fails by itself, so callers
        // assert afterwards. Each pass sleeps 50 ms of real time, then runs what other threads
        // have posted to the main looper.
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A main-frame GET with a user gesture and no headers; it is package-private and static, so
     * BillSearchTest builds its requests here too.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
