/*
 * Touch listener that swallows every touch on its view by returning true, so no other handler
 * receives it.
 */
package com.valrolia.candycamera;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {
    final MainActivity activity;

    ConsumeTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
