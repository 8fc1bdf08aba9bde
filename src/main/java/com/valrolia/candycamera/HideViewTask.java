package com.valrolia.candycamera;

import android.view.View;

class HideViewTask implements Runnable {
    final MainActivity activity;

    HideViewTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // GONE hides the button and frees its layout space.
        this.activity.takePictureButton.setVisibility(View.GONE);
    }
}
