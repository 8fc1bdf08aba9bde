/*
 * Logs the image settings button press, then opens the activity's image settings dialog.
 */
package com.valrolia.candycamera;

import com.valrolia.candycamera.util.Analytics;

class OpenImageSettingsTask implements Runnable {
    final MainActivity activity;

    OpenImageSettingsTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Analytics.logEvent("ImageSettingsButtonPressed");
        this.activity.showImageSettingsDialog();
    }
}
