/*
 * Closes the activity behind the camera error dialog when that dialog is cancelled, reaching it
 * through the owning task.
 */
package com.valrolia.candycamera;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    final CameraErrorDialogTask owner;

    FinishOnCancelListener(CameraErrorDialogTask owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.owner.activity.finish();
    }
}
