/*
 * Writes a seek bar position, centered on zero, into the settings under the key given at
 * construction, then pushes the settings to the camera view and redraws.
 */
package com.valrolia.candycamera;

class ShaderParamListener implements ResultCallback {
	final MainActivity activity;
	private final String key;

	ShaderParamListener(MainActivity activity, String key) {
		this.activity = activity;
		this.key = key;
	}

	@Override
	public void onResult(Object progress) {
		
		applyValue((Integer) progress);
	}

	public void applyValue(Integer progress) {
		// Progress 50 maps to 0, 0 maps to -0.25, and 100 maps to 0.25.
		activity.settings.putFloat(key, (progress - 50) / 200.0f);
		activity.cameraView.applySettings(activity.settings);
		activity.cameraView.requestRender();
	}
}
