/*
 * Runs as one Robolectric test. It starts the main screen through Host, plays five frames, and
 * renders the decor view into a bitmap saved as a PNG. It then prints the camera state, the window
 * position and click task of each visible button, the FPS label's text and the latest toast. Host
 * supplies the device cameras and the frame loop, and action reads the task behind a button's
 * click listener by reflection.
 */
package com.valrolia.candycamera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host (mvn -Pstart test): Robolectric runs MainActivity on a device with a
 * back and a front camera, the GL thread's frames are played, then a screenshot of the window goes
 * to target/screen.png and what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Host.startMain().get();
        // Each frame runs the renderer's posted work and then idles the main looper for 40 ms, so
        // the camera start and the first effect choice are done before the screen is captured.
        Host.drawFrames(activity, 5);

        View window = activity.getWindow().getDecorView();
        // The bitmap has the decor view's size, which the landscape 640x400 dp qualifier sets.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Candy Camera started, " + window.getWidth() + "x" + window.getHeight()
                + ", camera " + activity.cameraIndex + (activity.camera != null ? " open" : " closed"));
        for (ImageButton button : Host.buttons(Host.content(activity))) {
            // Hidden buttons are skipped, so only what a user could tap is listed.
            if (button.getVisibility() != View.VISIBLE) continue;
            int[] at = new int[2];
            button.getLocationInWindow(at);
            System.out.println("  button at " + at[0] + "," + at[1] + ": " + action(button));
        }
        // The first TextView under the content view in layout order is the one read as the FPS
        // label.
        System.out.println("  FPS label: " + Host.find(Host.content(activity), TextView.class).get(0).getText());
        // This reads the toast shown at start without checking for null, so start-up must have
        // shown one.
        System.out.println("  effect shown: "
                + ((TextView) ShadowToast.getLatestToast().getView()).getText());
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** The task a button runs when clicked. */
    private static String action(ImageButton button) throws Exception {
        Object listener = shadowOf(button).getOnClickListener();
        // Only works for listener classes that declare a field named runnable; for any other class
        // getDeclaredField throws and the run fails.
        Field runnable = listener.getClass().getDeclaredField("runnable");
        runnable.setAccessible(true);
        return runnable.get(listener).getClass().getSimpleName();
    }
}
