package com.valrolia.candycamera;

class SaturationListener implements ResultCallback {
	final MainActivity activity;

	SaturationListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Object id) {
		applySaturation((Integer)id);
	}

	public void applySaturation(Integer saturation) {
		// Progress acts as a percentage multiplier: 100 gives 1.0, 150 gives 1.5.
		activity.settings.putFloat("saturationAmplifier", saturation / 100.0f);
		activity.renderer.applySettings(activity.settings);
		activity.renderer.requestRender();
	}
}
