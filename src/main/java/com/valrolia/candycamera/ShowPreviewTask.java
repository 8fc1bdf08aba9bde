/*
 * Shows the editor panel, refreshes the distort icon and the buttons, and reapplies the settings
 * to the camera view. It then announces, logs and records the name of the current effect.
 */
package com.valrolia.candycamera;

import android.view.View;

import com.valrolia.candycamera.util.Analytics;

class ShowPreviewTask implements Runnable {
    final MainActivity activity;

    ShowPreviewTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.editorPanel.setVisibility(View.VISIBLE);
        this.activity.updateDistortIcon();
        this.activity.updateButtonVisibility();
        this.activity.cameraView.applySettings(this.activity.settings);
        // effectIds maps the position effectIndex to a preset index, and both lookups throw if an
        // index is out of range.
        String effectName = EffectPreset.getPresets()[this.activity.effectIds.get(this.activity.effectIndex)].getName();
        this.activity.showMessage(effectName);
        this.activity.logPreviewEffect();
        Analytics.logSimpleEvent("PreviewEffect_" + effectName);
        this.activity.previewEffect = effectName;
    }
}
