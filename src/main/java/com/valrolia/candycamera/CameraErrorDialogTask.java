/*
 * Shows an error dialog saying no camera could be opened. Pressing OK and cancelling the dialog
 * both finish the activity, through two listeners that reach it via this task's activity field.
 */
package com.valrolia.candycamera;

import android.app.AlertDialog;

class CameraErrorDialogTask implements Runnable {
    final MainActivity activity;

    CameraErrorDialogTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage("Cannot open a camera.");
        builder.setTitle("Error");
        builder.setPositiveButton("OK", new FinishOnClickListener(this));
        builder.setOnCancelListener(new FinishOnCancelListener(this));
        builder.create().show();
    }
}
