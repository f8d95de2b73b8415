package com.brisato.capsyapici2.activities;

import android.view.ViewGroup;
import android.widget.ProgressBar;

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
    public void overlayShowsWhileTheContestLoadsAndGoesOnceItIsIn() throws Exception {
        ReplacementServer.start();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
        ViewGroup root = (ViewGroup) game.findViewById(R.id.game_root_view);
        // The worker's "done" waits on the main looper, which has not run yet.
        assertEquals(1, root.getChildCount());
        ViewGroup overlay = (ViewGroup) root.getChildAt(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        assertTrue(overlay.getChildAt(0) instanceof ProgressBar);
        assertTrue("taps meant for the screen below are taken", overlay.isClickable());

        TestSupport.idleUntil(() -> root.getChildCount() == 0);
    }
}
