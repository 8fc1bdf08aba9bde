package com.valrolia.candycamera;

/**
 * Passes the activity's bitmapPath, read at run time, to shareToGooglePlus.
 */
class DeleteImageTask implements Runnable {
    final ViewAndShareActivity activity;

    DeleteImageTask(ViewAndShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.shareToGooglePlus(this.activity.bitmapPath);
    }
}
