/*
 * Uploads one preview frame to GL. The luma plane becomes a full-size one-channel texture on unit
 * 0 and the chroma plane a half-size two-channel texture on unit 1. Texture names are created on
 * first use and kept on the renderer, and the luma array is also stored as the renderer's
 * frameData. Each run replaces the whole image of both textures with glTexImage2D.
 */
package com.valrolia.candycamera;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

class TextureUploadTask implements Runnable {
    final CameraRenderer renderer;
    private final byte[] yPlane;
    private final byte[] uvPlane;
    private final int width;
    private final int height;

    TextureUploadTask(CameraRenderer renderer, byte[] yPlane, byte[] uvPlane, int width, int height) {
        this.renderer = renderer;
        this.yPlane = yPlane;
        this.uvPlane = uvPlane;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // A texture name of 0 means none has been generated yet, because GL never hands out
        // texture name 0.
        this.renderer.frameData = this.yPlane;
        if (this.renderer.lumaTexture == 0) {
            this.renderer.lumaTexture = this.renderer.glState.genTexture();
        }
        if (this.renderer.chromaTexture == 0) {
            this.renderer.chromaTexture = this.renderer.glState.genTexture();
        }
        ByteBuffer yBuf = ByteBuffer.wrap(this.yPlane);
        ByteBuffer uvBuf = ByteBuffer.wrap(this.uvPlane);
        // Luma plane as a luminance texture on unit 0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.renderer.lumaTexture);
        // GLES calls act on the calling thread's current context, so this must run on the
        // renderer's GL thread.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, this.width, this.height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yBuf);
        setTextureParams();
        // Interleaved chroma at half resolution as a luminance-alpha texture on unit 1
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.renderer.chromaTexture);
        // Each chroma texel takes two bytes, so a 640x480 frame gives a 320x240 texture of 153600
        // bytes, the size of the UV plane.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, this.width / 2,
                this.height / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, uvBuf);
        setTextureParams();
    }

    /**
     * Sets parameters on whichever texture is bound at the time. Linear filtering without mipmaps
     * and clamping to the edge let GLES 2.0 sample textures whose sizes are not powers of two.
     */
    private void setTextureParams() {
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
