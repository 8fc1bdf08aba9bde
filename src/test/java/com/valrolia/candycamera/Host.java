/*
 * Shared test helpers for the camera app. device seeds an ANDROID_ID and replaces the shadow
 * camera list with a back camera (id 0, orientation 90) and a front camera (id 1, orientation
 * 270). startMain calls device before building MainActivity, so every screen sees the same two
 * cameras. drawFrames stands in for the GL thread, and find walks the view tree so tests can reach
 * controls by type and index.
 */
package com.valrolia.candycamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** The host's part in tests: a device with a back and a front camera, and the GL thread's frames. */
final class Host {
    static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "robolectric-device");
        // The list is cleared first, so calling device again in one test leaves exactly these two
        // cameras.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    static ActivityController<MainActivity> startMain() {
        device();
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Plays the GL thread: runs the work posted to the renderer and draws a frame, n times. */
    static void drawFrames(MainActivity activity, int n) {
        for (int i = 0; i < n; i++) {
            // Each call runs the work posted to the renderer and draws, with no GL10 passed.
            activity.cameraView.getRenderer().onDrawFrame(null);
            // Advancing the main clock by 40 ms runs main-thread work due by then. Five frames
            // move the clock on by 200 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }

    /** Writes a black JPEG of the given size, as a camera or the gallery would leave it. */
    static String writeJpeg(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A new ARGB_8888 bitmap is all transparent, and JPEG has no alpha, so the file
            // decodes as black.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    static List<ImageButton> buttons(View root) {
        return find(root, ImageButton.class);
    }

    /** The views of a type under root, in layout order. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Each view is checked before its children (pre-order), so the index constants in the
        // tests depend on this order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Has only static members and cannot be constructed.
     */
    private Host() {}
}
