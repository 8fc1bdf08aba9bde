/*
 * Turns one frame's duration into an fps sample, folds it into the renderer's running average, and
 * shows the average together with the effect's adapt factor.
 */
package com.valrolia.candycamera;

class FpsUpdateRunnable implements Runnable {
	final CameraRenderer renderer;
	private final long frameDelta;

	FpsUpdateRunnable(CameraRenderer renderer, long frameDelta) {
		this.renderer = renderer;		
		this.frameDelta = frameDelta;
	}
	
	@Override
	public void run() {
		// Milliseconds to frames per second: 20 ms gives 50, and a 0 ms delta gives Infinity under
		// float division.
		float fps = 1.0f / frameDelta * 1000;
		renderer.fpsAverage.addSample(fps);
		float adaptation = 1.0f;
		if (renderer.effectRunner != null) {
			adaptation = renderer.effectRunner.getAdaptFactor();
		}
		renderer.activity.showFps(renderer.roundTo2Decimals(renderer.fpsAverage.average()), renderer.
				roundTo2Decimals(adaptation));
	}
}
