/*
 * Closes the activity behind the camera error dialog when its button is pressed; the button is not
 * checked.
 */
package com.valrolia.candycamera;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
    final CameraErrorDialogTask owner;

    FinishOnClickListener(CameraErrorDialogTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.activity.finish();
    }
}
