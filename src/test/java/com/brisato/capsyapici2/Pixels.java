package com.brisato.capsyapici2;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Where pixels of a colour lie in a rendered bitmap. */
public final class Pixels {

    private Pixels() {}

    /** Whether each channel of the pixel at (x, y) is within 60 of the colour's. */
    public static boolean near(Bitmap b, int x, int y, int color) {
        return near(b.getPixel(x, y), color);
    }

    private static boolean near(int p, int color) {
        return Math.abs(Color.red(p) - Color.red(color)) < 60 && Math.abs(Color.green(p) - Color.green(color)) < 60
                && Math.abs(Color.blue(p) - Color.blue(color)) < 60;
    }

    /** {minX, minY, maxX, maxY, count} of the pixels near the colour; count 0 when there are none. */
    public static int[] box(Bitmap b, int color) {
        int w = b.getWidth();
        int[] pixels = new int[w * b.getHeight()];
        b.getPixels(pixels, 0, w, 0, 0, w, b.getHeight());
        int[] r = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1, 0};
        for (int i = 0; i < pixels.length; i++) {
            if (near(pixels[i], color)) {
                r[0] = Math.min(r[0], i % w);
                r[1] = Math.min(r[1], i / w);
                r[2] = Math.max(r[2], i % w);
                r[3] = Math.max(r[3], i / w);
                r[4]++;
            }
        }
        return r;
    }
}
