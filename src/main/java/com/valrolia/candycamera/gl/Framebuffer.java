package com.valrolia.candycamera.gl;

import android.opengl.GLES20;

import com.valrolia.candycamera.util.CameraUtils;

/**
 * Wraps a GL framebuffer id with the size used for its viewport. An id of 0 means the default
 * framebuffer, so binding it draws to the window surface.
 */
public class Framebuffer {

    private int framebufferId;
    private int width, height;

    /**
     * With onlyGetId set, no framebuffer object is generated and the id stays 0.
     */
    private Framebuffer(GlResources glResources, int width, int height,boolean onlyGetId) {
        this.width = width;
        this.height = height;
        this.framebufferId = 0;

        if (onlyGetId){
            return;
        }

        this.framebufferId = glResources.genFramebuffer();
    }

    /**
     * Wraps framebuffer 0 without generating a new framebuffer object.
     */
    public static Framebuffer wrap(GlResources glResources, int width, int height) {
        return new Framebuffer(glResources, width, height, true);
    }

    /**
     * Creates a new framebuffer object.
     */
    public static Framebuffer create(GlResources glResources, int width, int height) {
        return new Framebuffer(glResources, width, height, false);
    }

    /**
     * Attach And Bind
     * @param texId texture to attach as color attachment, or 0 for none
     * @param reset whether to clear the framebuffer
     */
    public void attachAndBind(int texId, boolean reset) {
        // Bind framebuffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        // The viewport is not stored per framebuffer, so it is reset on every bind. Otherwise the
        // previous target's size would carry over.
        CameraUtils.checkGlError();
        // With texId 0 the attachment is left as it was, so a plain bind keeps whatever texture
        // was attached before.
        if (texId != 0) {
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texId, 0);
            CameraUtils.checkGlError();
        }
        GLES20.glViewport(0, 0, width, height);
        CameraUtils.checkGlError();
        if (reset) {
            // Clears to opaque black.
            GLES20.glClearColor(0, 0, 0, 1);
            CameraUtils.checkGlError();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            CameraUtils.checkGlError();
        }
    }

    /**
     * Bind
     * @param reset whether to clear the framebuffer
     */
    public void bind(boolean reset) {
        attachAndBind(0, reset);
    }
}
