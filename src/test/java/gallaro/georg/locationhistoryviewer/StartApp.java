/*
 * Renders the launcher activity under Robolectric and saves what its window draws as a PNG. The
 * helper from AppDriver is started first, the activity is built with the package's launch intent,
 * and background work gets a second before the main looper is drained. Because no real screen
 * exists, the decor view is measured and laid out by hand at 1080×1920 and drawn into a bitmap of
 * that size. NATIVE graphics mode makes the canvas produce real pixels instead of empty ones.
 */
package gallaro.georg.locationhistoryviewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;


import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the app's launcher activity under Robolectric, with the
 * timeline stand-in running, and saves a PNG of its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Started before the activity is built, so it is already up while the activity starts.
        AppDriver.server();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, launch).setup();
        // Gives background threads time to post their results, which idle() then runs on the main
        // looper.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = controller.get().getWindow().getDecorView();
        // EXACTLY specs force the window to the bitmap's size; layout must follow measure before
        // draw gives a full picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
