/*
 * Advances the activity's progress dialog by one step, and does nothing when no dialog is showing.
 */
package com.valrolia.candycamera;

class ProgressTickRunnable implements Runnable {
	final MainActivity activity;

	ProgressTickRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		if (activity.progressDialog != null) {
			activity.progressDialog.setProgress(activity.progressDialog.getProgress() + 1);
		}
	}
}
