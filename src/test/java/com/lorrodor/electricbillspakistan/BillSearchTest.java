/*
 * Drives MainActivity's bill search from the outside, calling its WebViewClient callbacks and
 * BillTextInterface methods as the start page and the bill pages would. Each test starts from a
 * set-up MainActivity. startSearch hands over a reference and lets the app load the first LESCO
 * entry. The test then moves Robolectric's paused main looper forward with idle(), so delayed
 * checks and page switches fire at exact times. call() reaches the interface methods by name and
 * argument count, so these tests follow those names in MainActivity.
 */
package com.lorrodor.electricbillspakistan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;

/** Plays the bill pages' part: the WebViewClient callbacks and the BillTextInterface calls. */
@RunWith(RobolectricTestRunner.class)
public class BillSearchTest {
    /**
     * Asset page the app loads at start and returns to; a finished load of it also resets the
     * search, as the wrong-company test shows.
     */
    private static final String START = "file:///android_asset/index.html";
    /**
     * First company page; the search list holds it twice, as entries 0 and 1.
     */
    private static final String LESCO = "https://bill.pitc.com.pk/lescobill";
    private static final String NOT_FOUND = "Bill not found. Please check your reference number and try again.";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    /**
     * The object registered under BillTextInterface; typed as Object because its methods are
     * reached only through call().
     */
    private Object bill;

