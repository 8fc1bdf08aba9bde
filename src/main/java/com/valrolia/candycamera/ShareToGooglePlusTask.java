/*
 * Lets this share be posted as a Runnable; a bitmapPath that is still null when the task runs
 * reaches shareToGooglePlus as null.
 */
package com.valrolia.candycamera;

/**
 * Passes the activity's bitmapPath, read at run time, to shareToGooglePlus.
 */
class ShareToGooglePlusTask implements Runnable {
    final ViewAndShareActivity activity;

    ShareToGooglePlusTask(ViewAndShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.shareToGooglePlus(this.activity.bitmapPath);
    }
}
