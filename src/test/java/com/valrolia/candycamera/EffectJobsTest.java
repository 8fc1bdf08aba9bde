/*
 * Tests the effect engine on two paths: the camera preview and a loaded picture. The @Before step
 * starts the main screen through Host, sets a frame budget, and draws a first frame by calling the
 * renderer directly in place of the GL thread. The preview test sends one NV21 frame and checks
 * the luma copy, that every stage ran, and that no new texture was made. The picture test runs
 * each preset over a small JPEG and checks the progress dialog and the saved size. field reads
 * private members by reflection.
 */
package com.valrolia.candycamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.preference.PreferenceManager;

import com.valrolia.candycamera.util.CameraUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** Jobs 2 and 4 through the effect engine. */
@RunWith(RobolectricTestRunner.class)
public class EffectJobsTest {
    private MainActivity activity;
    private CameraRenderer renderer;

    @Before
    public void startCameraScreen() {
        activity = Host.startMain().get();
        // The tests call this renderer's onDrawFrame themselves, so each frame runs exactly where
        // the test places it.
        renderer = activity.cameraView.getRenderer();
        // A frame budget no frame misses, so the adaptive resolution only ramps up
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("targetMs", "100000").commit();
        // Runs the posted camera start and effect choice, and draws a first frame
        renderer.onDrawFrame(null);
    }

    @Test
    public void previewFrameRunsTheEffectsPassesToTheOutput() throws Exception {
        Camera.Size size = activity.camera.getParameters().getPreviewSize();
        // An NV21 frame is width*height luma bytes plus half that much chroma. For example,
        // 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 100);
        shadowOf(activity.camera).invokePreviewCallback(nv21);
        long before = System.currentTimeMillis();
        renderer.onDrawFrame(null);

        // Only the luma plane, the first width*height bytes, is kept in frameData.
        assertArrayEquals(Arrays.copyOf(nv21, size.width * size.height), renderer.frameData);
        Object[] stages = (Object[]) field(renderer.effect, "stages");
        assertTrue(stages.length > 0);
        for (Object stage : stages) {
            // Every stage must have started at or after the time taken just before this frame,
            // which shows that each stage ran during it.
            assertTrue((Long) field(stage, "startTime") >= before);
        }
        // The second run of the effect ramps the adaptive resolution up from 0.3
        assertTrue(renderer.effectRunner.getAdaptFactor() > 0.3f);

        // Later frames make no new GL textures: the next id handed out follows the last one.
        int[] ids = new int[2];
        GLES20.glGenTextures(1, ids, 0);
        shadowOf(activity.camera).invokePreviewCallback(nv21);
        renderer.onDrawFrame(null);
        GLES20.glGenTextures(1, ids, 1);
        assertEquals(ids[0] + 1, ids[1]);
    }

    @Test
    public void pictureRunsThroughEveryPresetWithProgressAtItsOwnSize() throws Exception {
        String photo = Host.writeJpeg(new File(activity.getCacheDir(), "photo.jpg"), 64, 48);
        // Counting starts from zero here, so preset i leaves exactly i + 1 dialogs shown.
        ShadowDialog.reset();
        for (int i = 0; i < EffectPreset.getPresets().length; i++) {
            // "No Effect" is only processed with a distortion
            activity.settings.putBoolean("isDistorted", i == 0);
            // The effect choice takes effect on the next frame, and the loaded image is processed
            // on the frame after it.
            activity.setEffect(i);
            renderer.onDrawFrame(null);
            activity.loadImage(photo, false);
            renderer.onDrawFrame(null);

            List shown = ShadowDialog.getShownDialogs();
            assertEquals(i + 1, shown.size());
            ProgressDialog dialog = (ProgressDialog) shown.get(i);
            assertTrue(dialog.getMax() > 0);
            // Progress reached its maximum and the dialog was closed once the work finished.
            assertEquals(dialog.getMax(), dialog.getProgress());
            assertFalse(dialog.isShowing());
            // Processing ends by starting the viewer with the saved file's path. That file keeps
            // the picture's own 64x48 size, not the preview size.
            String saved = shadowOf(activity).getNextStartedActivity().getStringExtra("bitmapFileName");
            BitmapFactory.Options bounds = CameraUtils.readImageBounds(saved);
            assertEquals(64, bounds.outWidth);
            assertEquals(48, bounds.outHeight);
        }
    }

    /**
     * getDeclaredField looks only at the object's exact class, so a field declared in a superclass
     * is not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
