package com.brisato.capsyapici2.utils;

import android.content.Context;

import com.brisato.capsyapici2.TestSupport;
import com.brisato.capsyapici2.activities.ExtrasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.ReplacementServer;

import static org.junit.Assert.assertEquals;

/**
 * What a saved caps reports to the statistics server (code 4 asks whether the user is known,
 * 3 registers, 0/1 count a single/multi-image caps, 2 the auto-save). Each worker sends its
 * records in turn, so once its last record is in, all of them are.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newUserIsRegisteredBeforeTheUsageRecordAndAKnownOneIsNot() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        String id = ExtrasActivity.id(context); // new in each test: a new user

        StatisticsHelper.onSingleImageCapsSaved(context, false);
        assertEquals(Arrays.asList("4", "3", "0"), codesOnceIn(server, id, 3));

        StatisticsHelper.onSingleImageCapsSaved(context, false);
        assertEquals(Arrays.asList("4", "3", "0", "4", "0"), codesOnceIn(server, id, 5));
    }

    @Test
    public void multiImageAndAutoSaveAreReportedAfterTheUserIsConnected() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        String id = ExtrasActivity.id(context);

        StatisticsHelper.onMultiImageCapsSaved(context, true);
        assertEquals(Arrays.asList("4", "3", "1", "2"), codesOnceIn(server, id, 4));
    }

    @Test
    public void twoSavesAtOnceBothReachTheServer() throws Exception {
        // Their workers run side by side and share one HTTP client.
        ReplacementServer server = ReplacementServer.start();
        String id = ExtrasActivity.id(context);

        StatisticsHelper.onSingleImageCapsSaved(context, false);
        StatisticsHelper.onMultiImageCapsSaved(context, false);
        TestSupport.idleUntil(() -> codes(server, id).containsAll(Arrays.asList("0", "1")));
    }

    /** The codes the server recorded for this user, once the worker's last one is in. */
    private static List<String> codesOnceIn(ReplacementServer server, String id, int count) throws Exception {
        TestSupport.idleUntil(() -> codes(server, id).size() >= count);
        return codes(server, id);
    }

    private static List<String> codes(ReplacementServer server, String id) {
        List<String> codes = new ArrayList<>();
        for (String s : server.statistics()) {
            if (s.endsWith(":" + id)) {
                codes.add(s.substring(0, s.indexOf(':')));
            }
        }
        return codes;
    }
}
