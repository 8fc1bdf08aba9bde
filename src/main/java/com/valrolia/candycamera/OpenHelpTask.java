/*
 * Logs the help button press, then starts the help screen as a new activity from the main
 * activity.
 */
package com.valrolia.candycamera;

import android.content.Intent;

import com.valrolia.candycamera.util.Analytics;

class OpenHelpTask implements Runnable {
    final MainActivity activity;

    OpenHelpTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Analytics.logEvent("HelpButtonPressed");
        Intent intent = new Intent(this.activity, HelpActivity.class);
        this.activity.startActivity(intent);
    }
}
