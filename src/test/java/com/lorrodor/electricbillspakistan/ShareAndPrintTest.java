/*
 * Checks MainActivity's share and download buttons under two shadows. LaidOutWebView lets the
 * WebView take a real size, so there is something to capture, and RecordingPrintManager keeps what
 * the app passes to print. The share test checks the chooser's stream URI and the file written to
 * the cache, and the print test reads the recorded job name and attributes.
 */
package com.lorrodor.electricbillspakistan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShareAndPrintTest.LaidOutWebView.class, ShareAndPrintTest.RecordingPrintManager.class})
public class ShareAndPrintTest {

    @Test
    public void shareSendsAScreenshotThroughTheFileProvider() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the layout pass run so the WebView gets its frame.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the layout pass gave the WebView a nonzero width before the screenshot is taken
        // from it.
        assertTrue(((WebView) activity.findViewById(R.id.webView)).getWidth() > 0);

        activity.findViewById(R.id.shareButton).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream goes through the FileProvider authority and names the file written under
        // cache/images.
        assertEquals(Uri.parse("content://com.lorrodor.electricbillspakistan.provider/images/screenshot.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        File screenshot = new File(activity.getCacheDir(), "images/screenshot.png");
        assertTrue(screenshot.length() > 0);
    }

    @Test
    public void downloadPdfPrintsOnLegalPaperWithoutMargins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnDownloadPdf).performClick();

        // The recorded job is on Legal paper with no margins and a horizontal resolution of 600
        // dpi.
        assertEquals("Electric Bills Pakistan Document", RecordingPrintManager.jobName);
        assertEquals(PrintAttributes.MediaSize.NA_LEGAL, RecordingPrintManager.attributes.getMediaSize());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, RecordingPrintManager.attributes.getMinMargins());
        assertEquals(600, RecordingPrintManager.attributes.getResolution().getHorizontalDpi());
    }

    /** Robolectric's WebView never takes a size: this lets View's own setFrame run. */
    @Implements(WebView.class)
    public static class LaidOutWebView extends ShadowWebView {
        /**
         * Set by Robolectric to the WebView this shadow belongs to.
         */
        @RealObject
        private WebView realWebView;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Calls View's own setFrame through the reflector rather than the shadowed one, so the
            // WebView keeps the bounds that layout gives it.
            return reflector(ViewReflector.class, realWebView).setFrame(left, top, right, bottom);
        }
    }

    // @Direct makes the call skip shadows and run View's real method.
    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** Robolectric has no print service: this records the job that the app hands to it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so the test can read them after the click; each print call overwrites them.
         */
        static String jobName;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
            jobName = printJobName;
            attributes = printAttributes;
            // No PrintJob is made; the caller gets null.
            return null;
        }
    }
}
