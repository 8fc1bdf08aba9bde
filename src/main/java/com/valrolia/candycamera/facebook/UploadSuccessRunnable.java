/*
 * Logs a successful-share analytics event and shows a success toast; PhotoUploadTask posts it to
 * the UI thread once the server reply has no error.
 */
package com.valrolia.candycamera.facebook;

import com.valrolia.candycamera.util.Analytics;
import com.valrolia.candycamera.util.CameraUtils;

class UploadSuccessRunnable implements Runnable {
  final PhotoUploadTask task;

  UploadSuccessRunnable(PhotoUploadTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    Analytics.logEvent("SuccessfulFacebookShare");
    CameraUtils.showToastOnUiThread(task.share.activity, "Picture uploaded successfully.");
  }
}
