/*
 * Receives the JPEG of a taken picture, releases the camera, saves the image mirrored and rotated
 * to suit the camera and the display, and then loads the saved file into the activity. A failed
 * save shows a message instead.
 */
package com.valrolia.candycamera;

import android.hardware.Camera;

import com.valrolia.candycamera.util.CameraUtils;

class PictureSaveCallback implements Camera.PictureCallback {
    final TakePictureTask takePictureTask;

    PictureSaveCallback(TakePictureTask takePictureTask) {
        this.takePictureTask = takePictureTask;
    }

    @Override
    public void onPictureTaken(byte[] jpegData, Camera camera) {
        this.takePictureTask.activity.releaseCamera();
        CameraUtils.logDebug("Taking picture: after stop camera.");
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(this.takePictureTask.activity.cameraIndex, cameraInfo);
        // The front camera's pictures are mirrored.
        boolean mirror = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Rotation in degrees between the sensor and the current device orientation
        int degreesRotation = CameraUtils.adjustRotation(this.takePictureTask.activity.getDisplayRotation(), cameraInfo.orientation, mirror) * 90;
        // The rotation passed is the complement of degreesRotation: e.g. adjustRotation returning
        // 1 gives 90, so 270 is passed, and 0 gives 360.
        String fileName = CameraUtils.savePhoto(this.takePictureTask.activity, jpegData, mirror, 360 - degreesRotation);
        if (fileName == null) {
            this.takePictureTask.activity.showMessage("Cannot save picture.");
            return;
        }
        CameraUtils.logDebug("Taking picture: after saving the image.");
        this.takePictureTask.activity.loadImage(fileName, false);
    }
}
