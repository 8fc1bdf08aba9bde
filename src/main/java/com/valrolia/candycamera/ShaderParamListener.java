package com.valrolia.candycamera;

class ShaderParamListener implements ResultCallback {
	final MainActivity activity;
	private final String key;

	ShaderParamListener(MainActivity activity, String key) {
		this.activity = activity;
		this.key = key;
	}

	@Override
	public void onResult(Object id) {
		
		applyValue((Integer)id);
	}

	public void applyValue(Integer id) {
		// Centres progress on 50 and scales it to a small signed value: 0 → -0.25, 50 → 0, 100 →
		// 0.25.
		activity.settings.putFloat(key, (id - 50) / 200.0f);
		activity.renderer.applySettings(activity.settings);
		activity.renderer.requestRender();
	}
}
