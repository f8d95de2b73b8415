package com.brisato.capsyapici2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What several tests share: input images they draw, and waiting for the app's worker threads. */
public final class TestSupport {

    private TestSupport() {}

    /** Writes a PNG of the given size: the top half in one colour, the bottom half in another. */
    public static File png(File file, int width, int height, int top, int bottom) throws IOException {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(bottom);
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(top);
        c.drawRect(0, 0, width, height / 2, p);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static File png(File file, int width, int height) throws IOException {
        return png(file, width, height, Color.BLUE, Color.GREEN);
    }

    /** A content Uri for the file whose stream, as many a provider's does, reports no bytes available. */
    public static Uri content(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        Uri uri = Uri.parse("content://com.brisato.capsyapici2.test/" + file.getName());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new InputStream() {
            private final ByteArrayInputStream in = new ByteArrayInputStream(bytes);

            @Override
            public int read() {
                return in.read();
            }
        });
        return uri;
    }

    /** How many threads of this name are alive. */
    public static int liveThreads(String name) {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            n += t.getName().equals(name) && t.isAlive() ? 1 : 0;
        }
        return n;
    }

    /** Runs the main looper until the condition holds (the app's threads post back to it), at most 10 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }
}
