/*
 * Adapts a Runnable into a click listener, running it on each click of any view it is set on.
 */
package com.valrolia.candycamera.util;

import android.view.View;

class RunnableClickListener implements View.OnClickListener {
  private final Runnable runnable;

  RunnableClickListener(Runnable runnable) {
    this.runnable = runnable;
  }

  @Override
  public void onClick(View view) {
    runnable.run();
  }
}
