/*
 * Exercises the save screen, which lists entries of external-storage folders and writes the file
 * named by EXTRA_DATA_PATH into the folder it shows. The first test reaches the screen as a user
 * does, through the single-image screen's save dialog. It then checks browsing, the written copy,
 * the caps-made counter in shared preferences, and that the next save screen opens in the folder
 * saved to last. The second test builds the intent by hand and checks naming rules and overwrite
 * confirmation. The helpers open and shown read and tap the directory list through its adapter,
 * whose items are File objects.
 */
package com.brisato.capsyapici2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.ReplacementServer;

import static com.brisato.capsyapici2.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {

    /**
     * Robolectric's external storage directory; both tests write into it, and in the second test a
     * fresh save screen lists it first.
     */
    private final File root = Environment.getExternalStorageDirectory();

    @Test
    public void singleImageScreenHandsItsCapsToTheSaveScreenWhichBrowsesSavesACopyAndKeepsCounterAndFolder() throws Exception {
        ReplacementServer.start();
        File pictures = new File(root, "Pictures");
        // Pictures/Memes gives the browse a folder that holds one empty subfolder.
        new File(pictures, "Memes").mkdirs();
        SingleImageCapsActivity single = Robolectric.buildActivity(SingleImageCapsActivity.class).setup().get();
        // A 120x90 input with both given colours red, so every image pixel is red.
        SingleImageScreen.loadAsGalleryPick(single, TestSupport.png(new File(root, "DCIM/in.png"), 120, 90, Color.RED, Color.RED));
        single.findViewById(R.id.button_save).performClick();
        // Polls until the latest dialog is the whatToDo list; its item 1 chooses a place, which
        // starts SaveActivity.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && single.getString(R.string.whatToDo).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        idleUntil(() -> shadowOf(single).peekNextStartedActivity() != null);
        Intent toSave = shadowOf(single).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), toSave.getComponent().getClassName());

        // The count before the save screens open; the end of the test expects it again once both
        // screens are destroyed.
        int loaders = TestSupport.liveThreads("imageLoaderThread");
        ActivityController<SaveActivity> saveScreen = Robolectric.buildActivity(SaveActivity.class, toSave).setup();
        SaveActivity save = saveScreen.get();
        open(save, "Pictures");
        open(save, "Memes");
        // Memes is empty, so nothing is listed; back returns to Pictures, which lists only Memes.
        assertEquals(new ArrayList<String>(), shown(save));
        save.findViewById(R.id.button_back).performClick();
        assertEquals(Arrays.asList("Memes"), shown(save));
        ((EditText) save.findViewById(R.id.edit_file_name)).setText("cap");
        // Saves into Pictures under "cap"; a name without a dot gets ".jpeg", as the file read
        // below shows.
        save.findViewById(R.id.button_save_here).performClick();

        assertTrue(save.isFinishing());
        Bitmap copy = BitmapFactory.decodeFile(new File(pictures, "cap.jpeg").getPath());
        assertEquals(120, copy.getWidth());
        // 90 + 90 / 6 = 105: the single-image screen adds a stripe one sixth of the image height,
        // and (60, 52) lies in the red image.
        assertEquals(90 + 90 / 6, copy.getHeight());
        assertEquals(Color.RED, copy.getPixel(60, 52));
        SharedPreferences prefs = save.getSharedPreferences(save.getString(R.string.sharedPrefKey), 0);
        // One saved caps raises the counter to 1.
        assertEquals(1, prefs.getInt(save.getString(R.string.sharedPrefCapsMade), 0));

        // The next save screen opens in the folder saved to last.
        ActivityController<SaveActivity> nextScreen = Robolectric.buildActivity(SaveActivity.class, toSave).setup();
        // Sorted before comparing because the list order is not what is asserted.
        List<String> names = shown(nextScreen.get());
        names.sort(null);
        assertEquals(Arrays.asList("Memes", "cap.jpeg"), names);

        // Each screen's thumbnail thread ends with it.
        saveScreen.destroy();
        nextScreen.destroy();
        // Polled, since thread ends are not immediate after destroy.
        idleUntil(() -> TestSupport.liveThreads("imageLoaderThread") == loaders);
    }

    @Test
    public void aNameWithADotIsKeptAnExistingNameAsksBeforeOverwritingAndAnEmptyNameIsRefused() throws Exception {
        File data = TestSupport.png(new File(root, "DCIM/data.png"), 40, 30);
        File old = TestSupport.png(new File(root, "old.png"), 10, 10);
        Files.write(new File(root, "notes.txt").toPath(), new byte[] {1});
        byte[] oldBytes = Files.readAllBytes(old.toPath());
        Intent intent = new Intent().putExtra(SaveActivity.EXTRA_DATA_PATH, data.getPath());

        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        // notes.txt lies in the listed folder but is not among the entries.
        assertFalse(shown(save).contains("notes.txt"));
        // With the name field empty, save shows the noFileName dialog and the screen stays open.
        save.findViewById(R.id.button_save_here).performClick();
        android.app.AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(save.getString(R.string.noFileName), shadowOf(refusal).getMessage());
        assertFalse(save.isFinishing());
        ((EditText) save.findViewById(R.id.edit_file_name)).setText("cap.v2");
        // "cap.v2" contains a dot, so it is kept as given, and the bytes are copied unchanged.
        save.findViewById(R.id.button_save_here).performClick();
        assertTrue(save.isFinishing());
        assertArrayEquals(Files.readAllBytes(data.toPath()), Files.readAllBytes(new File(root, "cap.v2").toPath()));

        // Tapping a listed file takes its name; saving then asks first: No keeps it, Yes replaces it.
        SaveActivity again = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        // Tapping the listed old.png takes its name, so the next save targets an existing file.
        open(again, "old.png");
        again.findViewById(R.id.button_save_here).performClick();
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.sameFileName), shadowOf(ask).getTitle());
        // The button's listener runs through the main looper, hence the idle; No leaves old.png
        // byte-for-byte and the screen open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(oldBytes, Files.readAllBytes(old.toPath()));
        assertFalse(again.isFinishing());
        again.findViewById(R.id.button_save_here).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(Files.readAllBytes(data.toPath()), Files.readAllBytes(old.toPath()));
        assertTrue(again.isFinishing());
        SharedPreferences prefs = again.getSharedPreferences(again.getString(R.string.sharedPrefKey), 0);
        // Both successful saves in this test count, since the preferences carry over between
        // screens; LastCapsDirectory holds the root folder.
        assertEquals(2, prefs.getInt(again.getString(R.string.sharedPrefCapsMade), 0));
        assertEquals(root.getPath(), prefs.getString("LastCapsDirectory", null));
    }

    /** Taps the listed entry with this name. */
    private static void open(SaveActivity save, String name) {
        // Clicks the first entry whose file name matches; if none does, it fails listing the names
        // shown.
        ListView list = (ListView) save.findViewById(R.id.directory_list_view);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((File) adapter.getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed in " + shown(save));
    }

    /**
     * Names in adapter order; an empty folder gives an empty list.
     */
    private static List<String> shown(SaveActivity save) {
        ListAdapter adapter = ((ListView) save.findViewById(R.id.directory_list_view)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((File) adapter.getItem(i)).getName());
        }
        return names;
    }
}
