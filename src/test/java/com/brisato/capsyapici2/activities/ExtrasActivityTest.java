/*
 * Checks the extras screen and the two static helpers that other screens rely on. The screen shows
 * the per-install id, and its contest button starts GameActivity. id must stay the same across
 * calls and new activities, be stored under PREF_UNIQUE_ID, and change only once the preferences
 * are cleared. stringToDate must round-trip the server's format, and its fallback for unreadable
 * input must fail the 31-day rule that withinThirtyOneDays copies.
 */
package com.brisato.capsyapici2.activities;

import android.content.Context;
import android.widget.TextView;

import com.brisato.capsyapici2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The extras screen, and the id and date rules it and the premium check rest on. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasActivityTest {

    /**
     * The application context, whose preferences file is the one the activity and id() read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheIdAndOpensTheContest() {
        ExtrasActivity extras = Robolectric.buildActivity(ExtrasActivity.class).setup().get();
        // The shown text must equal a direct call of id(), since both read the same preference.
        assertEquals(ExtrasActivity.id(context), ((TextView) extras.findViewById(R.id.txt_user_id)).getText().toString());

        extras.findViewById(R.id.btn_contest).performClick();
        // getNextStartedActivity returns the intent given to startActivity, and only its target
        // class is compared.
        assertEquals(GameActivity.class.getName(), shadowOf(extras).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void idIsStableAcrossCallsAndKeptInThePreferences() {
        String id = ExtrasActivity.id(context);
        assertEquals(id, ExtrasActivity.id(context));
        // The preference is read with the literal file and key names to prove where the id is
        // kept.
        assertEquals(id, context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE).getString("PREF_UNIQUE_ID", null));
        ExtrasActivity again = Robolectric.buildActivity(ExtrasActivity.class).setup().get();
        assertEquals(id, ((TextView) again.findViewById(R.id.txt_user_id)).getText().toString());

        // A new install (no preferences) gets another id.
        context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE).edit().clear().commit();
        // Once the preferences are cleared, id() finds null and stores a new random UUID. It would
        // only match the old one if the random UUID repeated.
        assertNotEquals(id, ExtrasActivity.id(context));
    }

    @Test
    public void stringToDateParsesTheServersDatetimeAndGivesTooOldForGarbage() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Formatting and parsing use the same pattern, locale and default time zone, so the round
        // trip gives back the string.
        assertEquals("2026-12-03 18:45:07", format.format(ExtrasActivity.stringToDate("2026-12-03 18:45:07")));
        // The time one day ago, written in the server's format, must be accepted as recent.
        String yesterday = format.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
        assertTrue(withinThirtyOneDays(ExtrasActivity.stringToDate(yesterday)));

        // AdvancedEditActivity reads "nodate" when nothing is stored.
        for (String bad : new String[] {"nodate", "", "03.12.2026 18:45", "2026-12-03"}) {
            // None of these strings matches the whole pattern, so each falls back to the epoch,
            // which is decades older than 31 days.
            assertFalse(bad, withinThirtyOneDays(ExtrasActivity.stringToDate(bad)));
        }
    }

    /** AdvancedEditActivity.checkSubDate's rule: fewer than 31 whole days old. */
    private static boolean withinThirtyOneDays(Date d) {
        // DAYS.convert truncates, so 30 days and 23 hours counts as 30 and passes, while 31 whole
        // days fails.
        return TimeUnit.DAYS.convert(new Date().getTime() - d.getTime(), TimeUnit.MILLISECONDS) < 31;
    }
}
