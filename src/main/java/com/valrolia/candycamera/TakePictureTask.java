/*
 * Starts a capture: marks the activity not ready, pauses rendering, shows a toast and asks the
 * camera for a JPEG, which PictureSaveCallback handles.
 */
package com.valrolia.candycamera;

import com.valrolia.candycamera.util.CameraUtils;

class TakePictureTask implements Runnable {
    final MainActivity activity;

    TakePictureTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The lock is on this task object, so it serializes only runs of the same instance.
        synchronized (this) {
            // The screen is marked not ready even when there is no camera.
            this.activity.setReady(false);
            if (this.activity.camera != null) {
                PictureSaveCallback pictureCallback = new PictureSaveCallback(this);
                this.activity.cameraView.stopRendering();
                CameraUtils.showToastOnUiThread(this.activity, "Taking picture...");
                this.activity.camera.takePicture(null, null, pictureCallback);
            }
        }
    }
}
