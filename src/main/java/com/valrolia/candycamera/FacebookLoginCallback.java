/*
 * Handles the result of a Facebook login started for sharing a picture. A successful login shows a
 * toast and uploads the file at filePath with a fixed caption, and a failed login only shows a
 * toast.
 */
package com.valrolia.candycamera;

import com.valrolia.candycamera.facebook.FacebookShare;
import com.valrolia.candycamera.facebook.LoginListener;
import com.valrolia.candycamera.util.CameraUtils;

class FacebookLoginCallback implements LoginListener {
    final ViewAndShareActivity activity;
    private final FacebookShare uploader;
    private final String filePath;

    FacebookLoginCallback(ViewAndShareActivity activity, FacebookShare uploader, String filePath) {
        this.activity = activity;
        this.uploader = uploader;
        this.filePath = filePath;
    }

    @Override
    public void onSuccess() {
        CameraUtils.showToastOnUiThread(this.activity, "Uploading picture...");
        // The upload starts only after the login has succeeded.
        this.uploader.uploadPhoto("Sweetened with Candy Camera.", this.filePath);
    }

    @Override
    public void onFailure() {
        CameraUtils.showToastOnUiThread(this.activity, "Facebook login failed.");
    }
}
