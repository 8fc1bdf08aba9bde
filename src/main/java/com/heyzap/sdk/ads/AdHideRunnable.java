/*
 * Hides an ad dialog's view: notifies the page in its web view, then shrinks the view to nothing
 * about its centre, passing this runnable to a HideAnimationListener.
 */
package com.heyzap.sdk.ads;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

class AdHideRunnable
    implements Runnable
{
    final AdDialog dialog;
    
    AdHideRunnable(AdDialog dialog) {
        super();
        this.dialog = dialog;
    }
    
    @Override
    public void run() {
        // The try/catch keeps pages lacking adViewHidden from raising a script error.
        this.dialog.adView.webView.loadUrl("javascript: try{adViewHidden();} catch(e) {}");
        Animation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(150L);
        scale.setInterpolator(new AccelerateInterpolator());
        scale.setAnimationListener(new HideAnimationListener(this));
        this.dialog.adView.startAnimation(scale);
    }
}
