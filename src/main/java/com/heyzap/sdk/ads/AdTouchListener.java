/*
 * Turns a touch on a non-interactive ad into a click that also hides the dialog, while interactive
 * ads get their touches passed on.
 */
package com.heyzap.sdk.ads;

import android.view.MotionEvent;
import android.view.View;

class AdTouchListener
     implements View.OnTouchListener {
    final AdDialog dialog;

    AdTouchListener(AdDialog adDialog) {
        this.dialog = adDialog;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(this.dialog.ad != null) {
            // Interactive ads handle touches themselves
            if(this.dialog.ad.isInteractive()) {
                return false;
            }

            // The click fires on first contact, not on release.
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                this.dialog.ad.click(false);
                this.dialog.hide();
                return true;
            }
        }

        // Returning true consumes every other touch, including all touches when no ad is set.
        return true;
    }
}
