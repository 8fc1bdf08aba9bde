/*
 * Turns a seek bar position into the distortAlpha setting and pushes the settings to the camera
 * view with a redraw.
 */
package com.valrolia.candycamera;

class DistortListener implements ResultCallback {
	final MainActivity activity;

	DistortListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Object progress) {
		applyDistortion((Integer) progress);
	}

	public void applyDistortion(Integer distort) {
		// Progress 100 gives π/4, about 0.785, and 50 gives about 0.393.
		activity.settings.putFloat("distortAlpha", distort / 100.0f * (float)Math.PI / 4.0f);
		activity.cameraView.applySettings(activity.settings);
		activity.cameraView.requestRender();
	}
}
