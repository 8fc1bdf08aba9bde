/*
 * Cycles the distort mode on each run through off, distort 0, 1, 2 and back to off. It pushes the
 * new settings to the camera view and always redraws, unlike the touch path.
 */
package com.valrolia.candycamera;

import com.valrolia.candycamera.util.CameraUtils;

class ToggleDistortTask implements Runnable {
    final MainActivity activity;

    ToggleDistortTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.settings.getBoolean("isDistorted")) {
            // e.g. at index 2 the next value is 3, which reaches the limit, so distortion turns
            // off and the index resets to 0.
            int currentDistortIndex = this.activity.settings.getInt("currentDistortIndex") + 1;
            if (currentDistortIndex < 3) {
                this.activity.settings.putInt("currentDistortIndex", currentDistortIndex);
            } else {
                this.activity.settings.putBoolean("isDistorted", false);
                this.activity.settings.putInt("currentDistortIndex", 0);
            }
        } else {
            this.activity.settings.putBoolean("isDistorted", true);
            this.activity.settings.putInt("currentDistortIndex", 0);
        }
        this.activity.updateDistortIcon();
        this.activity.cameraView.applySettings(this.activity.settings);
        this.activity.cameraView.requestRender();
        // The tip appears only when distortion is now on and tutorial messages are enabled.
        if (this.activity.settings.getBoolean("isDistorted") && CameraUtils.getPrefs().getShowTutorialMessages()) {
            this.activity.showMessage("Tap to move distort center.");
        }
    }
}
