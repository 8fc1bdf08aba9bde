/*
 * Click listener that applies preset 0 and then dismisses its dialog.
 */
package com.valrolia.candycamera;

import android.app.Dialog;
import android.view.View;

class ResetEffectClickListener implements View.OnClickListener {
    final MainActivity activity;
    private final Dialog dialog;

    ResetEffectClickListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.activity.applyPreset(0);
        this.dialog.dismiss();
    }
}
