/*
 * Entry point for sharing to Facebook. ensureLoggedIn checks the stored token in the background
 * and shows a login dialog if needed. uploadPhoto posts an image in the background.
 */
package com.valrolia.candycamera.facebook;

import android.app.Activity;

public class FacebookShare {
  Activity activity;
  String appId;
  
  public FacebookShare(Activity activity, String appId) {
    this.activity = activity;
    this.appId = appId;
  }
  
  public void ensureLoggedIn(LoginListener listener) {
    FacebookSession session = new FacebookSession(activity, "", "");
    session.load();
    new SessionCheckTask(this, session, listener).execute();
  }

  public void uploadPhoto(String message, String path) {
    new PhotoUploadTask(this, message, path).execute();
  }

  /**
   * Called from the upload task's worker thread, so it posts the failure report to the UI thread.
   */
  final void onUploadFailed() {
    activity.runOnUiThread(new UploadFailureRunnable(this));
  }
}
