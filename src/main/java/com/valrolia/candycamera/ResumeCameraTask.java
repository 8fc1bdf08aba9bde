/*
 * Configures the renderer's camera, marks the renderer active and then marks the activity ready,
 * in that order.
 */
package com.valrolia.candycamera;

class ResumeCameraTask implements Runnable {
    final CameraRenderer renderer;

    ResumeCameraTask(CameraRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        this.renderer.configureCamera();
        this.renderer.setActive(true);
        this.renderer.activity.setReady(true);
    }
}
