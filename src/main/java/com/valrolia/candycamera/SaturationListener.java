/*
 * Turns a seek bar position into the saturationAmplifier setting and pushes the settings to the
 * camera view with a redraw.
 */
package com.valrolia.candycamera;

class SaturationListener implements ResultCallback {
	final MainActivity activity;

	SaturationListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Object progress) {
		applySaturation((Integer) progress);
	}

	public void applySaturation(Integer saturation) {
		// Progress 150 gives 1.5, 100 gives 1.0, and 0 gives 0.
		activity.settings.putFloat("saturationAmplifier", saturation / 100.0f);
		activity.cameraView.applySettings(activity.settings);
		activity.cameraView.requestRender();
	}
}
