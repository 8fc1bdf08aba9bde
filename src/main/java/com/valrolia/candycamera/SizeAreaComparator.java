/*
 * Orders camera sizes by pixel area, so an ascending sort puts the smallest first.
 */
package com.valrolia.candycamera;

import android.hardware.Camera;

import java.util.Comparator;

class SizeAreaComparator implements Comparator<Camera.Size> {
    final MainActivity activity;

    SizeAreaComparator(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(Camera.Size lhs, Camera.Size rhs) {
        return compareSizeArea(lhs, rhs);
    }

    public int compareSizeArea(Camera.Size lhs, Camera.Size rhs) {
        // e.g. 640x480 against 320x240 gives 307200 - 76800 = 230400, a positive result, so the
        // larger size sorts after.
        return (lhs.width * lhs.height) - (rhs.width * rhs.height);
    }
}
