/*
 * Logs a failed-share analytics event and shows a failure toast; FacebookShare posts it to the UI
 * thread when an upload fails.
 */
package com.valrolia.candycamera.facebook;

import com.valrolia.candycamera.util.Analytics;
import com.valrolia.candycamera.util.CameraUtils;

class UploadFailureRunnable implements Runnable {
  final FacebookShare share;

  UploadFailureRunnable(FacebookShare share) {
    this.share = share;
  }

  @Override
  public void run() {
    Analytics.logEvent("FailedFacebookShare");
    CameraUtils.showToastOnUiThread(share.activity, "Failed to upload picture");
  }
}
