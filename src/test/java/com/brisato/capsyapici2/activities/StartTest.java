/*
 * Walks the app's start-up through Robolectric. The splash screen starts the terms screen and
 * finishes itself. The terms screen's accept button starts out hidden and shows only once the
 * screen is started, resumed, made visible and the main looper has run. A tap on the button then
 * starts the main menu and finishes the terms screen.
 */
package com.brisato.capsyapici2.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brisato.capsyapici2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashHandsOnToTermsWhoseAcceptButtonAppearsOnceTheAdReportsAndOpensTheMenu() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the work queued on the main looper; the splash's start of the next screen is read
        // only after this.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashScerenActivityTerm.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Only created, not started, so the accept button's state can be seen before the screen
        // comes to the front; the splash's intent is passed on unchanged.
        ActivityController<SplashScerenActivityTerm> terms = Robolectric.buildActivity(SplashScerenActivityTerm.class, next).create();
        View accept = terms.get().findViewById(R.id.ibAccept);
        assertEquals(View.GONE, accept.getVisibility());
        terms.start().resume().visible();
        // The button turns visible only after this idle, not from resume alone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, accept.getVisibility());

        accept.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(terms.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(terms.get().isFinishing());
    }
}
