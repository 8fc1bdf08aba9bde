/*
 * Click listener that flips the activity's editorVisible flag, refreshes the grayscale sliders to
 * match and dismisses its dialog.
 */
package com.valrolia.candycamera;

import android.app.Dialog;
import android.view.View;

class ToggleOptionClickListener implements View.OnClickListener {
    final MainActivity activity;
    private final Dialog dialog;

    ToggleOptionClickListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.activity.editorVisible = !this.activity.editorVisible;
        this.activity.updateGrayscaleSliders();
        this.dialog.dismiss();
    }
}
