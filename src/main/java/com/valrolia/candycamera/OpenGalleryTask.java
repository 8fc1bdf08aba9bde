/*
 * Logs the gallery button press and asks for any app that can pick an image, with the result
 * expected under request code 1001.
 */
package com.valrolia.candycamera;

import android.content.Intent;

import com.valrolia.candycamera.util.Analytics;
import com.valrolia.candycamera.util.CameraUtils;

class OpenGalleryTask implements Runnable {
    final MainActivity activity;

    OpenGalleryTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Analytics.logEvent("GalleryButtonPressed");
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        CameraUtils.startActivityForResultSafely(this.activity, intent, 1001, "No gallery application found.");
    }
}
