package com.valrolia.candycamera;

/**
 * Callbacks for a picture's processing: its start with the step count, each step, and its end.
 */
public interface CameraListener {
    void onProgress(int maxProgress);

    void onProgressTick();

    void onProgressEnd();
}
