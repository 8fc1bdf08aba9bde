/*
 * GL surface view for the camera screen that creates and owns a CameraRenderer and forwards
 * effect, camera, settings and still-image requests to it. Preview frames are split into reused Y
 * and UV buffers under the view's lock and handed to the renderer. Touches are mapped into the
 * rectangle where the image is drawn and become a normalized distort center on the activity.
 * Drawing happens only on demand, so changes call requestRender or requestRenderIfReady, and the
 * latter draws only while the activity has a bitmap file name.
 */
package com.valrolia.candycamera;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.valrolia.candycamera.util.CameraUtils;

public class CameraView extends GLSurfaceView {
    /**
     * Copy of the last applied settings, given to the renderer as its effect parameters.
     */
    private Bundle extras;
    /**
     * Reused from frame to frame: replaced only when a frame needs more bytes, never shrunk.
     */
    private byte[] yPlane = null;
    private byte[] uvPlane = null;
    private MainActivity activity;
    private CameraRenderer renderer;
    private TouchState touch;

    public CameraView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setEGLContextClientVersion(2);
        DisplayMetrics metrics = CameraUtils.getDisplayMetrics(activity);
        this.renderer = new CameraRenderer(activity, this, metrics.widthPixels, metrics.heightPixels);
        setRenderer(this.renderer);
        this.touch = new TouchState();
        // A frame is drawn only after requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Only a down or a move event moves the distort center. Every event is consumed, so the
        // whole gesture keeps arriving.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouch(event);
                break;
        }
        return true;
    }

    public boolean handleTouch(MotionEvent event) {
        updateTouch(event);
        // Normalizes the touch to the image rect, e.g. x=300 in a 600-pixel-wide rect gives 0.5;
        // touches outside the rect give values below 0 or above 1.
        this.activity.setDistortCenter(this.touch.touchX / this.touch.viewWidth, this.touch.touchY / this.touch.viewHeight);
        requestRenderIfReady();
        return true;
    }

    public void requestRenderIfReady() {
        if (this.activity.getBitmapFileName() != null) {
            requestRender();
        }
    }

    // Maps the touch point into the area where the image is drawn
    private void updateTouch(MotionEvent event) {
        boolean flip = false;
        this.touch.touchX = event.getX();
        this.touch.touchY = event.getY();
        DisplayMetrics metrics = CameraUtils.getDisplayMetrics(this.activity);
        // Without a renderer or an image size this whole-display rect is kept, so the touch stays
        // in display coordinates.
        Rect imageRect = new Rect(0, 0, metrics.widthPixels - 1, metrics.heightPixels - 1);
        if (this.renderer != null) {
            Point imageSize = this.renderer.getImageSize();
            if (imageSize != null) {
                // flip is set for any renderer rotation other than 0 or 2 and is passed to fitRect
                // along with the image size.
                if (!(this.renderer.getRotation() == 2 || this.renderer.getRotation() == 0)) {
                    flip = true;
                }
                // fitRect fills imageRect with the image's placement on the display, and the lines
                // below read it back.
                CameraUtils.fitRect(metrics.widthPixels, metrics.heightPixels, imageSize.x, imageSize.y, flip, imageRect);
            }
        }
        // Moves the origin to the rect's top-left corner, e.g. a touch at x=100 with left=40
        // becomes 60.
        this.touch.touchX -= (float) imageRect.left;
        this.touch.touchY -= (float) imageRect.top;
        this.touch.viewWidth = (float) imageRect.width();
        this.touch.viewHeight = (float) imageRect.height();
    }

    public void setEffectId(int effectId) {
        this.renderer.setEffectIndex(effectId);
    }

    public CameraRenderer getRenderer() {
        return this.renderer;
    }

    public void setCamera(int cameraId) {
        this.renderer.restartCamera(cameraId);
    }

    public void applySettings(Bundle settings) {
        // A fresh bundle is filled, so later puts on the caller's bundle do not reach the renderer
        // through this reference.
        this.extras = new Bundle();
        this.extras.putAll(settings);
        this.renderer.setEffectParams(this.extras);
    }

    public void processPhoto(Bitmap photo, ExifInterface exif) {
        // Requests a draw directly, skipping the bitmap-name check in requestRenderIfReady.
        this.renderer.setStillImage(photo, exif);
        requestRender();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the frame textures, shaders and effect state after the GL thread has been paused.
        this.renderer.resetFrameTextures();
        this.renderer.releaseShaders();
        this.renderer.clearEffectState();
    }

    public void savePhoto(Bitmap bitmap, String fileName, boolean shareAfter) {
        this.renderer.saveImage(bitmap, fileName, shareAfter);
    }

    // Splits a preview frame into its full-size luma plane and half-size chroma plane
    public void pushPreviewFrame(byte[] frameData, int width, int height) {
        // Frames are dropped while the renderer is inactive.
        if (this.renderer.isActive()) {
            // The lock keeps two frames from filling the shared planes at the same time.
            synchronized (this) {
                // frameData holds width*height luma bytes followed by half that many chroma bytes;
                // e.g. 640x480 gives a 307200-byte Y plane and a 153600-byte UV plane.
                int planeSize = width * height;
                if (this.yPlane == null || this.yPlane.length < planeSize) {
                    this.yPlane = new byte[planeSize];
                }
                if (this.uvPlane == null || this.uvPlane.length < planeSize / 2) {
                    this.uvPlane = new byte[(planeSize / 2)];
                }
                System.arraycopy(frameData, 0, this.yPlane, 0, planeSize);
                System.arraycopy(frameData, planeSize, this.uvPlane, 0, planeSize / 2);
                // The renderer receives these shared arrays, which the next frame refills under
                // the same lock.
                this.renderer.submitFrame(this.yPlane, this.uvPlane, width, height);
            }
        }
    }

    public void stopRendering() {
        // Pauses the renderer, as TakePictureTask does before a picture is taken.
        this.renderer.pause();
    }
}
