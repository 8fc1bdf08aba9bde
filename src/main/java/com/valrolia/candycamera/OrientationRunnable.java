package com.valrolia.candycamera;

/**
 * Queued through post, so it runs inside onDrawFrame. It sets the effect index, then rebuilds the
 * effect.
 */
class OrientationRunnable implements Runnable {
	final CameraRenderer activity;
	private final int effectIndex;
	
	OrientationRunnable(CameraRenderer activity, int effectIndex) {
		this.activity = activity;
		this.effectIndex = effectIndex;
	}
	@Override
	public void run() {
		activity.effectIndex = effectIndex;
		activity.updateEffect();
	}
}
