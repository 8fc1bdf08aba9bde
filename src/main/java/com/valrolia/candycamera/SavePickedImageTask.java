/*
 * Runnable that makes MainActivity reload the image file whose name getBitmapFileName gives when
 * the task runs.
 */
package com.valrolia.candycamera;

class SavePickedImageTask implements Runnable {
    final MainActivity activity;

    SavePickedImageTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Reloads the current file with flag true, while a fresh capture passes false.
        this.activity.loadImage(this.activity.getBitmapFileName(), true);
    }
}
