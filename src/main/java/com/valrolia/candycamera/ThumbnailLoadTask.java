/*
 * Decodes the image file at path into a full-size bitmap and sets it on the image view, which must
 * be done on the UI thread.
 */
package com.valrolia.candycamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

class ThumbnailLoadTask implements Runnable {
    final ViewAndShareActivity activity;
    private final String path;
    private final ImageView view;

    ThumbnailLoadTask(ViewAndShareActivity activity, String path, ImageView view) {
        this.activity = activity;
        this.path = path;
        this.view = view;
    }

    @Override
    public void run() {
        // decodeFile returns null when the file cannot be decoded, and that clears the view's
        // image.
        Bitmap thumbnail = BitmapFactory.decodeFile(this.path);
        this.view.setImageBitmap(thumbnail);
    }
}
