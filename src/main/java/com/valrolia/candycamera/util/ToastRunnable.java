/*
 * Shows a centered custom toast with the message in large black text. It first cancels any toast
 * held in the static CameraUtils.toast field, then stores the new one there. Because it touches
 * views and that shared field, it must run on the UI thread.
 */
package com.valrolia.candycamera.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

class ToastRunnable implements Runnable {
  private final Activity activity;
  private final String message;

  ToastRunnable(Activity activity, String message) {
    this.activity = activity;
    this.message = message;
  }

  @Override
  public void run() {
    if (CameraUtils.toast != null) {
      // Cancelling first makes a new message replace the old one instead of queueing behind it.
      CameraUtils.toast.cancel();
    }

    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    rl.addRule(RelativeLayout.CENTER_IN_PARENT);
    TextView textView = new TextView(activity);
    textView.setLayoutParams(rl);
    textView.setText(message);
    textView.setBackgroundColor(Color.WHITE);
    textView.setTextColor(Color.BLACK);
    textView.setTextSize(28.0f);
    textView.setPadding(20, 10, 20, 10);
    CameraUtils.setViewBackground(textView, CameraUtils.createBackground(false));

    // The empty text is never shown, because setView replaces the toast's content with the styled
    // TextView.
    CameraUtils.toast = Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_SHORT);
    CameraUtils.toast.setView(textView);
    // The toast is centered, then shifted by 100 pixels on the y axis.
    CameraUtils.toast.setGravity(Gravity.CENTER,
        0, 100);
    CameraUtils.toast.show();
  }
}
