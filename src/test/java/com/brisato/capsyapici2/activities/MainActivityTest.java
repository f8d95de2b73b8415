/*
 * Tests the main menu through its buttons, the announcement list, the userad dialog and the push
 * payload. Each test starts the replacement server first and puts back the database-file system
 * property afterwards, because some tests point that property at other files. The userad dialog is
 * built from the "userad" node of that file. A push arrives as JSON under the "com.parse.Data"
 * extra. The open helper builds the activity with setup() and idles the main looper, so posted
 * work such as the dialog and the list has run before assertions.
 */
package com.brisato.capsyapici2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.TestSupport;
import com.brisato.capsyapici2.models.Duyuru;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import localserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu: its buttons, the announcements, the userad dialog and the push payload. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The system property naming the JSON file that is read as the database.
     */
    private static final String DB = "firebase.database.file";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final String database = System.getProperty(DB);

    @Before
    public void startServer() throws Exception {
        ReplacementServer.start();
    }

    @After
    public void restoreDatabase() {
        System.setProperty(DB, database);
    }

    // --- Buttons -------------------------------------------------------------------------------

    @Test
    public void buttonsOpenTheirScreensAndInfoShowsItsDialog() {
        // An empty intent carries no push payload, so only the buttons can start activities here.
        MainActivity menu = open(new Intent());
        assertOpens(menu, R.id.btn_single_image, SingleImageCapsActivity.class);
        assertOpens(menu, R.id.btn_multi_image, MultiImageCapsActivity.class);
        assertOpens(menu, R.id.btn_extras, ExtrasActivity.class);
        assertOpens(menu, R.id.btn_quick_caps, QuickCapsActivity.class);

        // The info button must show a dialog with the app's info title whose text contains the
        // site address, and must start no activity.
        menu.findViewById(R.id.btn_info).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.infoApp), shadowOf(info).getTitle().toString());
        assertTrue(text(shadowOf(info).getView()).contains("http://www.orneksoft.example/"));
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void buttonsOpenTheirScreensBeforeTheInterstitialHasLoaded() {
        // Without idling, the ad's "loaded" report has not arrived.
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).create().get();
        assertOpens(menu, R.id.btn_single_image, SingleImageCapsActivity.class);
        assertOpens(menu, R.id.btn_quick_caps, QuickCapsActivity.class);
    }

    // --- Announcements -------------------------------------------------------------------------

    @Test
    public void announcementsFillTheListInOrderAndALinkOpens() throws Exception {
        // The messages file under the stubs.dir property is the expected list, in order.
        JSONArray served = new JSONArray(read(Paths.get(System.getProperty("stubs.dir"), "data", "messages.json").toFile()));
        MainActivity menu = open(new Intent());
        ListView list = (ListView) menu.findViewById(R.id.duyuruListView);
        // getChildAt indexes rows that have been laid out, so the checks need every served message
        // to be a child at the same time.
        TestSupport.idleUntil(() -> list.getChildCount() == served.length());

        assertEquals(served.length(), list.getAdapter().getCount());
        for (int i = 0; i < served.length(); i++) {
            JSONObject m = served.getJSONObject(i);
            View row = list.getChildAt(i);
            assertEquals(m.getString("message"), ((TextView) row.findViewById(R.id.txtMessageText)).getText().toString());
            assertEquals(m.getString("datetime"), ((TextView) row.findViewById(R.id.txtDateTime)).getText().toString());
            // A tap on the message text reaches Duyuru.doAction: only a link message opens.
            row.findViewById(R.id.txtMessageText).performClick();
            Intent opened = shadowOf(menu).getNextStartedActivity();
            // Only link messages may start a VIEW intent for their action_link, and every other
            // type must start nothing.
            if (m.getInt("action_type") == Duyuru.ACTION_INTERNET) {
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals(Uri.parse(m.getString("action_link")), opened.getData());
            } else {
                assertNull(m.getString("message"), opened);
            }
        }
    }

    // --- Userad dialog -------------------------------------------------------------------------

    @Test
    public void userAdShowsTheStandInsTextsAndItsPositiveButtonOpensTheUrl() throws Exception {
        // The expected texts come from the same database file that the app reads.
        JSONObject ad = new JSONObject(read(new File(database))).getJSONObject("userad");
        MainActivity menu = open(new Intent());
        // The dialog is the support-library AlertDialog, which ShadowAlertDialog does not record,
        // so the latest dialog of any kind is taken and cast.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ad.getString("Title"), text(dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)));
        assertEquals(ad.getString("Message"), text(dialog.findViewById(android.R.id.message)));
        assertEquals(ad.getString("yes"), text(dialog.getButton(DialogInterface.BUTTON_POSITIVE)));
        assertEquals(ad.getString("no"), text(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work, the dismissal and the activity start, run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(ad.getString("url")), opened.getData());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void userAdNegativeButtonOnlyCloses() {
        MainActivity menu = open(new Intent());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void noUserAdWhenDisabledWithoutIsEnableOrNodeUnreadableOrTheMenuIsFinishing() throws Exception {
        // Three variants are made from one parsed copy by changing it step by step: isEnable
        // false, then isEnable removed, then the whole userad node removed.
        File disabled = temp.newFile(), noFlag = temp.newFile(), noNode = temp.newFile();
        JSONObject root = new JSONObject(read(new File(database)));
        root.getJSONObject("userad").put("isEnable", false);
        Files.write(disabled.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        root.getJSONObject("userad").remove("isEnable");
        Files.write(noFlag.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        root.remove("userad");
        Files.write(noNode.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        // The fourth path names a file that does not exist.
        for (String file : new String[] {disabled.getPath(), noFlag.getPath(), noNode.getPath(), new File(temp.getRoot(), "missing.json").getPath()}) {
            System.setProperty(DB, file);
            open(new Intent());
            // getLatestDialog stays null only as long as no dialog has been shown in this test, so
            // every file before the current one is covered too.
            assertNull(file, ShadowDialog.getLatestDialog());
        }

        System.setProperty(DB, database);
        // The activity finishes before the main looper idles, so any dialog posted from create()
        // runs against a finishing activity and must not appear.
        ActivityController<MainActivity> finishing = Robolectric.buildActivity(MainActivity.class).create();
        finishing.get().finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    // --- Push payload --------------------------------------------------------------------------

    @Test
    public void pushedHttpAndHttpsUrlsOpen() throws Exception {
        // The upper-case scheme must open too, so the scheme check is expected to ignore case.
        for (String url : new String[] {"https://www.orneksoft.example/kampanya", "http://www.orneksoft.example/d?id=7", "HTTPS://a.example/"}) {
            Intent opened = shadowOf(open(push(new JSONObject().put("url", url).toString()))).getNextStartedActivity();
            assertEquals(url, Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(url), opened.getData());
            // The mask isolates NEW_TASK, so other flags on the intent do not matter.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    @Test
    public void pushedPayloadOpensNothingForAnotherSchemeNoSchemeOrBadJson() throws Exception {
        // Other schemes, a schemeless host, an empty url, malformed JSON, a JSON array and an
        // object without url must each start nothing and leave the menu open.
        String[] payloads = {
                "{\"url\":\"ftp://www.orneksoft.example/f\"}", "{\"url\":\"javascript:alert(1)\"}",
                "{\"url\":\"file:///sdcard/x\"}", "{\"url\":\"intent://x#Intent;end\"}",
                "{\"url\":\"www.orneksoft.example/duyuru\"}", "{\"url\":\"\"}",
                "not json", "{\"url\": ", "[\"https://a.example/\"]", "{\"alert\":\"no url\"}"};
        for (String payload : payloads) {
            MainActivity menu = open(push(payload));
            assertNull(payload, shadowOf(menu).getNextStartedActivity());
            assertFalse(payload, menu.isFinishing());
        }
    }

    @Test
    public void pushedUrlOpensOnceNotOnEveryResume() {
        // setup() handles the payload once. getNextStartedActivity removes that intent from the
        // queue, so anything found after pause and resume would come from a second launch.
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class, push("{\"url\":\"https://a.example/\"}")).setup();
        assertNotNull(shadowOf(menu.get()).getNextStartedActivity());
        menu.pause().resume();
        assertNull(shadowOf(menu.get()).getNextStartedActivity());
    }

    private static MainActivity open(Intent intent) {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs what the activity posted during setup, such as showing the dialog, before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    private static Intent push(String payload) {
        // The extra key under which the push payload is read.
        return new Intent().putExtra("com.parse.Data", payload);
    }

    private static void assertOpens(MainActivity menu, int button, Class<?> screen) {
        menu.findViewById(button).performClick();
        // The second read must be null, so each button starts exactly one activity, and it also
        // empties the queue for the next button.
        assertEquals(screen.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String read(File file) throws Exception {
        // Read as UTF-8, matching the bytes written by the database test.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
