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
		// Clears the busy flag and shows a toast before switchCamera, so the user gets feedback
		// while the camera restarts.
		Analytics.logEvent("CameraRefreshButtonPressed");
		activity.setBusy(false);
		CameraUtils.showToastOnUiThread(activity, "Restarting camera...");
		activity.switchCamera();
	}
}
