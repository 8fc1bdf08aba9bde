/*
 * Checkbox listener that stores the enhanced flag in the activity's settings bundle, pushes the
 * whole bundle to the camera view and refreshes the grayscale sliders.
 */
package com.valrolia.candycamera;

import android.widget.CompoundButton;

class EnhancedCheckListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;

    EnhancedCheckListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.activity.settings.putBoolean("isEnhanced", isChecked);
        this.activity.cameraView.applySettings(this.activity.settings);
        this.activity.updateGrayscaleSliders();
    }
}
