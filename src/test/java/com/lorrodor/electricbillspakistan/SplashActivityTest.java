package com.lorrodor.electricbillspakistan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void continueShowsWhenTheAdFailsAndOpensTheMainScreen() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        View continueButton = splash.findViewById(R.id.continueButton);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());

        continueButton.performClick();

        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(true, splash.isFinishing());
    }
}
