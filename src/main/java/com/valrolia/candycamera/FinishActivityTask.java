/*
 * Runnable that closes the view-and-share activity when it runs.
 */
package com.valrolia.candycamera;

class FinishActivityTask implements Runnable {
    final ViewAndShareActivity activity;

    FinishActivityTask(ViewAndShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.finish();
    }
}
