/*
 * Creates a GL 2D RGBA texture of a given width and height, registered with GlResources so that
 * releaseAll deletes it, and later refills or rebinds it. The constructors and the upload methods
 * bind it on texture unit 1, which leaves unit 1 holding this texture. bindToUnit binds it on any
 * unit for sampling. setNearest and setLinear change whichever texture is bound on the active
 * unit, so call them after a bind of this texture.
 */
package com.valrolia.candycamera.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.valrolia.candycamera.effects.NativeEffects;
import com.valrolia.candycamera.util.CameraUtils;

import java.nio.Buffer;

public class Texture2D {

    private int id;
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    /**
     * Rounds up: a width of 1280 at scale 0.33 gives 422.4, which becomes 423.
     */
    public int scaledWidth(float scale) {
        return (int) Math.ceil(getWidth() * scale);
    }

    public int getHeight() {
        return height;
    }

    public int scaledHeight(float scale) {
        return (int) Math.ceil(getHeight() * scale);
    }

    public int getId() {
        return id;
    }

    /**
     * Uses clamp-to-edge wrapping; only the five-argument constructor can ask for repeat.
     */
    public Texture2D(GlResources glResources, int width, int height, Bitmap bitmap) {
        this(glResources, width, height, bitmap, false);
    }

    public Texture2D(GlResources glResources, int width, int height) {
        this(glResources, width, height, null, false);
    }

    public Texture2D(GlResources glResources, int width, int height, Bitmap bitmap, boolean repeat) {
        this.width = width;
        this.height = height;

        // Generate the texture
        CameraUtils.checkGlError();
        this.id = glResources.genTexture();

        // Bind texture and update its content
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // Setup always binds on unit 1, so whatever was bound on unit 1 before is replaced.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.id);
        if (bitmap == null) {
            // A null pixel pointer allocates width by height RGBA storage whose content is left
            // undefined until an upload or a render fills it.
            GLES20.glTexImage2D(
                    GLES20.GL_TEXTURE_2D,
                    0,
                    GLES20.GL_RGBA,
                    width,
                    height,
                    0,
                    GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE,
                    null);
        } else {
            // GLUtils takes the size and format from the bitmap itself, so the stored width and
            // height are trusted to match it.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }

        // Filtering behavior
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Wrap behavior
        if (repeat) {
            // Repeat wrapping needs power-of-two sizes in GLES 2.0. For example, 256 halves down
            // to 2 and passes, while 96 halves to 48, 24, 12, then 6 and 3, and fails at the odd
            // 3.
            if (!isPowerOfTwo(width) || !isPowerOfTwo(height)) {
                CameraUtils.fail();
            }
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        } else {
            // Clamp-to-edge works for any size, which is why this branch needs no size check.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

    }

    private boolean isPowerOfTwo(int n) {
        // Halves n until it reaches exactly 2, which passes, or an odd value, which fails.
        return (n == 2) ? true : (n % 2) == 1 ? false : isPowerOfTwo(n / 2);
    }

    // Writes bitmap data into the texture
    public void upload(Buffer bitmapData) {
        // Rewinds the buffer so GL reads from its start. It must hold width times height times 4
        // bytes.
        bitmapData.position(0);

        // Bind texture and update its content
        CameraUtils.checkGlError();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        CameraUtils.checkGlError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.id);
        CameraUtils.checkGlError();
        // Respecifies the whole image at the stored width and height rather than updating a
        // sub-region.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bitmapData);
        CameraUtils.checkGlError();

    }

    public void uploadPixels(int ref, float scale) {
        CameraUtils.checkGlError();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        CameraUtils.checkGlError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.id);
        CameraUtils.checkGlError();
        // The native call receives the scaled size, for example 1280x720 at scale 0.5 gives
        // 640x360, while this texture is bound on unit 1.
        NativeEffects.setPixels(ref, scaledWidth(scale), scaledHeight(scale));
        CameraUtils.checkGlError();
    }

    public void allocPixels(int ref, float scale) {
        // Unlike uploadPixels, no texture is bound first; the native call gets only the scaled
        // size.
        NativeEffects.allocBitsAndGetPixels(ref, scaledWidth(scale), scaledHeight(scale));
        CameraUtils.checkGlError();
    }


    // Binds the texture to the given slot
    public void bindToUnit(int unit) {
        // The unit is an offset from GL_TEXTURE0, so 2 selects GL_TEXTURE2, and a sampler uniform
        // set to 2 would read this texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        CameraUtils.checkGlError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.id);
        CameraUtils.checkGlError();
    }

    /**
     * Acts on the texture bound on the active unit, which may not be this texture unless it was
     * just bound.
     */
    public void setNearest() {
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
    }

    public void setLinear() {
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

}
