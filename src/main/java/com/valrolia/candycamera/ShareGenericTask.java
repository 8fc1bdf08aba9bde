/*
 * Lets the generic share be posted as a Runnable; a bitmapPath that is still null when the task
 * runs reaches shareGeneric as null.
 */
package com.valrolia.candycamera;

/**
 * Passes the activity's bitmapPath, read at run time, to shareGeneric.
 */
class ShareGenericTask implements Runnable {
    final ViewAndShareActivity activity;

    ShareGenericTask(ViewAndShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.shareGeneric(this.activity.bitmapPath);
    }
}
