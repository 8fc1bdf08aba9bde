package com.valrolia.candycamera;

class ShowViewTask implements Runnable {
    final MainActivity activity;

    ShowViewTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Visibility 0 makes the color button visible.
        this.activity.colorButton.setVisibility(0);
    }
}
