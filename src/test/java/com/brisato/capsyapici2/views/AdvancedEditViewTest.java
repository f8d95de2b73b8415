/*
 * Drives the advanced editor's SurfaceView under the SurfaceHost shadow, which records each frame
 * the view posts. A surface exists only after SurfaceHost.give; before that, lockCanvas returns
 * null. One test stamps two texts, draws a stroke, adds a rectangle and checks that undo brings
 * back the exact frame from before the rectangle. Others check that strokes made before the
 * surface exists break nothing, that the draw thread starts and ends with the screen, how a pinch
 * zooms, and how the image is fitted to a surface size. Waits count frames (posts) or canvas
 * requests (locks), because drawing happens off the test thread.
 */
package com.brisato.capsyapici2.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.TestSupport;
import com.brisato.capsyapici2.activities.AdvancedEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static com.brisato.capsyapici2.activities.AdvancedEditActivityTest.editor;
import static com.brisato.capsyapici2.activities.AdvancedEditActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Without this shadow no canvas is ever handed out, so no frame could be read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceHost.class)
public class AdvancedEditViewTest {

    /**
     * The colour the frame shows where the image does not cover it.
     */
    private static final int BACKGROUND = Color.parseColor("#84acb8");

    /**
     * Writes a w x h picture with a blue top half and a green bottom half to the cache and opens
     * the editor on it.
     */
    private AdvancedEditActivity editImage(int w, int h) throws Exception {
        return open(TestSupport.png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "edit.png"), w, h));
    }

    private void stamp(AdvancedEditActivity a, String text, float x, float y) throws Exception {
        a.findViewById(R.id.btnText).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_change_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's confirm work run before the tap that places the text.
        shadowOf(Looper.getMainLooper()).idle();
        AdvancedEditView view = editor(a);
        int posts = SurfaceHost.posts(view);
        // The same start and end point makes a down, one move and an up at (x, y), which acts as a
        // tap.
        SurfaceHost.drag(view, x, y, x, y);
        // The tap yields two frames; waiting for both keeps the next stamp or stroke from
        // overlapping this drawing.
        TestSupport.idleUntil(() -> SurfaceHost.posts(view) == posts + 2);
        a.findViewById(R.id.btnText).performClick(); // the tool off again
    }

    @Test
    public void undoRedrawsEveryEarlierTextStampWithItsOwnTextAndEveryStrokeWhole() throws Exception {
        AdvancedEditActivity a = editImage(200, 100);
        AdvancedEditView view = editor(a);
        // The surface is given before anything is drawn, so every step below posts frames.
        SurfaceHost.give(view, 400, 600);
        Bitmap plain = SurfaceHost.frame(view);

        stamp(a, "WWWW", 100, 300);
        stamp(a, "ii", 100, 380);
        Bitmap stamped = SurfaceHost.frame(view);
        assertFalse(stamped.sameAs(plain));
        // A free-hand stroke through five points: undo replays every one of its segments.
        a.findViewById(R.id.btnPencil).performClick();
        SurfaceHost.drag(view, 30, 220, 120, 260, 200, 230, 300, 280, 370, 240);
        // An absolute count since the surface was given, covering the two stamps and the stroke.
        TestSupport.idleUntil(() -> SurfaceHost.posts(view) == 9);
        Bitmap stroked = SurfaceHost.frame(view);
        assertFalse(stroked.sameAs(stamped));

        a.findViewById(R.id.btnRect).performClick();
        SurfaceHost.drag(view, 20, 210, 380, 390);
        TestSupport.idleUntil(() -> SurfaceHost.posts(view) == 11);
        a.findViewById(R.id.btnUndo).performClick();
        // No wait follows the undo click, so this expects undo's redraw to be posted by the time
        // performClick returns.
        assertTrue(SurfaceHost.frame(view).sameAs(stroked));
    }

    @Test
    public void strokesBeforeTheSurfaceExistsCrashNothingLaterOnesShowAndTheDrawThreadEndsWithTheScreen() throws Exception {
        // A baseline count, so the checks below hold whatever draw threads already run.
        int threads = TestSupport.liveThreads("DRAW_THREAD");
        File image = TestSupport.png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "edit.png"), 200, 100);
        // No SurfaceHost.give here, so the view has no surface yet.
        ActivityController<AdvancedEditActivity> screen = Robolectric.buildActivity(AdvancedEditActivity.class,
                new Intent().putExtra(AdvancedEditActivity.EXTRA_IMAGE_TO_EDIT, image.getPath())).setup();
        AdvancedEditView view = editor(screen.get());
        screen.get().findViewById(R.id.btnPencil).performClick();
        int locks = SurfaceHost.locks(view);
        SurfaceHost.drag(view, 30, 220, 120, 260, 200, 230);
        // Without a surface each request gets a null canvas; the stroke must produce two requests
        // and no crash, since posting a null canvas throws in SurfaceHost.
        TestSupport.idleUntil(() -> SurfaceHost.locks(view) == locks + 2);

        SurfaceHost.give(view, 400, 600);
        Bitmap plain = SurfaceHost.frame(view);
        int posts = SurfaceHost.posts(view);
        SurfaceHost.drag(view, 30, 300, 120, 340, 200, 310);
        TestSupport.idleUntil(() -> SurfaceHost.posts(view) == posts + 2);
        assertFalse(SurfaceHost.frame(view).sameAs(plain));
        // While the screen lives, exactly one draw thread more than before.
        assertEquals(threads + 1, TestSupport.liveThreads("DRAW_THREAD"));

        screen.destroy();
        // After destroy, the draw thread must end, bringing the count back to the baseline.
        TestSupport.idleUntil(() -> TestSupport.liveThreads("DRAW_THREAD") == threads);
    }

    @Test
    public void aPinchZoomsByTheFingerSpreadAndAThirdFingerLiftingMidPinchBreaksNothing() throws Exception {
        AdvancedEditView view = editor(editImage(200, 100));
        SurfaceHost.give(view, 400, 600);
        float before = view.scale;
        touch(view, MotionEvent.ACTION_DOWN, 0, 100, 100);
        // Fingers 0 and 1 start 100 apart along x.
        touch(view, MotionEvent.ACTION_POINTER_DOWN, 1, 100, 100, 200, 100);
        touch(view, MotionEvent.ACTION_POINTER_DOWN, 2, 100, 100, 200, 100, 150, 300);
        // A third finger lifting mid-pinch; the POINTER_UP event still lists all three fingers.
        touch(view, MotionEvent.ACTION_POINTER_UP, 2, 100, 100, 200, 100, 150, 300);
        // Finger 1 moves to x 300, so the spread grows from 100 to 200 and the scale doubles.
        touch(view, MotionEvent.ACTION_MOVE, 0, 100, 100, 300, 100);
        assertEquals(2 * before, view.scale, 0.001);
    }

    /** One event of the fingers at the given points; index is the finger the action is about. */
    private static void touch(View view, int action, int index, float... xy) {
        // xy holds one (x, y) pair per finger, and each finger's id is its index.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xy[2 * i];
            points[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // The finger index is packed into the action's pointer-index bits, as Android does for
        // POINTER_DOWN and POINTER_UP.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                fingers.length, fingers, points, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The frame shows colour at (x, y): the image's top half (blue), bottom half (green) or the background. */
    private static void shows(Bitmap frame, int x, int y, int colour) {
        // Hex strings make a failing colour readable in the message.
        assertEquals("at " + x + "," + y, Integer.toHexString(colour), Integer.toHexString(frame.getPixel(x, y)));
    }

    @Test
    public void surfaceFitsTheImageByTheSmallerRatioCentredByItAndRefitsAfreshOnANewSize() throws Exception {
        AdvancedEditView view = editor(editImage(200, 100));

        // 800x300: width would give 4, height gives 3, so the image fills 600x300 from the top
        SurfaceHost.give(view, 800, 300);
        Bitmap f = SurfaceHost.frame(view);
        shows(f, 300, 5, Color.BLUE);
        shows(f, 300, 295, Color.GREEN);
        shows(f, 595, 150, Color.GREEN);
        // x 605 is just past the image's right edge at 600, so the image starts at x 0 rather than
        // centred across 800.
        shows(f, 605, 150, BACKGROUND);

        // 400x600: scale 2 from scratch, 400x200 centred at 200..400
        SurfaceHost.give(view, 400, 600);
        f = SurfaceHost.frame(view);
        // y 195 is just above the image's top edge at 200; the scale is taken from the new size
        // alone, not from the earlier 3.
        shows(f, 200, 195, BACKGROUND);
        shows(f, 200, 205, Color.BLUE);
        shows(f, 395, 395, Color.GREEN);
        // y 405 is just below the image's bottom edge at 400.
        shows(f, 200, 405, BACKGROUND);
    }
}
