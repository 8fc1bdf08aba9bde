package com.valrolia.candycamera;

class HideViewTask implements Runnable {
    final MainActivity activity;

    HideViewTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Visibility 8 hides the button and frees its layout space.
        this.activity.colorButton.setVisibility(8);
    }
}
