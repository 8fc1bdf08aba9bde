/*
 * Wraps the activity's button-visibility refresh as a Runnable.
 */
package com.valrolia.candycamera;

class ResetRunnable implements Runnable {	
	final MainActivity activity;
	
	ResetRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.updateButtonVisibility();
	}
}
