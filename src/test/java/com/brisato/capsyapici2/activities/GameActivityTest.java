/*
 * Builds GameActivity with create() alone, so the main looper has not yet run. At that point the
 * root holds the content plus a full-height, clickable overlay with a progress bar, and the info
 * text is empty. After idling until the overlay is gone, the info text must show the served
 * contest's text, award and days left.
 */
package com.brisato.capsyapici2.activities;

import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void overlayShowsWhileTheContestLoadsThenTheContestIsShown() throws Exception {
        ReplacementServer.start();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
        ViewGroup root = (ViewGroup) game.findViewById(R.id.game_root_view);
        // The worker's "done" waits on the main looper, which has not run yet.
        assertEquals(2, root.getChildCount());
        // The overlay is the second child, so it is drawn above the content.
        ViewGroup overlay = (ViewGroup) root.getChildAt(1);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        assertTrue(overlay.getChildAt(0) instanceof ProgressBar);
        assertTrue("taps meant for the screen below are taken", overlay.isClickable());

        TextView info = (TextView) game.findViewById(R.id.contest_info);
        assertEquals("", info.getText().toString());

        // Each idle runs the worker's posted completion, and a single child left means the overlay
        // has been removed.
        TestSupport.idleUntil(() -> root.getChildCount() == 1);
        // stubs/data/contest.json: an active contest, its text, award and days left shown.
        String shown = info.getText().toString();
        assertTrue(shown, shown.contains("Haftanın en komik capsini yap, ödülü kap!"));
        assertTrue(shown, shown.contains("Bir yıllık premium üyelik"));
        assertTrue(shown, shown.contains("12"));
    }
}
