/*
 * Runnable that changes CameraRenderer's effect index and makes it rebuild its effect.
 */
package com.valrolia.candycamera;

/**
 * Queued through post, so it runs inside onDrawFrame. It sets the effect index, then rebuilds the
 * effect.
 */
class SetEffectIndexTask implements Runnable {
	final CameraRenderer renderer;
	private final int effectIndex;
	
	SetEffectIndexTask(CameraRenderer renderer, int effectIndex) {
		this.renderer = renderer;
		this.effectIndex = effectIndex;
	}
	@Override
	public void run() {
		// The index must be set first, because updateEffect builds the effect from it.
		renderer.effectIndex = effectIndex;
		renderer.updateEffect();
	}
}
