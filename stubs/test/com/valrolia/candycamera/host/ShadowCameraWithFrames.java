package com.valrolia.candycamera.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera device under Robolectric (test scope). Robolectric's own camera hands
 * takePicture an empty array and never delivers preview frames. Like a device, this one delivers
 * NV21 preview frames at the preview size to the buffered preview callback while previewing, about
 * every 33 ms and only while a buffer is queued, and hands takePicture's JPEG callback a real JPEG
 * at the chosen picture size. Frames and pictures show a plain pattern of colour bands. As on a
 * device, a camera that is open and not yet released can't be opened again, and turning the
 * display leaves the sensor's orientation as it is.
 */
@Implements(Camera.class)
public class ShadowCameraWithFrames extends ShadowCamera {
    private static final long FRAME_MS = 33;

    private static final Set<Integer> openIds = new HashSet<>();
    // Robolectric calls no resetter of a shadow named in robolectric.properties: the set of open
    // cameras belongs to one application, a new one for each test.
    private static Object application;

    @RealObject private Camera camera;
    private int openId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Camera.PreviewCallback bufferedCallback;
    private byte[] queued;
    private boolean frameScheduled;

    @Implementation
    protected static Camera open(int cameraId) {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            openIds.clear();
        }
        if (!openIds.add(cameraId)) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera opened = ShadowCamera.open(cameraId);
        ((ShadowCameraWithFrames) Shadow.extract(opened)).openId = cameraId;
        return opened;
    }

    @Implementation
    protected void release() {
        super.release();
        openIds.remove(openId);
    }

    /** Only the display turns: the sensor's orientation, which Robolectric's own overwrites, stays. */
    @Implementation
    protected void setDisplayOrientation(int degrees) {
        Camera.CameraInfo sensor = new Camera.CameraInfo();
        ShadowCamera.getCameraInfo(openId, sensor);
        super.setDisplayOrientation(degrees);
        addCameraInfo(openId, sensor);
    }

    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        bufferedCallback = callback;
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        bufferedCallback = null;
    }

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        // A device queues every buffer it is given and fills them in turn; this keeps only the
        // latest, so an earlier unused buffer is dropped.
        queued = buffer;
        scheduleFrame();
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        scheduleFrame();
    }

    private void scheduleFrame() {
        if (frameScheduled || !isPreviewing() || queued == null || bufferedCallback == null) return;
        frameScheduled = true;
        // Frames always come on the main looper here, while a device calls back on the looper of
        // the thread that opened the camera when it has one.
        handler.postDelayed(this::deliverFrame, FRAME_MS);
    }

    private void deliverFrame() {
        frameScheduled = false;
        if (!isPreviewing() || isReleased() || queued == null || bufferedCallback == null) return;
        byte[] frame = queued;
        queued = null;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Filled as NV21 whatever format setPreviewFormat chose, unlike a device.
        fillNv21(frame, size.width, size.height);
        bufferedCallback.onPreviewFrame(frame, camera);
    }

    /** Luma rises left to right; the chroma plane is a constant warm tint. */
    private static void fillNv21(byte[] frame, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (16 + 219 * x / width);
            }
        }
        for (int i = width * height; i < width * height * 3 / 2; i += 2) {
            frame[i] = (byte) 170;
            frame[i + 1] = (byte) 110;
        }
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        Camera.Size size = camera.getParameters().getPictureSize();
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        int[] bands = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA };
        Paint paint = new Paint();
        for (int i = 0; i < bands.length; i++) {
            paint.setColor(bands[i]);
            canvas.drawRect(size.width * i / bands.length, 0, size.width * (i + 1) / bands.length, size.height, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final byte[] data = out.toByteArray();
        // A device stops the preview once a picture is taken; here preview keeps running and
        // frames keep coming.
        handler.post(() -> {
            if (shutter != null) shutter.onShutter();
            if (raw != null) raw.onPictureTaken(null, camera);
            if (jpeg != null) jpeg.onPictureTaken(data, camera);
        });
    }
}
