/*
 * Robolectric tests of the camera screen, MainActivity. Each test starts it through Host, which
 * supplies two cameras, and plays frames so the work posted to the renderer runs. The tests press
 * buttons by index, move sliders and use dialogs, then check the saved settings, the extras the
 * renderer's current effect received, the intents started, and the logs. toast reads the latest
 * toast's text, and rendererExtras reads the current effect's Bundle; that Bundle only reflects a
 * change after frames have been drawn.
 */
package com.valrolia.candycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrolia.candycamera.util.CameraUtils;
import com.valrolia.candycamera.util.EaseCurve;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Right bar, then left bar, in the order MainActivity builds them.
    static final int SHOOT = 0, SAVE = 1, PREVIOUS = 2, NEXT = 3, DISTORT = 4, REFRESH = 5,
            OPEN = 6, HELP = 7, FEEDBACK = 8, SETTINGS = 9, EDITOR = 10;

    static String toast() {
        // The latest toast's view must be a TextView, otherwise the cast fails.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    static Bundle rendererExtras(MainActivity activity) {
        return activity.cameraView.getRenderer().getCurrentEffect().getExtras();
    }

    static void click(MainActivity activity, int button) {
        // performClick runs the listener at once on the test thread.
        Host.buttons(Host.content(activity)).get(button).performClick();
    }

    @Test
    public void startsFullScreenWithBothBarsAndTheEffectName() {
        MainActivity activity = Host.startMain().get();
        Host.drawFrames(activity, 3);

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(11, Host.buttons(Host.content(activity)).size());
        assertEquals(View.VISIBLE, activity.takePictureButton.getVisibility());
        assertNotNull(activity.camera);
        // Start-up shows the preset at index 1, named "Carpet".
        assertEquals("Carpet", toast());
        assertEquals(1, activity.cameraView.getRenderer().effectIndex);
    }

    @Test
    public void previousAndNextWrapThroughTheTenPresets() {
        MainActivity activity = Host.startMain().get();
        // Nine steps from index 1 reach 10, which wraps to 0 ("No Effect") with ten presets.
        // PREVIOUS from 0 then wraps to 9 ("Watercolor").
        for (int i = 0; i < 9; i++) click(activity, NEXT);
        assertEquals("No Effect", toast());
        click(activity, PREVIOUS);
        assertEquals("Watercolor", toast());
        // The renderer only picks up the new index after frames run its posted work.
        Host.drawFrames(activity, 2);
        assertEquals(9, activity.cameraView.getRenderer().effectIndex);
        click(activity, NEXT);
        click(activity, NEXT);
        assertEquals("Carpet", toast());
    }

    private static boolean showsIcon(ImageButton button, String icon) {
        // sameAs compares pixels, so the icon is identified by the picture's content.
        return ((BitmapDrawable) button.getDrawable()).getBitmap().sameAs(CameraUtils.loadAssetBitmap(icon));
    }

    @Test
    public void distortCyclesItsModesAndTakesStrengthAndCentre() {
        MainActivity activity = Host.startMain().get();
        Host.drawFrames(activity, 3);
        ImageButton distort = Host.buttons(Host.content(activity)).get(DISTORT);
        assertTrue(showsIcon(distort, "icons/distorted-picture-1.png"));

        String[] icons = { "icons/distorted-picture-2.png", "icons/distorted-picture-3.png", "icons/picture.png" };
        // The first three clicks turn distortion on in modes 0, 1 and 2. The fourth click turns it
        // off and brings the first icon back.
        for (int mode = 0; mode < 3; mode++) {
            distort.performClick();
            assertTrue(activity.settings.getBoolean("isDistorted"));
            assertEquals(mode, activity.settings.getInt("currentDistortIndex"));
            assertTrue(showsIcon(distort, icons[mode]));
        }
        assertEquals("Tap to move distort center.", toast());
        distort.performClick();
        assertFalse(activity.settings.getBoolean("isDistorted"));
        assertTrue(showsIcon(distort, "icons/distorted-picture-1.png"));

        // This click turns distortion on again in mode 0 before the strength and centre are set.
        distort.performClick();
        // The distort strength is the first slider of the top container.
        Host.find(Host.content(activity), SeekBar.class).get(0).setProgress(100);
        // A touch at the screen's top middle: the centre's x is half the picture, its y at or
        // above the picture's top edge.
        long now = SystemClock.uptimeMillis();
        // A y of 0 puts the touch at the very top of the screen.
        float middle = CameraUtils.getDisplayMetrics(activity).widthPixels / 2f;
        activity.cameraView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle, 0, 0));
        Host.drawFrames(activity, 2);
        Bundle extras = rendererExtras(activity);
        assertTrue(extras.getBoolean("isDistorted"));
        assertEquals(Math.PI / 4, extras.getFloat("distortAlpha"), 1e-4);
        assertEquals(0.5f, extras.getFloat("distortX"), 0.01f);
        assertTrue(extras.getFloat("distortY") <= 0);
    }

    private static Dialog openImageSettings(MainActivity activity) {
        click(activity, EDITOR);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void imageSettingsToggleTheEditorResetAndEnhance() {
        MainActivity activity = Host.startMain().get();
        Host.drawFrames(activity, 3);
        List<SeekBar> sliders = Host.find(Host.content(activity), SeekBar.class);
        // The grayscale panel is slider 1's grandparent, and it stays invisible until the editor
        // is shown.
        View grayscale = (View) sliders.get(1).getParent().getParent();
        assertEquals(View.INVISIBLE, grayscale.getVisibility());

        Dialog dialog = openImageSettings(activity);
        // The dialog's Buttons in order are: the editor toggle, Defaults, the enhance CheckBox
        // (found because CheckBox is a Button) and Close.
        List<Button> controls = Host.find(dialog.getWindow().getDecorView(), Button.class);
        assertEquals("Show Editor", controls.get(0).getText().toString());
        controls.get(0).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.editorVisible);
        assertEquals(View.VISIBLE, grayscale.getVisibility());

        // Shadows, midtones, highlights, saturation.
        sliders.get(1).setProgress(100);
        sliders.get(2).setProgress(0);
        sliders.get(4).setProgress(80);
        Host.drawFrames(activity, 2);
        Bundle extras = rendererExtras(activity);
        // A slider value v maps to (v - 50) / 200: 100 gives 0.25 and 0 gives -0.25. Saturation is
        // v / 100, so 80 gives 0.8.
        assertEquals(0.25f, extras.getFloat("grayscaleShadows"), 1e-6);
        assertEquals(-0.25f, extras.getFloat("grayscaleMidtones"), 1e-6);
        assertEquals(0.8f, extras.getFloat("saturationAmplifier"), 1e-6);

        dialog = openImageSettings(activity);
        controls = Host.find(dialog.getWindow().getDecorView(), Button.class);
        assertEquals("Hide Editor", controls.get(0).getText().toString());
        ((CheckBox) controls.get(2)).setChecked(true);
        // Defaults puts the sliders back to 50, which gives 0 for grayscale and 0.5 for
        // saturation. It keeps the enhance box as checked.
        controls.get(1).performClick(); // Defaults
        assertFalse(dialog.isShowing());
        assertEquals(50, sliders.get(1).getProgress());
        assertEquals(50, sliders.get(4).getProgress());
        Host.drawFrames(activity, 2);
        extras = rendererExtras(activity);
        assertTrue(extras.getBoolean("isEnhanced"));
        assertEquals(0f, extras.getFloat("grayscaleShadows"), 1e-6);
        assertEquals(0.5f, extras.getFloat("saturationAmplifier"), 1e-6);

        // Each curve keeps its own shape when another is made.
        EaseCurve identity = new EaseCurve(0, 0, 0);
        new EaseCurve(0.25f, 0, 0);
        // A curve made with all three arguments zero maps 0.25 to itself.
        assertEquals(0.25f, identity.evaluate(0.25f), 1e-6);

        dialog = openImageSettings(activity);
        // The checkbox reopens checked, so the enhance setting outlived the dialog.
        assertTrue(((CheckBox) Host.find(dialog.getWindow().getDecorView(), Button.class).get(2)).isChecked());
        Host.find(dialog.getWindow().getDecorView(), Button.class).get(3).performClick(); // Close
        assertFalse(dialog.isShowing());
    }

    @Test
    public void feedbackOpensAnEmailWithTheDeviceDetails() {
        MainActivity activity = Host.startMain().get();
        click(activity, FEEDBACK);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        // Each detail starts a new line of the body, so every check includes the leading "\n".
        assertTrue(text, text.contains("\nModel: " + android.os.Build.MODEL));
        assertTrue(text, text.contains("\nVersion: " + android.os.Build.VERSION.RELEASE));
        assertTrue(text, text.contains("\nJVM Memory: " + CameraUtils.getMemoryClassMb(activity) + " MB"));
        assertTrue(text, text.contains("\nApplication Version: 1.0 (1)"));
    }

    @Test
    public void refreshSwitchesCamerasAndAFailedOpenEndsTheScreen() {
        MainActivity activity = Host.startMain().get();
        Host.drawFrames(activity, 3);
        // Each refresh switches between camera 0 and camera 1, and the new camera opens once
        // frames run.
        click(activity, REFRESH);
        assertEquals("Restarting camera...", toast());
        Host.drawFrames(activity, 2);
        assertEquals(1, activity.cameraIndex);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(activity.camera);

        click(activity, REFRESH);
        Host.drawFrames(activity, 2);
        assertEquals(0, activity.cameraIndex);

        // Another app holds the front camera, so the next refresh can't open it.
        android.hardware.Camera.open(1);
        click(activity, REFRESH);
        Host.drawFrames(activity, 2);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cannot open a camera.", shadowOf(error).getMessage().toString());
        // The positive button finishes the screen once the main looper runs.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stateComesBackAfterRecreation() throws Exception {
        Host.device();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before setup, so the activity finds it and registers one
        // listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller.setup();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        Host.drawFrames(activity, 3);
        click(activity, DISTORT);
        // Two clicks leave distortion on in mode 1, and the refresh moves to camera 1.
        click(activity, DISTORT);
        click(activity, REFRESH);
        Host.drawFrames(activity, 2);
        // Picking starts at the first effect.
        String picked = PictureJobsTest.pick(controller);
        // Three steps from the first effect give index 3, which is checked after recreation.
        click(activity, NEXT);
        click(activity, NEXT);
        click(activity, NEXT);
        Dialog dialog = openImageSettings(activity);
        ((CheckBox) Host.find(dialog.getWindow().getDecorView(), Button.class).get(2)).setChecked(true);
        // Button 0 shows the editor and closes the dialog, and the enhance box is already checked.
        Host.find(dialog.getWindow().getDecorView(), Button.class).get(0).performClick();
        List<SeekBar> sliders = Host.find(Host.content(activity), SeekBar.class);
        // Slider 0 sets the distort strength. Slider 3 at 70 gives highlights (70-50)/200 = 0.1,
        // and slider 4 at 30 gives saturation 0.3.
        sliders.get(0).setProgress(59);
        sliders.get(3).setProgress(70);
        sliders.get(4).setProgress(30);
        activity.setDistortCenter(0.25f, 0.75f);

        // recreate destroys this activity and builds a new one, which must restore every value
        // checked below.
        activity = controller.recreate().get();
        // The old screen's orientation listener went with it: only the new one's is left.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        assertEquals(3, activity.effectIndex);
        assertEquals(1, activity.cameraIndex);
        assertTrue(activity.settings.getBoolean("isDistorted"));
        assertEquals(1, activity.settings.getInt("currentDistortIndex"));
        assertEquals(59, Host.find(Host.content(activity), SeekBar.class).get(0).getProgress());
        assertEquals(0.1f, activity.settings.getFloat("grayscaleHighlights"), 1e-6);
        assertEquals(0.3f, activity.settings.getFloat("saturationAmplifier"), 1e-6);
        assertEquals(0.25f, activity.settings.getFloat("distortX"), 1e-6);
        assertEquals(0.75f, activity.settings.getFloat("distortY"), 1e-6);
        assertTrue(activity.settings.getBoolean("isEnhanced"));
        assertTrue(activity.editorVisible);
        assertEquals(70, Host.find(Host.content(activity), SeekBar.class).get(3).getProgress());

        // The picked picture shows again with its effect, and saves.
        Host.drawFrames(activity, 3);
        assertEquals(picked, activity.getBitmapFileName());
        // The picked picture replaces the camera preview on the restored screen.
        assertFalse(activity.cameraView.getRenderer().isCameraPreview());
        assertEquals(3, activity.cameraView.getRenderer().effectIndex);
        click(activity, SAVE);
        Host.drawFrames(activity, 2);
        String result = shadowOf(activity).getNextStartedActivity().getStringExtra("bitmapFileName");
        assertEquals(200, CameraUtils.readImageBounds(result).outWidth);
    }

    @Test
    public void sessionAndEventsReachTheAnalyticsService() {
        ActivityController<MainActivity> controller = Host.startMain();
        click(controller.get(), HELP);
        // Pausing and stopping end the analytics session.
        controller.pause().stop();

        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // The messages are joined with newlines, so the pattern below can check their order;
            // (?s) lets ".*" span lines.
            logged.append(item.msg).append('\n');
        }
        // In order: the session opens, the start event with the device's details, the help press
        // inside the session, and the session closes last.
        assertTrue(logged.toString(), logged.toString().matches(
                "(?s).*session started by MainActivity, key \\S+\n"
                + ".*event StartedApp \\{[^\n]*Model=robolectric.*\n"
                + "event HelpButtonPressed \\{\\}\n"
                + ".*session ended by MainActivity\n"));
    }
}
