/*
 * Shows or hides the activity's overlay; hiding uses INVISIBLE, so the overlay keeps its layout
 * space.
 */
package com.valrolia.candycamera;

import android.view.View;

class VisibilityRunnable implements Runnable {
	final MainActivity activity;
	private final boolean hidden;

	VisibilityRunnable(MainActivity activity, boolean hidden) {
		this.activity = activity;
		this.hidden = hidden;
	}
	
	@Override
	public void run() {
		if (!hidden) {
			activity.overlay.setVisibility(View.VISIBLE);
		} else {
			activity.overlay.setVisibility(View.INVISIBLE);
		}
	}
}
