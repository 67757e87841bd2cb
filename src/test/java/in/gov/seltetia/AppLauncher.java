/*
 * Launches the app's launcher activity under Robolectric, lets it run for a set time while the
 * main looper delivers replies, then prints the visible texts and saves a PNG of the screen with
 * any showing dialog drawn on top. The launcher class comes from the package manager, so changing
 * it in the manifest needs no change here.
 */
package in.gov.seltetia;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start (README): launches the activity the manifest declares as the launcher,
 * lets the start run against the stand-in server, prints what the screen shows and writes a
 * screenshot to target/screen.png. Not one of the tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppLauncher extends AppRun {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // start.millis, default 4000, sets the wait; waitUntil gives up after 15000 ms, so a value
        // near or above that fails with a timeout.
        long end = System.currentTimeMillis() + Long.getLong("start.millis", 4000);
        waitUntil("the start to run", () -> System.currentTimeMillis() > end);

        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts; a dismissed latest dialog leaves the activity's own
        // view as the screen.
        if (dialog != null && dialog.isShowing())
            screen = dialog.getWindow().getDecorView();
        System.out.println("=== " + launcher.getSimpleName() + " shows:\n" + screenText(activity.getWindow().getDecorView())
                + (screen != activity.getWindow().getDecorView() ? "=== and a dialog on top:\n" + dialogText() : ""));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        if (screen != root) {
            Canvas canvas = new Canvas(bitmap);
            // The dialog is centred on the activity's bitmap: with a 360-pixel root and a
            // 300-pixel dialog it shifts right by 30.
            canvas.translate((root.getWidth() - screen.getWidth()) / 2f, (root.getHeight() - screen.getHeight()) / 2f);
            screen.draw(canvas);
        }
        // The target directory must already exist, or the stream cannot be opened and launch
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: target/screen.png");
    }
}
