/*
 * Passes the device orientation in degrees on to the activity.
 */
package com.valrolia.candycamera;

import android.content.Context;
import android.view.OrientationEventListener;

class OrientationListener extends OrientationEventListener {
    final MainActivity activity;

    OrientationListener(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // -1 is OrientationEventListener's value for an unknown orientation, such as a device
        // lying flat, and it is reported to the activity as 0.
        if (orientation == -1) {
            this.activity.setRotation(0);
        } else {
            this.activity.setRotation(orientation);
        }
    }
}
