package com.valrolia.candycamera;

import com.valrolia.candycamera.util.Analytics;
import com.valrolia.candycamera.util.CameraUtils;

class CameraRefreshRunnable implements Runnable {
	final MainActivity activity;
	
	CameraRefreshRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// Marks the screen not ready and shows a toast before switchCamera, so the user gets
		// feedback while the camera restarts.
		Analytics.logEvent("CameraRefreshButtonPressed");
		activity.setReady(false);
		CameraUtils.showToastOnUiThread(activity, "Restarting camera...");
		activity.switchCamera();
	}
}
