/*
 * Runs on the UI thread after the token check. A valid token reports success at once; otherwise
 * the login dialog opens and reports through the same listener.
 */
package com.valrolia.candycamera.facebook;

class SessionCheckResult implements Runnable {
  final SessionCheckTask task;
  private final boolean valid;
  private final LoginListener listener;

  SessionCheckResult(SessionCheckTask task, boolean valid, LoginListener listener) {
    this.task = task;
    this.valid = valid;
    this.listener = listener;
  }

  @Override
  public void run() {
    if (!valid) {
      new FacebookLoginDialog(task.share.activity, task.share.appId, listener).show();
    } else {
      listener.onSuccess();
    }
  }
}
