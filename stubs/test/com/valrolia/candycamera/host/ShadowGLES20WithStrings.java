package com.valrolia.candycamera.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's GL driver under Robolectric (test scope): Robolectric's own GLES20
 * shadow makes every call a no-op and answers glGetString with null. This one keeps those and
 * answers glGetString like a plain GL ES 2.0 driver whose extensions lack program binaries.
 */
@Implements(GLES20.class)
public class ShadowGLES20WithStrings extends ShadowGLES20 {
    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_EXTENSIONS:
                return "GL_OES_rgb8_rgba8 GL_OES_texture_npot GL_OES_depth24";
            case GLES20.GL_VERSION:
                return "OpenGL ES 2.0";
            default:
                // Every other name gets this too, even an invalid one, for which a real driver
                // returns null.
                return "Robolectric";
        }
    }
}
