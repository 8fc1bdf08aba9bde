/*
 * Passes each preview frame, at the size fixed at construction, to the camera view, then gives the
 * buffer back to the camera for reuse.
 */
package com.valrolia.candycamera;

import android.hardware.Camera;

class PreviewFrameCallback implements Camera.PreviewCallback {
    final MainActivity activity;
    private final int width;
    private final int height;

    PreviewFrameCallback(MainActivity activity, int width, int height) {
        this.activity = activity;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        this.activity.cameraView.pushPreviewFrame(data, this.width, this.height);
        // The buffer is returned only after pushPreviewFrame has copied it.
        camera.addCallbackBuffer(data);
    }
}
