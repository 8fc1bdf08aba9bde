/*
 * Makes the take-picture button visible again, undoing HideViewTask.
 */
package com.valrolia.candycamera;

import android.view.View;

class ShowViewTask implements Runnable {
    final MainActivity activity;

    ShowViewTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.takePictureButton.setVisibility(View.VISIBLE);
    }
}
