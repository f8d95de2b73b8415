/*
 * Checks the bitmap that Caps.toBitmap(rate) renders. The image and a stripe are stacked, with
 * both sides divided by rate, and the stripe sits above or below the image. The white text must
 * lie inside the stripe and follow the chosen horizontal alignment. The assertions read
 * Pixels.box's result as left, top, right and bottom edges of the white pixels, plus at index 4 an
 * amount that must be positive when text was drawn.
 */
package com.brisato.capsyapici2.models;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.brisato.capsyapici2.Pixels.box;
import static com.brisato.capsyapici2.Pixels.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The caps layout: a 600x400 blue image, a red stripe 100 high, white text 80 high. */
@RunWith(RobolectricTestRunner.class)
public class CapsTest {

    /**
     * Each call builds a fresh 600x400 blue image, so every case starts from the same picture.
     */
    private static Caps caps(boolean stripeOnTop, Paint.Align align) {
        Bitmap image = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        Caps caps = new Caps();
        caps.setImage(image);
        caps.setText("HH");
        caps.getValues().setStripeHeight(100);
        caps.getValues().setTextSize(80);
        caps.getValues().setStripeOnTop(stripeOnTop);
        caps.setText_alignment(align);
        return caps;
    }

    @Test
    public void sizeAndStripeAtRateOneAndTwoWithTheStripeAtTheBottomOrOnTop() {
        for (int rate : new int[] {1, 2}) {
            for (boolean top : new boolean[] {false, true}) {
                String at = "rate " + rate + (top ? ", top" : ", bottom");
                Bitmap b = caps(top, Paint.Align.CENTER).toBitmap(rate);
                assertEquals(at, 600 / rate, b.getWidth());
                // Height is image plus stripe, 400 + 100 = 500; at rate 2 the bitmap is 300x250.
                assertEquals(at, 500 / rate, b.getHeight());
                // Traced at rate 2: a bottom stripe starts at y 200 and the image at 0; a top
                // stripe starts at 0 and the image at 50.
                int stripeY = top ? 0 : 400 / rate;
                int imageY = top ? 100 / rate : 0;
                // Rows one inside each edge of the stripe, at x 1, so the boundary rows themselves
                // are not tested.
                for (int y : new int[] {stripeY + 1, stripeY + 100 / rate - 1}) {
                    assertTrue(at + ", stripe at y " + y, near(b, 1, y, Color.RED));
                }
                for (int y : new int[] {imageY + 1, imageY + 400 / rate - 1}) {
                    assertTrue(at + ", image at y " + y, near(b, 1, y, Color.BLUE));
                }
                int[] text = box(b, Color.WHITE);
                assertTrue(at + ", text drawn", text[4] > 0);
                // The text's top and bottom edges must fall strictly between the stripe's first
                // and last rows.
                assertTrue(at + ", text inside the stripe", text[1] > stripeY && text[3] < stripeY + 100 / rate);
            }
        }
    }

    @Test
    public void leftCentreAndRightAlignedTextStaysInsideItsSideOfTheBitmapAtRateOneAndTwo() {
        for (int rate : new int[] {1, 2}) {
            int w = 600 / rate;
            int[] left = box(caps(false, Paint.Align.LEFT).toBitmap(rate), Color.WHITE);
            int[] centre = box(caps(false, Paint.Align.CENTER).toBitmap(rate), Color.WHITE);
            int[] right = box(caps(false, Paint.Align.RIGHT).toBitmap(rate), Color.WHITE);
            String at = "rate " + rate;
            assertTrue(at + ", left", left[4] > 0 && left[0] < 15 && left[2] < w / 2);
            // Left plus right edge near w puts the text's middle within about 2 px of w / 2; at
            // rate 2, w 300, edges 100 and 199 give 299, off by 1.
            assertTrue(at + ", centre", centre[4] > 0 && Math.abs(centre[0] + centre[2] - w) <= 4);
            assertTrue(at + ", right", right[4] > 0 && right[0] > w / 2 && right[2] >= w - 15);
            // The same "HH" is drawn each time, so the left and right amounts may differ by at
            // most a tenth of the left one.
            assertEquals(at + ", same text on each side", left[4], right[4], left[4] / 10);
        }
    }
}
