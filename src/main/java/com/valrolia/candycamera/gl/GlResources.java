/*
 * Records the ids of GL textures, framebuffers and, optionally, programs and shaders as they are
 * created, so that releaseAll can delete them all in one pass. Texture and framebuffer ids are
 * recorded every time. Program and shader ids are recorded only while the matching tracking flag
 * is on, and the constructor turns both flags off. releaseAll deletes programs, then shaders, then
 * framebuffers, then textures, and then starts new empty lists. Every method that creates or
 * deletes issues GLES20 calls, so it needs a current GL context.
 */
package com.valrolia.candycamera.gl;

import android.opengl.GLES20;

import com.valrolia.candycamera.util.CameraUtils;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * Manages GL resources.
 */
public class GlResources {

    // Non-released resources
    private ArrayList<Integer> textureIds;
    private ArrayList<Integer> framebufferIds;
    private ArrayList<Integer> programIds;
    private ArrayList<Integer> shaderIds;

    // Whether to track shaders/programs so they can be released.
    private boolean trackShaders;
    /**
     * A program is recorded only if this flag is on when it is created, so turning the flag on
     * later does not pick up programs that already exist.
     */
    private boolean trackPrograms;

    public void setTrackPrograms(boolean trackPrograms) {
        this.trackPrograms = trackPrograms;
    }

    public void setTrackShaders(boolean trackShaders) {
        this.trackShaders = trackShaders;
    }

    public GlResources() {
        // reset allocates all four lists, so each gen and create call can add to them from the
        // moment the object is built.
        reset();

        // Shaders and programs are not tracked by default
        this.setTrackShaders(false);
        this.setTrackPrograms(false);
    }

    /**
     * This replaces the lists rather than deleting their GL objects, so any id recorded before a
     * bare reset will no longer be deleted by releaseAll.
     */
    public void reset() {
        textureIds = new ArrayList<Integer>();
        framebufferIds = new ArrayList<Integer>();
        programIds = new ArrayList<Integer>();
        shaderIds = new ArrayList<Integer>();
    }

    public int genTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        CameraUtils.checkGlError();
        textureIds.add(ids[0]);
        return ids[0];
    }

    public int genFramebuffer() {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        framebufferIds.add(ids[0]);
        return ids[0];
    }

    public int createProgram() {
        int ret = GLES20.glCreateProgram();
        // With tracking off, the program is still returned but is not recorded, so releaseAll
        // leaves it alive.
        if (trackPrograms) programIds.add(ret);
        return ret;
    }

    public int createShader(int kind) {
        int ret = GLES20.glCreateShader(kind);
        if (trackShaders) shaderIds.add(ret);
        return ret;
    }

    public void releaseAll() {
        deletePrograms();
        deleteShaders();
        deleteFramebuffers();
        deleteTextures();
        // The lists are emptied after the deletes so that a second releaseAll does not delete the
        // same ids again.
        reset();
    }

    private void deleteTextures() {
        if (!hasItems(textureIds)) return;
        // All recorded textures are deleted in a single batch call; the buffer holds exactly
        // size() ids.
        GLES20.glDeleteTextures(textureIds.size(), toIntBuffer(textureIds));
        CameraUtils.checkGlError();
    }

    private IntBuffer toIntBuffer(ArrayList<Integer> ids) {
        IntBuffer buf = IntBuffer.allocate(ids.size());
        for (Integer i : ids) {
            buf.put(i);
        }
        ((Buffer) buf).position(0);
        return buf;
    }

    private boolean hasItems(ArrayList<Integer> ids) {
        // A null or empty list makes the delete helpers return without any GL call.
        return ((ids != null) && (ids.size() > 0));
    }

    private void deleteFramebuffers() {
        if (!hasItems(framebufferIds)) return;
        GLES20.glDeleteFramebuffers(framebufferIds.size(), toIntBuffer(framebufferIds));
        CameraUtils.checkGlError();
    }

    private void deleteShaders() {
        if (!hasItems(shaderIds)) return;
        for (Integer i : shaderIds) {
            GLES20.glDeleteShader(i);
            CameraUtils.checkGlError();
        }
    }

    private void deletePrograms() {
        if (!hasItems(programIds)) return;
        // Unbinds the current program first, because GL only flags a program that is in use for
        // deletion rather than freeing it.
        GLES20.glUseProgram(0);
        CameraUtils.checkGlError();
        for (Integer i : programIds) {
            GLES20.glDeleteProgram(i);
            CameraUtils.checkGlError();
        }
    }


}
