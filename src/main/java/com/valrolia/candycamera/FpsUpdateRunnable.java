package com.valrolia.candycamera;

class FpsUpdateRunnable implements Runnable {
	final CameraRenderer activity;
	private final long frameDelta;

	FpsUpdateRunnable(CameraRenderer activity, long l) {
		this.activity = activity;		
		this.frameDelta = l;
	}
	
	@Override
	public void run() {
		// frameDelta is in milliseconds; 40 ms gives 25 fps. A delta of 0 gives Infinity, which
		// keeps the average infinite until that sample leaves the window.
		float fps = 1.0f / frameDelta * 1000;
		activity.fpsAverage.addSample(fps);
		float adaptation = 1.0f;
		if (activity.effectRunner != null) {
			adaptation = activity.effectRunner.getAdaptFactor();
		}
		activity.activity.showFps(activity.roundTo2Decimals(activity.fpsAverage.average()), activity.
				roundTo2Decimals(adaptation));
	}
}
