/*
 * Runnable that merges a bundle of settings into the extras of the renderer's current effect, when
 * one exists, then asks the view to redraw, which happens only while the activity holds a bitmap
 * file name.
 */
package com.valrolia.candycamera;

import android.os.Bundle;

import com.valrolia.candycamera.effects.EffectSettings;

class ApplySettingsTask implements Runnable {
    final CameraRenderer renderer;
    private final Bundle bundle;

    ApplySettingsTask(CameraRenderer renderer, Bundle bundle) {
        this.renderer = renderer;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        EffectSettings settings = this.renderer.getCurrentEffect();
        if (settings != null) {
            settings.getExtras().putAll(this.bundle);
        }
        this.renderer.glView.requestRenderIfReady();
    }
}
