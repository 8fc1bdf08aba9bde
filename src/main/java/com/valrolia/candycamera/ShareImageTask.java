/*
 * Runnable that shares the activity's current bitmap path to Facebook through the activity.
 */
package com.valrolia.candycamera;

class ShareImageTask implements Runnable {
    final ViewAndShareActivity activity;

    ShareImageTask(ViewAndShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.shareToFacebook(this.activity.bitmapPath);
    }
}
