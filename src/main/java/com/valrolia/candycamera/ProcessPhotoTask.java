package com.valrolia.candycamera;

import android.graphics.Bitmap;
import android.media.ExifInterface;

/**
 * Loads a still photo into the renderer on the GL thread and then switches the renderer to active.
 */
class ProcessPhotoTask implements Runnable {
    final CameraRenderer renderer;
    private final Bitmap bitmap;
    private final ExifInterface exif;

    ProcessPhotoTask(CameraRenderer renderer, Bitmap bitmap, ExifInterface exif) {
        this.renderer = renderer;
        this.bitmap = bitmap;
        this.exif = exif;
    }

    @Override
    public void run() {
        // The still's size is set first, since updateEffect does nothing without one (a new
        // renderer after recreation has none). updateEffect is called only when the runner or the
        // effect is null, so an existing pair is reused.
        this.renderer.imageWidth = this.bitmap.getWidth();
        this.renderer.imageHeight = this.bitmap.getHeight();
        if (this.renderer.effectRunner == null || this.renderer.effect == null) {
            this.renderer.updateEffect();
        }
        this.renderer.uploadStillImage(this.bitmap, this.exif);
        this.renderer.setActive(true);
    }
}
