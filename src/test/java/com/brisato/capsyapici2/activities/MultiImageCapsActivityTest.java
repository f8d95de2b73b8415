/*
 * Tests the collage screen. A style dialog appears when the screen opens, and chooseStyle picks a
 * position in that list. Slots are reached by row and column through the layout. They are filled
 * either through a real SingleImageCapsActivity or by answerSlot faking its result. The save
 * button offers two items: item 0 writes the collage under Capsler in external storage and
 * finishes, and item 1 hands it to SaveActivity. A pause keeps the collage, so a new activity
 * restores it, and the replacement server counts collages under the install id.
 */
package com.brisato.capsyapici2.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import localserver.ReplacementServer;

import static com.brisato.capsyapici2.TestSupport.idleUntil;
import static com.brisato.capsyapici2.activities.SingleImageCapsActivityTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultiImageCapsActivityTest {

    /**
     * Positions in the style dialog's list, with DORTLU a two-by-two grid, USTUSTE a five-row
     * column, YANYANA one row and ALTILI2 two rows of three, as the tests below use them.
     */
    private static final int YANYANA = 0, USTUSTE = 1, DORTLU = 2, ALTILI2 = 4;

    @Test
    public void fillsAFourGridThroughTheSingleImageScreenRefusesAnEmptySlotRestoresAfterAPauseAndSavesTheCollageToAChosenPlaceAndAutomatically() throws Exception {
        // Kept so the statistics it has received can be read at the end.
        ReplacementServer server = ReplacementServer.start();
        ActivityController<MultiImageCapsActivity> controller = Robolectric.buildActivity(MultiImageCapsActivity.class).setup();
        MultiImageCapsActivity multi = controller.get();
        chooseStyle(DORTLU);

        // One solid colour per slot of the two-by-two grid, so a slot's centre pixel names its
        // picture.
        int[][] colours = {{Color.RED, Color.GREEN}, {Color.BLUE, Color.YELLOW}};
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 2; c++) {
                fillThroughSingleImageScreen(multi, r, c, picture("p" + r + c, 120, 90, colours[r][c]));
                assertEquals(colours[r][c], thumbnailColour(multi, r, c));
            }
        }

        // Remove the bottom right picture: its slot asks for a picture again and the collage is refused.
        slot(multi, 1, 1).performClick();
        // Item 0 of the list that a filled slot opens removes its picture.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertNull(thumbnailColourOrNull(multi, 1, 1));
        autoSave(multi);
        assertEquals(multi.getString(R.string.choseOne), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(multi.isFinishing());
        // Nothing is left under Capsler and nothing is said to be saved.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "Capsler").list().length);
        assertNotEquals(multi.getString(R.string.savedSuccessfully), ShadowToast.getTextOfLatestToast());

        fillThroughSingleImageScreen(multi, 1, 1, picture("p11b", 120, 90, Color.MAGENTA));
        colours[1][1] = Color.MAGENTA;

        // A pause saves the collage; a new screen restores it without asking for a style.
        controller.pause().stop().destroy();
        int dialogs = ShadowDialog.getShownDialogs().size();
        controller = Robolectric.buildActivity(MultiImageCapsActivity.class).setup();
        MultiImageCapsActivity restored = controller.get();
        // An unchanged dialog count means the restored screen did not ask for a style.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Kayıt Yeri Seç hands the collage to the save screen and counts it (code 1).
        String id = ExtrasActivity.id(restored);
        button(restored, 2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent toSave = shadowOf(restored).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), toSave.getComponent().getClassName());
        // The collage handed to the save screen is two 640-pixel columns wide, the same grid
        // layout as the file saved below.
        assertEquals(1280, BitmapFactory.decodeFile(toSave.getStringExtra("com.brisato.capsyapici2.extraSaveData")).getWidth());

        // The save screen's opening pauses the collage screen, which keeps the collage again.
        controller.pause();
        restored = Robolectric.buildActivity(MultiImageCapsActivity.class).setup().get();
        // Taken before and after the save, so a save that crosses midnight still matches one of
        // them.
        String before = today();
        autoSave(restored);
        String after = today();
        assertTrue(restored.isFinishing());
        File saved = collage();
        assertNotNull(saved);
        // Named day_month_year_hour_minute_second_Caps.png, the month counted from 1.
        assertTrue(saved.getName(), saved.getName().matches("(" + before + "|" + after + ")\\d+_\\d+_\\d+_Caps\\.png"));
        Bitmap merged = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(1280, merged.getWidth());
        assertEquals(960, merged.getHeight());
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 2; c++) {
                // Each slot covers 640 by 480 pixels, so slot (r, c) is centred at (c·640+320,
                // r·480+240). The bottom right slot is read at (960, 720).
                assertEquals(colours[r][c], merged.getPixel(c * 640 + 320, r * 480 + 240));
            }
        }
        // Two collages reported made, one of them saved automatically; the refused auto-save counts for neither.
        idleUntil(() -> count(server.statistics(), "1:" + id) == 2 && count(server.statistics(), "2:" + id) == 1);
    }

    @Test
    public void withoutAStyleSaveAsksForOneAnAllEmptyStripIsRefusedAndAStripDropsItsEmptySlots() throws Exception {
        MultiImageCapsActivity multi = Robolectric.buildActivity(MultiImageCapsActivity.class).setup().get();
        // Cancelling the first style dialog leaves the screen with no style, so the save button
        // asks for one.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        button(multi, 2).performClick();
        assertEquals(multi.getString(R.string.didNotChoseCapsStyle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        button(multi, 1).performClick();
        chooseStyle(USTUSTE);
        // Backing out of the single-image screen leaves the slot empty.
        slot(multi, 2, 0).performClick();
        // A cancelled result with no data is what backing out gives, and the slot must stay empty.
        shadowOf(multi).receiveResult(shadowOf(multi).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(thumbnailColourOrNull(multi, 2, 0));
        autoSave(multi);
        assertEquals(multi.getString(R.string.choseOne), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(multi.isFinishing());
        assertNull(collage());
        // All five rows of the strip are empty, so the save is refused and no collage is written.
        for (int r = 0; r < 5; r++) {
            assertNull(thumbnailColourOrNull(multi, r, 0));
        }

        button(multi, 1).performClick();
        chooseStyle(YANYANA);
        // A 200×100 picture scaled to the 480-pixel height is 960 wide, and a 100×200 one is 240
        // wide, giving 1200 in total. The empty slots 0, 2 and beyond take no width, so red is
        // centred at 480 and blue at 960+120=1080.
        answerSlot(multi, 0, 1, picture("wide", 200, 100, Color.RED));
        answerSlot(multi, 0, 3, picture("tall", 100, 200, Color.BLUE));
        autoSave(multi);
        assertTrue(multi.isFinishing());
        Bitmap merged = BitmapFactory.decodeFile(collage().getPath());
        assertEquals(960 + 240, merged.getWidth());
        assertEquals(480, merged.getHeight());
        assertEquals(Color.RED, merged.getPixel(480, 240));
        assertEquals(Color.BLUE, merged.getPixel(1080, 240));
    }

    @Test
    public void aPauseKeepsEachPictureInItsOwnSlotAndAPauseWithoutAStyleAsksForOneAgain() throws Exception {
        // This screen pauses before any style has been chosen.
        Robolectric.buildActivity(MultiImageCapsActivity.class).setup().pause();
        int dialogs = ShadowDialog.getShownDialogs().size();
        ActivityController<MultiImageCapsActivity> second = Robolectric.buildActivity(MultiImageCapsActivity.class).setup();
        // Exactly one more dialog means the next screen asks for a style again.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        chooseStyle(ALTILI2);
        answerSlot(second.get(), 0, 2, picture("red", 120, 90, Color.RED));
        answerSlot(second.get(), 1, 0, picture("blue", 120, 90, Color.BLUE));
        second.pause();

        dialogs = ShadowDialog.getShownDialogs().size();
        MultiImageCapsActivity third = Robolectric.buildActivity(MultiImageCapsActivity.class).setup().get();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Only the two answered slots hold pictures, so each picture must come back in its own
        // slot and the others stay empty.
        Integer[][] expected = {{null, null, Color.RED}, {Color.BLUE, null, null}};
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 3; c++) {
                assertEquals(r + "x" + c, expected[r][c], thumbnailColourOrNull(third, r, c));
            }
        }
        slot(third, 1, 2).performClick();
        Intent request = shadowOf(third).getNextStartedActivityForResult().intent;
        // The request for a slot carries that slot's row and column.
        assertEquals(1, request.getIntExtra(MultiImageCapsActivity.EXTRA_IMAGE_ROW, -1));
        assertEquals(2, request.getIntExtra(MultiImageCapsActivity.EXTRA_IMAGE_COLUMN, -1));
    }

    @Test
    public void aGridPhotoDeletedAfterItWasChosenStopsBothSavesWithAToastAndLeavesNoFile() throws Exception {
        MultiImageCapsActivity multi = Robolectric.buildActivity(MultiImageCapsActivity.class).setup().get();
        chooseStyle(DORTLU);
        File gone = picture("gone", 120, 90, Color.RED);
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 2; c++) {
                answerSlot(multi, r, c, r + c == 0 ? gone : picture("kept" + r + c, 120, 90, Color.BLUE));
            }
        }
        // The file is removed only after the slot has taken its path, so both save routes meet a
        // missing picture.
        assertTrue(gone.delete());
        // The temp folder that the single-image screen leaves behind when it fills a slot.
        new File(multi.getExternalFilesDir(null), "temp").mkdirs();

        autoSave(multi);
        // The automatic save must stop with the photo-not-found toast and leave Capsler empty.
        assertEquals(multi.getString(R.string.photoNotFound), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "Capsler").list().length);
        ShadowToast.reset();
        // Resetting the toasts and the started activities lets the save-screen route be checked on
        // its own.
        shadowOf(multi).clearNextStartedActivities();
        button(multi, 2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(multi.getString(R.string.photoNotFound), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(multi).getNextStartedActivity());
        assertFalse(multi.isFinishing());
    }

    /** Taps the empty slot, loads the picture in the single-image screen it opens, taps Add there and hands its result back. */
    private void fillThroughSingleImageScreen(MultiImageCapsActivity multi, int row, int column, File picture) throws Exception {
        slot(multi, row, column).performClick();
        Intent request = shadowOf(multi).getNextStartedActivityForResult().intent;
        assertEquals(SingleImageCapsActivity.class.getName(), request.getComponent().getClassName());
        // The request asks the single-image screen not to use its default temp file and names a
        // folder per slot, for example row 1 and column 0 give "<external files>/temp/1x0temp/".
        assertFalse(request.getBooleanExtra("useDefaultTempFile", true));
        assertEquals(multi.getExternalFilesDir(null) + "/temp/" + row + "x" + column + "temp/", request.getStringExtra("TEMP_FILE_PATH"));
        assertEquals(row, request.getIntExtra(MultiImageCapsActivity.EXTRA_IMAGE_ROW, -1));
        assertEquals(column, request.getIntExtra(MultiImageCapsActivity.EXTRA_IMAGE_COLUMN, -1));

        SingleImageCapsActivity single = Robolectric.buildActivity(SingleImageCapsActivity.class, request).setup().get();
        SingleImageScreen.loadAsGalleryPick(single, picture);
        Button add = (Button) single.findViewById(R.id.button_save);
        // In this mode the single-image screen's save button reads "add".
        assertEquals(single.getString(R.string.add), add.getText().toString());
        add.performClick();
        // The single-image screen finishes asynchronously, so the result is read only once it is
        // finishing.
        idleUntil(single::isFinishing);
        // Hands the single-image screen's result code and intent back as if the system had
        // delivered them.
        shadowOf(multi).receiveResult(request, shadowOf(single).getResultCode(), shadowOf(single).getResultIntent());
    }

    private static void chooseStyle(int which) {
        // Clicks position which in the list of the latest framework AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, 0);
    }

    /** Answers the slot's request as the single-image screen does: a picture's path with the slot's row and column. */
    private static void answerSlot(MultiImageCapsActivity multi, int row, int column, File picture) {
        slot(multi, row, column).performClick();
        Intent request = shadowOf(multi).getNextStartedActivityForResult().intent;
        // The answer uses result code 9, with the picture path under SaveActivity's data key and
        // the row and column extras.
        shadowOf(multi).receiveResult(request, 9, new Intent().putExtra(SaveActivity.EXTRA_DATA_PATH, picture.getPath())
                .putExtra(MultiImageCapsActivity.EXTRA_IMAGE_ROW, row).putExtra(MultiImageCapsActivity.EXTRA_IMAGE_COLUMN, column));
    }

    /** The save button (2) and the style button (1), which follow the rows. */
    private static View button(MultiImageCapsActivity multi, int fromEnd) {
        ViewGroup parent = multi.findViewById(R.id.multi_image_main_parent);
        // Counts from the end of the parent's children, where count−1 is the style button and
        // count−2 the save button.
        return parent.getChildAt(parent.getChildCount() - fromEnd);
    }

    private static void autoSave(MultiImageCapsActivity multi) {
        button(multi, 2).performClick();
        // Item 0 of the save list is the automatic save.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
    }

    private static ImageButton slot(MultiImageCapsActivity multi, int row, int column) {
        ViewGroup parent = multi.findViewById(R.id.multi_image_main_parent);
        ViewGroup slots = parent.getChildAt(row).findViewById(R.id.row_linear_layout_container);
        // Each row's container holds one child per column, and each child holds the thumbnail
        // button.
        return slots.getChildAt(column).findViewById(R.id.multi_image_image_thumbnail);
    }

    private static Integer thumbnailColourOrNull(MultiImageCapsActivity multi, int row, int column) {
        ImageButton slot = slot(multi, row, column);
        // An empty slot shows its placeholder with the CENTER scale type, so that type is taken to
        // mean no picture.
        if (slot.getScaleType() == ImageButton.ScaleType.CENTER) {
            return null;
        }
        Bitmap b = ((BitmapDrawable) slot.getDrawable()).getBitmap();
        // The centre pixel of the thumbnail's bitmap gives the picture's colour.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static int thumbnailColour(MultiImageCapsActivity multi, int row, int column) {
        Integer colour = thumbnailColourOrNull(multi, row, column);
        assertNotNull("slot " + row + "x" + column + " is empty", colour);
        return colour;
    }

    /** The collage written under Capsler, if any decodes. */
    private static File collage() {
        // listFiles gives null when the folder is missing, which counts as no collage.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Capsler").listFiles();
        if (files != null) {
            for (File f : files) {
                // The first file that decodes as an image is taken as the collage.
                if (BitmapFactory.decodeFile(f.getPath()) != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static String today() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1, and no field is zero-padded, matching the
        // saved file's name.
        return now.get(Calendar.DAY_OF_MONTH) + "_" + (now.get(Calendar.MONTH) + 1) + "_" + now.get(Calendar.YEAR) + "_";
    }

    private static File picture(String name, int width, int height, int colour) throws Exception {
        // The same colour for both halves makes the picture one solid colour, written under DCIM.
        return TestSupport.png(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name + ".png"), width, height, colour, colour);
    }
}
