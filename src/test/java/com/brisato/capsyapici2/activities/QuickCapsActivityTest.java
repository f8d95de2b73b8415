/*
 * Drives the quick-caps screen under Robolectric the way a user would. Before every test a
 * replacement server is started, and input images are PNGs written into the app's cache whose top
 * reads blue and bottom green. The helpers click through the pager's pages, answer the gallery
 * request with a file URI, and read back either the preview or the PNG handed to the save screen.
 * open must run first, because it sets the field a that every other helper reads. page idles the
 * main looper before each lookup, so pages the pager has just created can be found.
 */
package com.brisato.capsyapici2.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.vending.billing.IInAppBillingService;
import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.TestSupport;

import localserver.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickCapsActivityTest {

    /**
     * Set by open and read by every helper, so each test calls open before touching any view; a
     * second open replaces it.
     */
    private QuickCapsActivity a;

    @Before
    public void server() throws Exception {
        // Runs before every test; the first test calls start() again later only to read the
        // server's statistics from what it returns.
        ReplacementServer.start();
    }

    /**
     * Writes a w by h PNG through TestSupport; the assertions read its top half as blue and its
     * bottom half as green.
     */
    private static File image(String name, int w, int h) throws Exception {
        return TestSupport.png(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), w, h);
    }

    private QuickCapsActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume before the instance is
        // stored for the helpers.
        return a = Robolectric.buildActivity(QuickCapsActivity.class, intent).setup().get();
    }

    /** A view of the pages the pager holds now, after the main looper has run. */
    @SuppressWarnings("unchecked")
    private <T extends View> T page(int id) {
        // Pending main-looper work runs first so pages the pager has just moved to are attached
        // and can be found under it.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) a.findViewById(R.id.quickCapsViewPager).findViewById(id);
    }

    private int current() {
        // The index starts at 0 on the first page, and these tests never see more than 3.
        return ((android.support.v4.view.ViewPager) a.findViewById(R.id.quickCapsViewPager)).getCurrentItem();
    }

    private void next() {
        a.findViewById(R.id.btnNext).performClick();
    }

    private boolean loading() {
        return a.findViewById(R.id.loadingIconContainer).getVisibility() == View.VISIBLE;
    }

    /** Picks the file from the gallery the first page opens, as the system answers it. */
    private void pick(File file, int result) throws Exception {
        // The gallery button sits on the pager's first page; the click must produce a GET_CONTENT
        // request, which the next lines answer.
        page(R.id.btnQCImageFromGallery).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // The answer always carries a file URI, whether or not the file exists or holds an image,
        // so one helper covers good, missing and unreadable picks.
        shadowOf(a).receiveResult(request, result, new Intent().setData(Uri.fromFile(file)));
        // Returns only once the loading container is hidden, so a following preview() sees the
        // final image or none.
        TestSupport.idleUntil(() -> !loading());
    }

    private Bitmap preview() {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) page(R.id.previewTakenImage)).getDrawable();
        // Null when no image is loaded, as after a failed pick.
        return d == null ? null : d.getBitmap();
    }

    private static boolean shown() {
        // The interstitial counts as shown once anything has been logged under the InterstitialAd
        // tag.
        return !ShadowLog.getLogsForTag("InterstitialAd").isEmpty();
    }

    @Test
    public void pickedImageWithTextAndSizesIsSavedAsARenderedPngForTheSaveScreenAfterTheInterstitial() throws Exception {
        open(null);
        // Waits for the interstitial before picking, so the ad is already shown before the save
        // flow begins.
        TestSupport.idleUntil(QuickCapsActivityTest::shown);

        pick(image("pick.png", 300, 240), Activity.RESULT_OK);
        // (150, 10) lies in the blue top of the 300x240 input.
        assertEquals(Color.BLUE, preview().getPixel(150, 10));
        next();
        ((EditText) page(R.id.editQCText)).setText("HI");
        next();
        ((SeekBar) page(R.id.QCseekBarStripeSize)).setProgress(60);
        ((SeekBar) page(R.id.QCseekBarTextSize)).setProgress(50);
        next();
        // Three next() clicks from page 0 reach page 3, the last page, which holds the save
        // button.
        assertEquals(3, current());
        page(R.id.btnQCSave).performClick();

        Intent save = shadowOf(a).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        // The save screen receives the rendered image as a file path extra, which is decoded here.
        Bitmap png = BitmapFactory.decodeFile(save.getStringExtra(SaveActivity.EXTRA_DATA_PATH));
        // Width stays 300; height is 240 plus the 60 set on the stripe-size bar, giving 300.
        assertEquals(300, png.getWidth());
        assertEquals(300, png.getHeight());
        assertEquals(Color.BLUE, png.getPixel(150, 10));
        assertEquals(Color.GREEN, png.getPixel(150, 230));
        // (5, 245) is in the stripe near its left edge, clear of the centred text, so it shows the
        // red stripe colour.
        assertEquals(Color.RED, png.getPixel(5, 245));
        // Counts white pixels in stripe rows 240 to 299; more than 50 shows the text "HI" was
        // drawn there.
        int white = 0;
        for (int x = 0; x < 300; x++) {
            for (int y = 240; y < 300; y++) {
                white += png.getPixel(x, y) == Color.WHITE ? 1 : 0;
            }
        }
        assertTrue(white > 50);
        String user = ExtrasActivity.id(a);
        // Polls until the server's records contain "0:" followed by this user's id.
        TestSupport.idleUntil(() -> ReplacementServer.start().statistics().contains("0:" + user));
        // A save screen built from the same intent stays open, so it accepted the handed path.
        assertFalse(Robolectric.buildActivity(SaveActivity.class, save).setup().get().isFinishing());
    }

    @Test
    public void aPaidRemoveAdsSkipsTheInterstitial() throws Exception {
        AtomicReference<Thread> asker = new AtomicReference<>();
        // Routes the app's bind to the billing component to a stub whose getPurchases answers
        // response code 0 with "removeads" among the owned items.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub() {
                    @Override
                    public Bundle getPurchases(int version, String pkg, String type, String token) {
                        // Records the calling thread so the test can wait until that query has
                        // finished.
                        asker.set(Thread.currentThread());
                        Bundle owned = new Bundle();
                        owned.putInt("RESPONSE_CODE", 0);
                        owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("removeads")));
                        return owned;
                    }
                });
        open(null);
        // Waits until getPurchases was called and its thread has ended, then drains the main
        // looper so anything posted from it runs before the check.
        TestSupport.idleUntil(() -> asker.get() != null && !asker.get().isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        // No InterstitialAd log line means the ad was skipped.
        assertFalse(shown());
    }

    @Test
    public void aSharedImageIsLoadedWholeThoughItsStreamReportsNoBytesAvailable() throws Exception {
        // The image arrives as a share whose stream, per the test name, reports no bytes
        // available, so the screen must read it to the end instead of trusting that count.
        open(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, TestSupport.content(image("share.png", 300, 240))));
        TestSupport.idleUntil(() -> !loading());
        assertEquals(Color.BLUE, preview().getPixel(150, 10));
        assertEquals(Color.GREEN, preview().getPixel(150, 230));
        next();
        // Defaults follow the loaded height: 240 / 6 = 40 for the stripe, and the text bar starts
        // at 30.
        assertEquals(40, ((SeekBar) page(R.id.QCseekBarStripeSize)).getProgress());
        assertEquals(30, ((SeekBar) page(R.id.QCseekBarTextSize)).getProgress());
    }

    @Test
    public void nextAndPreviousStepOnePageAndStopAtTheEnds() {
        open(null);
        // Five next clicks, then five previous clicks, from page 0; the expected sequence stops at
        // 3 and at 0.
        int[] seen = new int[10];
        for (int i = 0; i < 10; i++) {
            a.findViewById(i < 5 ? R.id.btnNext : R.id.btnPrevious).performClick();
            seen[i] = current();
        }
        assertArrayEquals(new int[] {1, 2, 3, 3, 3, 2, 1, 0, 0, 0}, seen);
    }

    @Test
    public void aLoadSamplesImagesWiderThan1000DownAndSizesStripeAndTextFromTheLoadedHeight() throws Exception {
        open(null);
        // The 2400x600 input is wider than 1000, so it loads at half size, 1200x300.
        pick(image("wide.png", 2400, 600), Activity.RESULT_OK);
        assertEquals(1200, preview().getWidth());
        assertEquals(300, preview().getHeight());
        next();
        // Stripe 300 / 6 = 50; the text bar starts at 40 for this height.
        assertEquals(50, ((SeekBar) page(R.id.QCseekBarStripeSize)).getProgress());
        assertEquals(40, ((SeekBar) page(R.id.QCseekBarTextSize)).getProgress());
    }

    @Test
    public void failedLoadsToastAndLeaveNoImageAndACancelledPickLoadsNothing() throws Exception {
        open(null);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        pick(image("first.png", 300, 240), Activity.RESULT_OK);
        assertNotNull(preview());

        // A file that was never written toasts fileNotFound and clears the image loaded before.
        pick(new File(cache, "gone.png"), Activity.RESULT_OK);
        assertEquals(a.getString(R.string.fileNotFound), ShadowToast.getTextOfLatestToast());
        assertNull(preview());

        File notImage = new File(cache, "note.png");
        // Text bytes under a .png name cannot be decoded, which toasts photoNotFound.
        Files.write(notImage.toPath(), "no picture here".getBytes("UTF-8"));
        pick(notImage, Activity.RESULT_OK);
        assertEquals(a.getString(R.string.photoNotFound), ShadowToast.getTextOfLatestToast());
        assertNull(preview());

        int toasts = ShadowToast.shownToastCount();
        // A cancelled result loads nothing and shows no toast, so the toast count is unchanged.
        pick(image("first.png", 300, 240), Activity.RESULT_CANCELED);
        assertNull(preview());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // a share that carries no image
        open(new Intent(Intent.ACTION_SEND).setType("image/png"));
        // A share with no EXTRA_STREAM still ends its loading state and toasts photoNotFound.
        TestSupport.idleUntil(() -> !loading());
        assertEquals(a.getString(R.string.photoNotFound), ShadowToast.getTextOfLatestToast());
        assertNull(preview());
    }
}
