/*
 * Walks the app screen by screen. start() finds the launcher activity and builds each activity
 * with Robolectric. It then drains the main looper and passes the activity to show(), which prints
 * the visible view tree through describe() and saves a PNG. The next screen is the intent that
 * activity started, so the loop stops at the first screen that starts none.
 */
package launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import localserver.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as the host: it starts the launcher activity named in the
 * manifest, lets the main looper run, opens each screen the app hands on to (as the system
 * would), and writes what each screen shows plus a screenshot under target/. It does the host's
 * part and no more. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before any activity, so the server is listening when screens make their first
        // requests.
        ReplacementServer.start();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // Throws if the manifest declares no launcher activity, and takes the first when there are
        // several.
        intent.setClassName(pkg, launchers.get(0).activityInfo.name);
        while (intent != null) {
            // The started intent must name its component; an implicit intent has a null component
            // and fails here.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Runs tasks posted to the main thread, such as the stub SDK and Firebase callbacks,
            // so their results show up in the capture.
            shadowOf(Looper.getMainLooper()).idle();
            show(activity);
            // Called once per screen, so only one started intent is followed; null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        describe(root, "  ");
        // createBitmap rejects a zero size, which a decor view that was never laid out would give.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // target/ must already exist, and two screens of the same class overwrite one file.
        File png = new File("target", "start-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + png.getPath());
    }

    private static void describe(View view, String indent) {
        // A hidden or gone view is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids with a nonzero package byte get a name. For example, 0x7f0a0012 >>> 24 is 0x7f,
        // so it is named, while a generated id such as 5 gives 0 and is skipped, since it has no
        // resource entry to look up.
        String id = view.getId() != View.NO_ID && (view.getId() >>> 24) != 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view with neither id nor text prints nothing, but its children are still visited one
        // level deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
