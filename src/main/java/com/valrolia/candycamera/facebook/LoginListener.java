/*
 * Receives the outcome of a login check or the login dialog, on the UI thread.
 */
package com.valrolia.candycamera.facebook;

public interface LoginListener {
  public void onSuccess();
  public void onFailure();
}
