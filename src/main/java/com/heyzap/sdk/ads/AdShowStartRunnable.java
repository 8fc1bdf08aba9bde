/*
 * Runs on the UI thread for an AdShowRunnable: binds the dialog's ad to its view, then starts the
 * prepared show animation on that view.
 */
package com.heyzap.sdk.ads;

import android.view.animation.AnimationSet;

class AdShowStartRunnable
     implements Runnable {
    final AdShowRunnable animator;
    final AnimationSet set;

    AdShowStartRunnable(AdShowRunnable animator, AnimationSet animationSet) {
        this.animator = animator;
        this.set = animationSet;
    }

    @Override
    public void run() {
        this.animator.dialog.adView.setAd(this.animator.dialog.ad);
        this.animator.dialog.adView.startAnimation(this.set);
    }

}
