/*
 * Logs the settings button press, then opens the app settings through the activity.
 */
package com.valrolia.candycamera;

import com.valrolia.candycamera.util.Analytics;

class OpenSettingsTask implements Runnable {
    final MainActivity activity;

    OpenSettingsTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Analytics.logEvent("SettingsButtonPressed");
        this.activity.openSettings();
    }
}
