/*
 * Closes the activity's progress dialog if one is showing and clears the field, so a second run
 * does nothing.
 */
package com.valrolia.candycamera;

class DismissProgressRunnable implements Runnable {
	final MainActivity activity;

	DismissProgressRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
	}
}
