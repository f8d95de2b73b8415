/*
 * Tests the single-image screen end to end under Robolectric. Before each test all six settings
 * sections are marked expanded in shared preferences. Each test opens the screen, picks an image
 * through the change-image dialog and waits in preview(), which returns only once the info text
 * reads previewReloaded. Colour, value and text dialogs are filled through their views and
 * confirmed with ok(), which idles the main looper so the positive-button listener runs before the
 * next preview. Assertions read pixels with Pixels.near and Pixels.box and check written files,
 * toasts, dialogs and the replacement server's records.
 */
package com.brisato.capsyapici2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androselva.android.widget.VerticalSeekBar;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import localserver.ReplacementServer;

import static com.brisato.capsyapici2.Pixels.box;
import static com.brisato.capsyapici2.Pixels.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The single-image screen, driven as a person would: input images are PNGs the test draws (blue
 * top half, green bottom half), the caps is read from the screen's preview, saves from the files
 * written and the replacement server's records.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleImageCapsActivityTest {

    /**
     * The application context, used for resources, the cache directory and preferences outside any
     * one activity.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can pause, resume, change configuration and destroy the same screen; open
     * replaces both fields.
     */
    private ActivityController<SingleImageCapsActivity> controller;
    private SingleImageCapsActivity activity;

    @Before
    public void expandAllSections() {
        // Sets each of the six "<name>SettingsHidden" flags to false, so the screen starts with
        // every settings section expanded.
        SharedPreferences.Editor prefs = app.getSharedPreferences(app.getString(R.string.sharedPrefKey), Context.MODE_PRIVATE).edit();
        for (String s : new String[] {"image", "text", "color", "value", "strpos", "txtpos"}) {
            prefs.putBoolean(s + "SettingsHidden", false);
        }
        // commit() writes synchronously, so the values are in place before open builds the screen.
        prefs.commit();
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(SingleImageCapsActivity.class, intent).setup();
        activity = controller.get();
    }

    private File input(String name, int w, int h) throws Exception {
        return TestSupport.png(new File(app.getCacheDir(), name), w, h);
    }

    private void pick(File file) {
        // Change-image shows a list dialog; its item 0 must lead to a GET_CONTENT gallery request.
        click(R.id.btn_change_image);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // Answers with a file URI and does not wait; the next preview() call waits for the reload.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits for the screen to render its preview and returns a copy of the caps it shows. */
    private Bitmap preview() throws Exception {
        // Polls until the info text reads previewReloaded; the copy keeps later renders from
        // altering the bitmap the test holds.
        TestSupport.idleUntil(() -> {
            TextView info = (TextView) activity.findViewById(R.id.text_preview_info);
            return info != null && info.getText().toString().equals(app.getString(R.string.previewReloaded));
        });
        ImageView view = (ImageView) activity.findViewById(R.id.single_caps_preview);
        return ((BitmapDrawable) view.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses OK; the dialog hands the click to its listener through the main looper. */
    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the red, green and blue bars to the colour's channels, then confirms the dialog.
     */
    private void setColor(int button, int color) {
        click(button);
        AlertDialog d = dialog();
        ((SeekBar) d.findViewById(R.id.seek_bar_red)).setProgress(Color.red(color));
        ((SeekBar) d.findViewById(R.id.seek_bar_green)).setProgress(Color.green(color));
        ((SeekBar) d.findViewById(R.id.seek_bar_blue)).setProgress(Color.blue(color));
        ok(d);
    }

    /** Presses save and picks an item of the "what to do" list: 0 saves automatically, 1 chooses a place. */
    private void save(int item) throws Exception {
        click(R.id.button_save);
        // Polls until the latest dialog is the showing whatToDo list, then taps the item and runs
        // the work it posts.
        TestSupport.idleUntil(() -> dialog().isShowing() && app.getString(R.string.whatToDo).equals(shadowOf(dialog()).getTitle().toString()));
        shadowOf(dialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setValue(int button, int value) {
        click(button);
        AlertDialog d = dialog();
        // The value is typed into the dialog's edit field and applied when OK is pressed.
        EditText edit = d.findViewById(R.id.edit_value);
        edit.requestFocus();
        edit.setText(String.valueOf(value));
        ok(d);
    }

    @Test
    public void pickedImageLoadsWithASixthStripeAndTextColoursAndSizesChangeTheCaps() throws Exception {
        open(new Intent());
        // A 600x600 pick renders 700 tall: a 600 / 6 = 100 px stripe below the image.
        pick(input("pick.png", 600, 600));
        Bitmap caps = preview();
        assertEquals(600, caps.getWidth());
        assertEquals(700, caps.getHeight());
        // (5, 605) lies in the stripe, which starts red.
        assertTrue(near(caps, 5, 5, Color.BLUE) && near(caps, 5, 595, Color.GREEN) && near(caps, 5, 605, Color.RED));
        // The fifth value of box is read as a pixel count; zero white pixels means no text has
        // been drawn yet.
        assertEquals(0, box(caps, Color.WHITE)[4]);

        click(R.id.btn_change_text);
        ((EditText) dialog().findViewById(R.id.edit_text_change_text)).setText("HI");
        ok(dialog());
        int[] text = box(preview(), Color.WHITE);
        // White text appears with its top (index 1) below 600, inside the stripe.
        assertTrue(text[4] > 0 && text[1] > 600);

        setColor(R.id.btn_change_stripe_color, Color.YELLOW);
        setColor(R.id.btn_change_text_color, Color.BLACK);
        caps = preview();
        assertTrue(near(caps, 5, 695, Color.YELLOW));
        // After the colour changes no white is left, and the count of black text pixels is kept
        // for comparison.
        assertEquals(0, box(caps, Color.WHITE)[4]);
        int smallText = box(caps, Color.BLACK)[4];
        assertTrue(smallText > 0);

        // A 200 px stripe makes the caps 600 + 200 = 800 tall; at size 180 the text covers more
        // than twice as many black pixels.
        setValue(R.id.btn_change_stripe_height, 200);
        setValue(R.id.btn_change_text_size, 180);
        caps = preview();
        assertEquals(800, caps.getHeight());
        assertTrue(near(caps, 5, 795, Color.YELLOW));
        assertTrue(box(caps, Color.BLACK)[4] > 2 * smallText);
    }

    @Test
    public void stripePositionAlignmentFontAndTextPositionChangeTheCapsAndTheDialogPreviewAlike() throws Exception {
        open(new Intent());
        pick(input("pick.png", 600, 600));
        preview();
        click(R.id.btn_change_text);
        ((EditText) dialog().findViewById(R.id.edit_text_change_text)).setText("HI");
        ok(dialog());

        // The toggle moves the stripe to the top: red in rows 0 to 99, the image below it, so
        // green reaches row 695.
        click(R.id.toggleStripePos);
        Bitmap caps = preview();
        assertTrue(near(caps, 5, 5, Color.RED) && near(caps, 5, 105, Color.BLUE) && near(caps, 5, 695, Color.GREEN));
        int[] centre = box(caps, Color.WHITE);
        // The text's bottom (index 3) stays within the 100 px stripe, and left plus right sum to
        // about 600, so it is centred within 6 px.
        assertTrue(centre[3] < 100 && Math.abs(centre[0] + centre[2] - 600) <= 6);

        click(R.id.btn_change_typeface);
        dialog().findViewById(R.id.text_format_align_left).performClick();
        ok(dialog());
        int[] left = box(preview(), Color.WHITE);
        // Left alignment starts the text within 20 px of the edge and ends it before the middle.
        assertTrue(left[0] < 20 && left[2] < 300);
        click(R.id.btn_change_typeface);
        dialog().findViewById(R.id.text_format_align_right).performClick();
        ok(dialog());
        caps = preview();
        int[] right = box(caps, Color.WHITE);
        assertTrue(right[0] > 300 && right[2] > 580);

        click(R.id.btn_change_typeface);
        ((Spinner) dialog().findViewById(R.id.spinner_change_typeface)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ok(dialog());
        assertFalse(caps.sameAs(preview()));

        // Text position: the vertical field moves the text down; reopened, the dialog's upright
        // bar stands at 999 - offset, which its listener reads back as the same offset.
        click(R.id.button_change_text_position);
        ((EditText) dialog().findViewById(R.id.vertical_adjust_edit_text)).setText("30");
        ok(dialog());
        caps = preview();
        int[] lower = box(caps, Color.WHITE);
        // The text's top moves down by 30, within 2 px.
        assertEquals(right[1] + 30, lower[1], 2);
        click(R.id.button_change_text_position);
        VerticalSeekBar bar = dialog().findViewById(R.id.vertical_adjust_text);
        assertEquals(999 - 30, bar.getProgress());
        assertEquals("30", ((EditText) dialog().findViewById(R.id.vertical_adjust_edit_text)).getText().toString());
        ok(dialog());
        // Confirming the reopened dialog unchanged renders the same caps.
        assertTrue(caps.sameAs(preview()));

        // With X offset -150, the dialog's preview (a third of 600 px) shows the text where the caps has it.
        for (int align : new int[] {R.id.text_format_align_left, R.id.text_format_align_center, R.id.text_format_align_right}) {
            click(R.id.btn_change_typeface);
            dialog().findViewById(align).performClick();
            ok(dialog());
            click(R.id.button_change_text_position);
            AlertDialog d = dialog();
            ((EditText) d.findViewById(R.id.horizontal_adjust_edit_text)).setText("-150");
            // Idles so the edit-text change redraws the dialog's small preview before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            int[] small = box(((BitmapDrawable) ((ImageView) d.findViewById(R.id.image_preview_text_pos)).getDrawable()).getBitmap(), Color.WHITE);
            ok(d);
            int[] full = box(preview(), Color.WHITE);
            // Left and right bounds in the dialog preview equal a third of the full caps' bounds,
            // within 2 px.
            assertEquals(full[0] / 3f, small[0], 2);
            assertEquals(full[2] / 3f, small[2], 2);
        }
    }

    @Test
    public void autoSaveWritesAPngUnderCapslerAndChooseDestinationHandsThePreviewToTheSaveScreen() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        // The id the server records are matched against later.
        String user = ExtrasActivity.id(app);
        open(new Intent());
        pick(input("pick.png", 600, 600));
        Bitmap caps = preview();

        save(0);
        // The automatic save writes one file into Capsler, named with the _Caps.png ending and
        // equal pixel for pixel to the preview.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Capsler").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith("_Caps.png"));
        assertTrue(caps.sameAs(BitmapFactory.decodeFile(saved[0].getPath())));
        assertEquals(app.getString(R.string.savedSuccessfully), ShadowToast.getTextOfLatestToast());

        // Waits for the reload that follows the save before saving again.
        preview();
        save(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        File handed = new File(next.getStringExtra(SaveActivity.EXTRA_DATA_PATH));
        assertTrue(caps.sameAs(BitmapFactory.decodeFile(handed.getPath())));
        SaveActivity saveScreen = Robolectric.buildActivity(SaveActivity.class, next).setup().get();
        ((EditText) saveScreen.findViewById(R.id.edit_file_name)).setText("mine.png");
        // "mine.png" has a dot, so the save screen writes it under exactly that name in external
        // storage.
        saveScreen.findViewById(R.id.button_save_here).performClick();
        assertTrue(caps.sameAs(BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "mine.png").getPath())));

        // With a file in Capsler's place nothing can be written there, and the user is told so.
        File capsler = new File(Environment.getExternalStorageDirectory(), "Capsler");
        // Replaces the Capsler folder with a plain file of the same name, so the next automatic
        // save has no folder to write into.
        assertTrue(saved[0].delete() && capsler.delete() && capsler.createNewFile());
        preview();
        save(0);
        TestSupport.idleUntil(() -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));

        // Two single-image caps, one of them saved automatically, each after the user registered.
        TestSupport.idleUntil(() -> count(server.statistics(), "0:" + user) == 2 && count(server.statistics(), "2:" + user) == 1);
        assertTrue(server.isRegistered(user));
    }

    /**
     * Counts exact matches of the record; returns 0 when none match.
     */
    static int count(List<String> records, String record) {
        int n = 0;
        for (String r : records) {
            n += r.equals(record) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void ratePromptShowsOnResumeOnceTwoCapsWereSavedAndNeverAfterNever() throws Exception {
        open(new Intent());
        pick(input("pick.png", 300, 300));
        // Two rounds of saving through the save screen and then resuming; the takingTime prompt
        // must appear only after the second.
        for (int made = 1; made <= 2; made++) {
            preview();
            save(1);
            SaveActivity saveScreen = Robolectric.buildActivity(SaveActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            ((EditText) saveScreen.findViewById(R.id.edit_file_name)).setText("caps" + made);
            saveScreen.findViewById(R.id.button_save_here).performClick();
            // Remembers the latest dialog so that a new one after resume can be told apart from
            // it.
            AlertDialog before = dialog();
            controller.pause().resume();
            assertEquals("caps made: " + made, made == 2, dialog() != before
                    && app.getString(R.string.takingTime).equals(shadowOf(dialog()).getTitle().toString()));
        }
        // Presses the negative button; afterwards neither a resume nor a newly opened screen shows
        // a new dialog, so the latest dialog stays the same object.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog never = dialog();
        controller.pause().resume();
        controller.pause().stop().destroy();
        open(new Intent());
        assertSame(never, dialog());
    }

    @Test
    public void rotateRightTurnsTheImageAQuarterClockwiseAndRotateLeftTurnsItBack() throws Exception {
        open(new Intent());
        pick(input("wide.png", 600, 300));
        // 300 + 300 / 6 = 350.
        assertEquals(350, preview().getHeight());

        click(R.id.button_turn_right);
        // Turning right makes the 600x300 image 300x600, and the stripe adds 50, giving 650.
        Bitmap caps = preview();
        assertEquals(300, caps.getWidth());
        assertEquals(650, caps.getHeight());
        // The blue top now lies on the right and the green on the left, with the red stripe still
        // below.
        assertTrue(near(caps, 295, 5, Color.BLUE) && near(caps, 5, 5, Color.GREEN) && near(caps, 5, 645, Color.RED));

        click(R.id.button_turn_left);
        caps = preview();
        assertEquals(600, caps.getWidth());
        assertEquals(350, caps.getHeight());
        // Turning left brings back the original layout and size.
        assertTrue(near(caps, 5, 5, Color.BLUE) && near(caps, 5, 295, Color.GREEN));
    }

    @Test
    public void anImageSharedIntoTheScreenLoadsWholeThoughItsStreamReportsNoBytesAvailable() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, TestSupport.content(input("shared.png", 300, 600)));
        open(share);
        // A shared 300x600 image gets a 100 px stripe, 700 in all, read whole despite a stream
        // reporting no bytes available.
        Bitmap caps = preview();
        assertEquals(300, caps.getWidth());
        assertEquals(700, caps.getHeight());
        assertTrue(near(caps, 5, 5, Color.BLUE) && near(caps, 5, 595, Color.GREEN) && near(caps, 5, 695, Color.RED));
    }

    @Test
    public void editImageHandsTheEditorTheWorkingFileAndAResumeReloadsItOrKeepsTheImageWhenItIsGone() throws Exception {
        open(new Intent());
        pick(input("pick.png", 300, 150));
        preview();
        click(R.id.btn_edit_image);
        // The extra names the working file; the test plays the editor by writing a 200x400 red PNG
        // there.
        File edited = new File(shadowOf(activity).getNextStartedActivity().getStringExtra("com.brisato.capsyapici2.extraImageToEdit"));
        TestSupport.png(edited, 200, 400, Color.RED, Color.RED);
        controller.pause().resume();
        // Polls until the resume has cleared refreshImageOnResume and the preview shows the edited
        // width of 200.
        TestSupport.idleUntil(() -> !activity.adapter.refreshImageOnResume && preview().getWidth() == 200);

        click(R.id.btn_edit_image);
        // With the working file deleted, the resume still ends its refresh and the red edited
        // image stays.
        assertTrue(edited.delete());
        controller.pause().resume();
        TestSupport.idleUntil(() -> !activity.adapter.refreshImageOnResume);
        assertTrue(near(preview(), 100, 200, Color.RED));
    }

    @Test
    public void turnedToLandscapeTheScreenKeepsTheImageAndShowsOnePreviewAfterRefreshes() throws Exception {
        open(new Intent());
        pick(input("pick.png", 600, 300));
        Bitmap portrait = preview();

        // Switches the qualifiers to landscape and hands the new configuration to the controller.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.preview_frame);
        for (int i = 0; i < 3; i++) {
            frame.findViewById(R.id.button_reset).performClick();
            // Each reset leaves exactly one child in the preview frame and the same caps as in
            // portrait.
            assertEquals(1, frame.getChildCount());
            assertTrue(portrait.sameAs(preview()));
        }
        // Across the whole window there is only one single_caps_preview view.
        assertEquals(1, views(activity.getWindow().getDecorView(), R.id.single_caps_preview));
    }

    private static int views(View v, int id) {
        // Counts v itself when its id matches, then recurses into children.
        int n = v.getId() == id ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += views(((ViewGroup) v).getChildAt(i), id);
            }
        }
        return n;
    }

    @Test
    public void aPickWiderThan1000PxLoadsAtAboutHalfWidthAndOneOf1000PxKeepsItsSize() throws Exception {
        open(new Intent());
        pick(input("wide.png", 2000, 600));
        Bitmap caps = preview();
        // 2000 is over 1000, so the pick loads at 1000x300, and the stripe adds 300 / 6 = 50.
        assertEquals(1000, caps.getWidth());
        assertEquals(300 + 50, caps.getHeight());

        pick(input("limit.png", 1000, 600));
        caps = preview();
        assertEquals(1000, caps.getWidth());
        // Exactly 1000 px is not sampled down: 600 + 100.
        assertEquals(600 + 100, caps.getHeight());
    }

    @Test
    public void aPickThatCannotBeReadToastsAndClearsTheLoadingScreen() throws Exception {
        File notAnImage = new File(app.getCacheDir(), "notes.png");
        java.nio.file.Files.write(notAnImage.toPath(), "no picture here".getBytes());
        open(new Intent());
        // While loading, the first child of this panel is a ProgressBar.
        ViewGroup panel = (ViewGroup) activity.findViewById(R.id.LinearLayout);
        File[] picks = {new File(app.getCacheDir(), "missing.png"), notAnImage};
        int[] messages = {R.string.fileNotFound, R.string.photoNotFound};
        for (int i = 0; i < picks.length; i++) {
            pick(picks[i]);
            // Checked right after the pick, before any idling, while loading is still shown.
            assertTrue(panel.getChildAt(0) instanceof ProgressBar);
            String expected = app.getString(messages[i]);
            // Missing files toast fileNotFound, and undecodable files toast photoNotFound.
            TestSupport.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(panel.getChildAt(0) instanceof ProgressBar);
            // After the failure the progress bar is gone and the change-image button is enabled
            // again.
            assertTrue(activity.findViewById(R.id.btn_change_image).isEnabled());
        }
    }
}
