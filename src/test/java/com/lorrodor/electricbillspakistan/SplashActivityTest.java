package com.lorrodor.electricbillspakistan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as a user does: its launcher, then Continue to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherShowsContinueWhenTheAdFailsAndContinueOpensTheMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        View continueButton = splash.findViewById(R.id.continueButton);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());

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
}
