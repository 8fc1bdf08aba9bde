/*
 * Drives the main activity through capturing, picking from the gallery and saving, then checks the
 * files in the public pictures folder and the intent that opens the viewer. The static Gallery
 * provider answers every media query with one row holding its path field. pick() writes a small
 * JPEG, points Gallery at it and replays the picker round trip: it stops the activity, delivers
 * the result, then resumes it. Idling the main looper and drawing frames let the asynchronous work
 * finish between clicks, so the asserts must come after those calls. The last test puts a plain
 * file where the folder should be, so both save paths fail.
 */
package com.valrolia.candycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.valrolia.candycamera.util.CameraUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4 and 5 from their buttons: take a picture, open one from the gallery and save it. */
@RunWith(RobolectricTestRunner.class)
public class PictureJobsTest {
    /** The gallery's media provider: one picture. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric builds sees the path set by pick(); it
         * keeps the last picked file across tests.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI, projection and selection: every query returns one row with only the
            // DATA column, so any content URI resolves to the picked file.
            MatrixCursor row = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            row.addRow(new Object[] { path });
            return row;
        }

        /**
         * Returning true lets the provider register; the write methods do nothing because the
         * tests only read.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static File folder() {
        // The save folder; the tests compare result parents with it and count its entries.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CandyCamera");
    }

    @Test
    public void takenPictureIsSavedProcessedAndShown() throws Exception {
        MainActivity activity = Host.startMain().get();
        Host.drawFrames(activity, 3);
        // The picture size is read before shooting because the camera field is null afterwards.
        Camera.Size picture = activity.camera.getParameters().getPictureSize();
        MainActivityTest.click(activity, MainActivityTest.SHOOT);
        // Idling runs the posted capture work; the null camera shows the preview camera was
        // released before processing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.camera);
        Host.drawFrames(activity, 2);

        // The latest dialog must already be dismissed, so processing has finished within the two
        // drawn frames.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sweetening your photo...", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewAndShareActivity.class.getName(), viewer.getComponent().getClassName());
        String result = viewer.getStringExtra("bitmapFileName");
        assertEquals(folder(), new File(result).getParentFile());

        // The back camera's capture is saved turned a quarter, then processed at that size
        File[] saved = folder().listFiles();
        assertEquals(2, saved.length);
        // listFiles gives no order, so the capture is whichever entry is not the result path.
        File capture = saved[0].getPath().equals(result) ? saved[1] : saved[0];
        // The sizes are swapped: for a 640 x 480 picture size, the capture reads 480 wide and 640
        // tall, and the result is also 480 wide.
        assertEquals(picture.height, CameraUtils.readImageBounds(capture.getPath()).outWidth);
        assertEquals(picture.width, CameraUtils.readImageBounds(capture.getPath()).outHeight);
        assertEquals(picture.height, CameraUtils.readImageBounds(result).outWidth);
        assertEquals(String.valueOf(picture.height), new ExifInterface(result).getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
    }

    @Test
    public void noEffectRestartsTheCameraWithoutProcessing() {
        MainActivity activity = Host.startMain().get();
        Host.drawFrames(activity, 3);
        // Stepping back from the starting effect lands on the no-effect entry, which skips
        // processing.
        MainActivityTest.click(activity, MainActivityTest.PREVIOUS);
        Host.drawFrames(activity, 1);
        MainActivityTest.click(activity, MainActivityTest.SHOOT);
        shadowOf(Looper.getMainLooper()).idle();
        Host.drawFrames(activity, 3);

        // No viewer, a single saved file and a live camera together show that the preview
        // restarted without processing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, folder().listFiles().length);
        assertNotNull(activity.camera);
    }

    /** Picks a 200 x 150 picture through the open button and the gallery (request 1001). */
    static String pick(ActivityController<MainActivity> controller) throws Exception {
        MainActivity activity = controller.get();
        // Written to the cache directory, so it is outside the counted pictures folder.
        String picked = Host.writeJpeg(new File(activity.getCacheDir(), "picked.jpg"), 200, 150);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        Gallery.path = picked;
        Robolectric.buildContentProvider(Gallery.class).create("media");

        MainActivityTest.click(activity, MainActivityTest.OPEN);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The activity is stopped while the picker would be showing; the result is delivered, then
        // the activity restarts as it would on return.
        controller.pause().stop();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        controller.restart().start().resume();
        Host.drawFrames(activity, 3);
        return picked;
    }

    @Test
    public void pickedPictureShowsWithTheEffectAndSaves() throws Exception {
        ActivityController<MainActivity> controller = Host.startMain();
        MainActivity activity = controller.get();
        Host.drawFrames(activity, 3);
        String picked = pick(controller);

        assertEquals("No Effect", MainActivityTest.toast());
        // The renderer now shows the picked image instead of the preview, at its 200-pixel width,
        // and shooting is hidden.
        assertFalse(activity.cameraView.getRenderer().isCameraPreview());
        assertEquals(200, activity.cameraView.getRenderer().getImageSize().x);
        assertEquals(View.GONE, activity.takePictureButton.getVisibility());

        MainActivityTest.click(activity, MainActivityTest.NEXT);
        Host.drawFrames(activity, 2);
        MainActivityTest.click(activity, MainActivityTest.SAVE);
        Host.drawFrames(activity, 2);
        String result = shadowOf(activity).getNextStartedActivity().getStringExtra("bitmapFileName");
        // Saving writes a new file at the picked size and never overwrites the source; the
        // activity records it as its bitmap file name.
        assertNotEquals(picked, result);
        assertEquals(200, CameraUtils.readImageBounds(result).outWidth);
        assertEquals(150, CameraUtils.readImageBounds(result).outHeight);
        assertEquals(result, activity.getBitmapFileName());
    }

    @Test
    public void savesThatCannotBeWrittenOpenNoViewer() throws Exception {
        ActivityController<MainActivity> controller = Host.startMain();
        MainActivity activity = controller.get();
        Host.drawFrames(activity, 3);
        pick(controller);
        // A file stands where the pictures folder should be, so no picture can be written.
        folder().getParentFile().mkdirs();
        assertTrue(folder().createNewFile());

        // The processed picked picture: the camera comes back instead of the viewer.
        MainActivityTest.click(activity, MainActivityTest.NEXT);
        Host.drawFrames(activity, 2);
        MainActivityTest.click(activity, MainActivityTest.SAVE);
        Host.drawFrames(activity, 3);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed save of a picked image returns to the camera preview.
        assertTrue(activity.cameraView.getRenderer().isCameraPreview());

        // The capture: the message says so.
        MainActivityTest.click(activity, MainActivityTest.SHOOT);
        shadowOf(Looper.getMainLooper()).idle();
        Host.drawFrames(activity, 2);
        assertEquals("Cannot save picture.", MainActivityTest.toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
