/*
 * Shows an ad dialog: builds a fade-in plus scale-up-from-zero set, prepares and attaches the
 * dialog, then posts an AdShowStartRunnable to the activity's UI thread to set the ad and start
 * the set.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

class AdShowRunnable
     implements Runnable {
    final AdDialog dialog;
    final Activity activity;

    AdShowRunnable(AdDialog adDialog, Activity activity) {
        this.dialog = adDialog;
        this.activity = activity;
    }

    @Override
    public void run() {
        AnimationSet animationSet = new AnimationSet(true);
        Animation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
        alphaAnimation.setDuration(200L);
        animationSet.addAnimation(alphaAnimation);
        // Pivots at 0.5 relative to self, so the view grows from its centre.
        Animation scaleAnimation = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        // The fade ends at 200 ms, before the 300 ms scale, so the view is opaque while still
        // growing.
        scaleAnimation.setDuration(300L);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        animationSet.addAnimation(scaleAnimation);
        // Both calls finish before the start runnable is posted.
        this.dialog.prepare();
        this.dialog.attach();
        this.activity.runOnUiThread(new AdShowStartRunnable(this, animationSet));
    }
}
