/*
 * Declares the JNI entry points of the native_effects library. Java runs the static initializer
 * before the first call to any method here, so the library is loaded and initMutexes has run
 * before any other native call.
 */
package com.valrolia.candycamera.effects;

public class NativeEffects {

    static
    {
        System.loadLibrary("native_effects");
        // This runs after loadLibrary because initMutexes is itself native and cannot link before
        // the library is loaded.
        initMutexes();
    }

    public static native void initMutexes();
    public static native void allocIntegralImage(int width, int height, int pass, int srcRef);
    public static native void allocBitsAndGetPixels(int ref, int width, int height);
    public static native void setPixels(int ref, int width, int height);
    public static native void clearBuffers();
    /**
     * The parameter order here is srcRef, height, x0, y0, destRef, width; callers must match it
     * exactly.
     */
    public static native void fastIntegralImage(int srcRef, int height, int x0, int y0, int destRef, int width);
    public static native void fastBlur(int x0, int y0, int width, int height, int radiusX, int radiusY, int iterations);
    public static native void matchHistogram(int[] pHistogram, float[] pTransform, int[] pMask);
    public static native void histogramFromY(byte[] pixels, int[] pHistogram, int pixelCount);
    public static native void histogramFromGrayscale(int ref, int width, int height, int[] pHistogram);
    public static native boolean isShaderCompilationOk(int programHandle);

    public static native int setProgramBinary(int programHandle, byte[] binary, int length);
    public static native int getProgramBinary(int programHandle, byte[] binary);
}