    @Before
    public void startMainScreen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
        bill = shadowWebView.getJavascriptInterface("BillTextInterface");
    }

    @Test
    public void foundBillShowsDownloadAndShare() throws Exception {
        startSearch("0112345678901");
        assertEquals(View.VISIBLE, view(R.id.loadingOverlay).getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Finishing the bill page runs a script that uses the search button while
        // getLastInputValue still returns the reference; 500 ms later the app runs the script that
        // answers through postMessage.
        client.onPageFinished(webView, LESCO);
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("getElementById('btnSearch')"));
        assertEquals("0112345678901", call("getLastInputValue"));
        idle(500);
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("BillTextInterface.postMessage"));

        // A true answer means a bill was found: the overlay goes, and the page and both buttons
        // show.
        call("postMessage", true);
        assertEquals(View.GONE, view(R.id.loadingOverlay).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnDownloadPdf).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.shareButton).getVisibility());

        // The page is then asked whether it says "Bill Not Found!": a page that does hides them.
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("Bill Not Found!"));
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(View.GONE, view(R.id.btnDownloadPdf).getVisibility());
        assertEquals(View.GONE, view(R.id.shareButton).getVisibility());
    }

    @Test
    public void missedBillTriesEveryEntryThenMarksEveryCompany() throws Exception {
        startSearch("0112345678901");
        // Ten companies with two entries each, so entry / 2 picks the company: entry 5 is fesco's
        // second try. Names ending in B take "ill", as in hescoBill; the others take "bill", as in
        // lescobill.
        String[] companies = {"lesco", "gepco", "fesco", "pesco", "iesco", "mepco", "hescoB", "sepcoB", "qescoB", "tescoB"};
        for (int entry = 0; entry < 20; entry++) {
            String url = "https://bill.pitc.com.pk/" + companies[entry / 2] + (companies[entry / 2].endsWith("B") ? "ill" : "bill");
            // startSearch loaded entry 0; each later entry must be what the app loaded after the
            // previous one gave up.
            if (entry > 0) {
                assertEquals(url, shadowWebView.getLastLoadedUrl());
            }
            client.onPageFinished(webView, url);
            idle(500);
            // Each entry is checked five times before the app moves on.
            for (int miss = 1; miss <= 5; miss++) {
                call("postMessage", false);
                if (miss < 5) {
                    // Plants a marker script so the test can see when the app runs its own check
                    // again: the marker is still last at 999 ms, and the check is last at 1000 ms.
                    webView.evaluateJavascript("answered", null);
                    idle(999);
                    assertEquals("answered", shadowWebView.getLastEvaluatedJavascript());
                    idle(1);
                    assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("BillTextInterface.postMessage"));
                }
            }
            // By entry 2 both LESCO entries have failed: GEPCO's label is bold and blue, LESCO's
            // icon shows, and FESCO's icon is still hidden.
            if (entry == 2) {
                TextView gepco = companyText(1);
                assertEquals(Typeface.BOLD, gepco.getTypeface().getStyle());
                assertEquals(activity.getColor(android.R.color.holo_blue_dark), gepco.getCurrentTextColor());
                assertEquals(View.VISIBLE, companyIcon(0).getVisibility());
                assertEquals(View.INVISIBLE, companyIcon(2).getVisibility());
            }
            // After the fifth miss the next entry loads one second later; the last entry ends the
            // search at once instead.
            if (entry < 19) {
                idle(1000);
            }
        }
        // After all 20 entries the not-found toast shows and every company is marked.
        assertEquals(NOT_FOUND, ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 10; i++) {
            assertEquals(View.VISIBLE, companyIcon(i).getVisibility());
        }
    }

    @Test
    public void progressFillsTheFirstHalfOnAFirstEntryAndTheSecondHalfOnASecond() throws Exception {
        startSearch("0112345678901");
        ProgressBar progress = activity.findViewById(R.id.progressBar);
        // One miss and 4 s on the first entry stop the bar at 50 with its label, so a first entry
        // fills only the lower half.
        call("postMessage", false);
        idle(4000);
        assertEquals(50, progress.getProgress());
        assertEquals("50%", ((TextView) view(R.id.progressPercentage)).getText().toString());

        // Giving up on the first entry loads the second, which is LESCO again, and the bar then
        // climbs from 50 to 100 within 4 s.
        call("handleError");
        idle(1000);
        assertEquals(LESCO, shadowWebView.getLastLoadedUrl());
        call("postMessage", false);
        idle(50);
        assertTrue(progress.getProgress() > 50);
        idle(4000);
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void wrongCompanySkipsToTheNextEntryAndStopsAfterTheLast() throws Exception {
        startSearch("0112345678901");
        // Two errors in a row, before the 1 s delay runs, still move the index only to 1 and load
        // LESCO.
        call("handleError");
        call("handleError");
        idle(1000);
        assertEquals(LESCO, shadowWebView.getLastLoadedUrl());
        assertEquals(1, call("getCurrentUrlIndex"));
        call("handleError");
        idle(1000);
        assertEquals("https://bill.pitc.com.pk/gepcobill", shadowWebView.getLastLoadedUrl());
        // Entries 3 to 19 take 17 more errors and end on tescoBill, the last entry.
        for (int entry = 3; entry < 20; entry++) {
            call("handleError");
            idle(1000);
        }
        assertEquals("https://bill.pitc.com.pk/tescoBill", shadowWebView.getLastLoadedUrl());

        // An error on the last entry ends the search at once with the not-found toast; two seconds
        // later the toast count stands at two and every icon is marked.
        call("handleError");
        assertEquals(NOT_FOUND, ShadowToast.getTextOfLatestToast());
        idle(2000);
        assertEquals(2, ShadowToast.shownToastCount());
        for (int i = 0; i < 10; i++) {
            assertEquals(View.VISIBLE, companyIcon(i).getVisibility());
        }

        // Once the search has ended, a further error loads nothing new, and tescoBill is still the
        // last URL.
        call("handleError");
        idle(1000);
        assertEquals("https://bill.pitc.com.pk/tescoBill", shadowWebView.getLastLoadedUrl());

        // Finishing the start page resets the search, so the next error starts again at LESCO.
        client.onPageFinished(webView, START);
        call("handleError");
        idle(1000);
        assertEquals(LESCO, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backOnABillPageReturnsToTheStartPageAndElsewhereWalksHistory() throws Exception {
        startSearch("0112345678901");
        call("handleError");
        idle(1000);
        // With a bill page on top, back does not step through history: it loads the start page and
        // clears the index and the saved reference.
        shadowWebView.pushEntryToHistory("https://bill.pitc.com.pk/lescobill");
        activity.onBackPressed();
        assertEquals(START, shadowWebView.getLastLoadedUrl());
        assertEquals(0, call("getCurrentUrlIndex"));
        assertEquals("", call("getLastInputValue"));
        assertEquals(View.GONE, view(R.id.loadingOverlay).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // On any other page back walks WebView history; the reference was cleared, so a bill page
        // finished afterwards gets no search script.
        shadowWebView.pushEntryToHistory("file:///android_asset/no-internet.html");
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        client.onPageFinished(webView, LESCO);
        assertFalse(shadowWebView.getLastEvaluatedJavascript().contains("btnSearch"));
        assertFalse(activity.isFinishing());

        // On the start page back finishes the activity.
        shadowWebView.pushEntryToHistory(START);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorWithoutNetworkShowsTheOfflinePage() {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A host lookup failure while a network is active leaves the current page in place.
        client.onReceivedError(webView, MainActivityTest.request(LESCO), error);
        assertNotEquals("file:///android_asset/no-internet.html", shadowWebView.getLastLoadedUrl());

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // With no active network the same error loads the offline asset page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client.onReceivedError(webView, MainActivityTest.request(LESCO), error);
        assertEquals("file:///android_asset/no-internet.html", shadowWebView.getLastLoadedUrl());
    }

    /** As the start page does: it hands the reference on and opens the first company's page. */
    private void startSearch(String reference) throws Exception {
        call("setLastInputValue", reference);
        // The app handles the LESCO URL itself and loads it; onPageStarted then shows the loading
        // overlay and hides the WebView.
        client.shouldOverrideUrlLoading(webView, MainActivityTest.request(LESCO));
        assertEquals(LESCO, shadowWebView.getLastLoadedUrl());
        client.onPageStarted(webView, LESCO, null);
    }

    /**
     * Takes the first declared method with this name and argument count, without checking types,
     * and opens private ones with setAccessible. A boolean argument arrives boxed and invoke
     * unboxes it. Throws NoSuchMethodException when nothing matches.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : bill.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bill, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Moves the paused main looper's clock forward and runs each task that comes due in that span.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Each grid cell is a ViewGroup holding the company label as child 0 and its mark icon as
     * child 1.
     */
    private TextView companyText(int index) {
        return (TextView) ((ViewGroup) ((GridLayout) view(R.id.companyGrid)).getChildAt(index)).getChildAt(0);
    }

    private View companyIcon(int index) {
        return ((ViewGroup) ((GridLayout) view(R.id.companyGrid)).getChildAt(index)).getChildAt(1);
    }
}
