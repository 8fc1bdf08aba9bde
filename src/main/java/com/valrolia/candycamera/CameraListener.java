package com.valrolia.candycamera;

/**
 * Callbacks for progress updates and for start and stop events.
 */
public interface CameraListener {
    void onProgress(int i);

    void onStart2();

    void onStop2();
}
