/*
 * Moves the activity's effect index by delta, wraps it around the effect list and applies the
 * resulting effect.
 */
package com.valrolia.candycamera;

class CycleEffectTask implements Runnable {
    final MainActivity activity;
    private final int delta;

    CycleEffectTask(MainActivity activity, int delta) {
        this.activity = activity;
        this.delta = delta;
    }

    @Override
    public void run() {
        this.activity.effectIndex += this.delta;
        // Wraps at both ends: with 5 effects, stepping back from 0 gives 4 and stepping forward
        // from 4 gives 0.
        if (this.activity.effectIndex < 0) {
            this.activity.effectIndex = this.activity.effectIds.size() - 1;
        }
        if (this.activity.effectIndex >= this.activity.effectIds.size()) {
            this.activity.effectIndex = 0;
        }
        this.activity.setEffect(this.activity.effectIndex);
    }
}
