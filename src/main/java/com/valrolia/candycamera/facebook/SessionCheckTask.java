/*
 * Validates the loaded session off the UI thread, because isTokenValid makes an HTTP request, then
 * posts the result to the activity's UI thread as a SessionCheckResult.
 */
package com.valrolia.candycamera.facebook;

import android.os.AsyncTask;

class SessionCheckTask extends AsyncTask {
  final FacebookShare share;
  private final FacebookSession session;
  private final LoginListener listener;

  SessionCheckTask(FacebookShare share, FacebookSession session, LoginListener listener) {
    this.share = share;
    this.session = session;
    this.listener = listener;
  }

  @Override
  protected Object doInBackground(Object... args) {
    boolean valid = session.isTokenValid();
    share.activity.runOnUiThread(new SessionCheckResult(this, valid, listener));
    return null;
  }
}
