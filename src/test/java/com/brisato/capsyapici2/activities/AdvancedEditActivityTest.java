/*
 * Drives the image editor under Robolectric, with SurfaceHost standing in for its drawing surface.
 * A two-colour PNG is written and the editor is opened on its path. The test then draws a
 * rectangle, undoes it and taps save, comparing rendered frames at each step. Last, it waits for
 * the threads the save started and checks that the file on disk is byte-for-byte unchanged, the
 * screen is still open and save is disabled. open and editor are public and static, so other test
 * classes can reach the editor the same way.
 */
package com.brisato.capsyapici2.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.TestSupport;
import com.brisato.capsyapici2.views.AdvancedEditView;
import com.brisato.capsyapici2.views.SurfaceHost;

import localserver.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceHost.class)
public class AdvancedEditActivityTest {

    /** Opens the editor on the image at path, as the screens that start it do. */
    public static AdvancedEditActivity open(File image) throws IOException {
        // Started before setup() runs the activity's lifecycle, so the server is already up for
        // anything the activity requests while it starts.
        ReplacementServer.start();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AdvancedEditActivity.class)
                .putExtra(AdvancedEditActivity.EXTRA_IMAGE_TO_EDIT, image.getPath());
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // layout and its editor view exist when this returns.
        return Robolectric.buildActivity(AdvancedEditActivity.class, i).setup().get();
    }

    /**
     * Looks only at direct children of rlMain and returns the first AdvancedEditView. A nested
     * editor is not found, and having none fails the test with an AssertionError.
     */
    public static AdvancedEditView editor(AdvancedEditActivity a) {
        ViewGroup main = a.findViewById(R.id.rlMain);
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof AdvancedEditView) {
                return (AdvancedEditView) main.getChildAt(i);
            }
        }
        throw new AssertionError("no editor view");
    }

    @Test
    public void rectangleLandsOnTheEditsUndoTakesItOffAndThePremiumServerKeepsSaveRefused() throws Exception {
        // The image is 200 by 100, with a blue top half and a green bottom half (the default
        // colours of png).
        File image = TestSupport.png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "edit.png"), 200, 100);
        // The bytes as first written, for comparing with the file after the save attempt.
        byte[] written = Files.readAllBytes(image.toPath());
        // A snapshot of the live threads, so that threads started by the save can later be told
        // apart by set difference.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());

        AdvancedEditActivity a = open(image);
        AdvancedEditView view = editor(a);
        SurfaceHost.give(view, 400, 600);
        // This frame is taken before any tool is used, and every later frame is compared with it.
        Bitmap plain = SurfaceHost.frame(view);

        a.findViewById(R.id.btnRect).performClick();
        // A drag from (100, 250) to (300, 350). The checks below read (100, 300) on the left edge
        // and (200, 250) on the top edge, which must change, and (200, 300) at the centre, which
        // must not, so the rectangle is an outline rather than filled.
        SurfaceHost.drag(view, 100, 250, 300, 350);
        // Runs the main looper until SurfaceHost counts three posts for the view, so the
        // rectangle's frame exists before it is read.
        TestSupport.idleUntil(() -> SurfaceHost.posts(view) == 3);
        Bitmap drawn = SurfaceHost.frame(view);
        assertNotEquals(plain.getPixel(100, 300), drawn.getPixel(100, 300));
        assertNotEquals(plain.getPixel(200, 250), drawn.getPixel(200, 250));
        assertEquals(plain.getPixel(200, 300), drawn.getPixel(200, 300));

        a.findViewById(R.id.btnUndo).performClick();
        // sameAs compares every pixel, so undo must bring back exactly the frame from before the
        // drag.
        assertTrue(SurfaceHost.frame(view).sameAs(plain));

        a.findViewById(R.id.btnSave).performClick();
        // the premium checks run on the activity's own threads: wait until they have ended
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Leaves only the threads started since the snapshot.
        started.removeAll(before);
        // Keeps only the default "Thread-N" names that unnamed Java threads get, and drops threads
        // with other names.
        started.removeIf(t -> !t.getName().startsWith("Thread-"));
        // The loop idles the main looper on each pass, so anything these threads post back is
        // handled before they are counted as done.
        TestSupport.idleUntil(() -> started.stream().noneMatch(Thread::isAlive));
        // The written bytes must be unchanged and the activity still open, showing that the
        // refused save wrote nothing and did not close the screen.
        assertArrayEquals(written, Files.readAllBytes(image.toPath()));
        assertFalse(a.isFinishing());
        assertFalse(a.findViewById(R.id.btnSave).isEnabled());
    }
}
