/*
 * Checks what Duyuru.doAction starts on a plain Activity for each action type. The nothing and
 * game types start nothing. The internet type starts an ACTION_VIEW intent whose data is the link.
 * Types 3 and -1 are treated as unknown: they throw UnsupportedOperationException and start
 * nothing.
 */
package com.brisato.capsyapici2.models;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Duyuru.doAction, what a tap on an announcement does, for each action type. */
@RunWith(RobolectricTestRunner.class)
public class DuyuruTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own activity and sees only
     * the intents it started itself.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void onlyALinkOpensSomething() {
        duyuru(Duyuru.ACTION_NOTHING).doAction(activity);
        duyuru(Duyuru.ACTION_GAME).doAction(activity);
        // One null check covers both calls above: neither of them may have started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        duyuru(Duyuru.ACTION_INTERNET).doAction(activity);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://www.orneksoft.example/duyuru"), opened.getData());
    }

    @Test
    public void anUnknownTypeThrowsAndOpensNothing() {
        // Both values must throw; if doAction returns normally, fail reports which type got
        // through.
        for (int type : new int[] {3, -1}) {
            try {
                duyuru(type).doAction(activity);
                fail("action type " + type);
            } catch (UnsupportedOperationException expected) {
            }
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Every Duyuru gets the same link, so only the action type differs between cases.
     */
    private static Duyuru duyuru(int type) {
        Duyuru d = new Duyuru();
        d.setActionType(type);
        d.setActionLink("http://www.orneksoft.example/duyuru");
        return d;
    }
}
