/*
 * Connects the end of the hide animation to the dialog; start and repeat do nothing.
 */
package com.heyzap.sdk.ads;

import android.view.animation.Animation;

/**
 * Takes the dialog down when AdHideRunnable's shrink ends.
 */
class HideAnimationListener implements Animation.AnimationListener {
	final AdHideRunnable runnable;

	HideAnimationListener(AdHideRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// AdDialog.onDismiss finishes the hide.
		runnable.dialog.window.dismiss();
	}
}
