/*
 * Runs the chosen effect over a full-size bitmap and saves the result. The effect settings are
 * sized to the bitmap, a new EffectRenderer is stored on the renderer, and the preset's effect is
 * initialized and attached to it. The bitmap is then uploaded, the effect is run and the snapshot
 * is saved. If the save succeeds the viewer activity opens with the saved file name; otherwise the
 * activity switches camera.
 */
package com.valrolia.candycamera;

import android.content.Intent;
import android.graphics.Bitmap;

import com.valrolia.candycamera.effects.Effect;
import com.valrolia.candycamera.effects.EffectRenderer;
import com.valrolia.candycamera.effects.EffectSettings;
import com.valrolia.candycamera.util.Analytics;
import com.valrolia.candycamera.util.CameraUtils;

class PictureTask implements Runnable {
    final CameraRenderer renderer;
    private final Bitmap bitmap;
    private final String fileName;
    private final boolean shareAfter;

    PictureTask(CameraRenderer renderer, Bitmap bitmap, String fileName, boolean shareAfter) {
        this.renderer = renderer;
        this.bitmap = bitmap;
        this.fileName = fileName;
        this.shareAfter = shareAfter;
    }

    @Override
    public void run() {
        boolean success = false;
        String fileName = null;
        CameraUtils.logDebug("Taking picture: started processing.");
        try {
            // Any exception from the analytics call, an out-of-range preset index included, is
            // caught and logged, so processing continues.
            Analytics.logEvent("UsedEffect_" + EffectPreset.getPresets()[this.renderer.effectIndex].getName());
        } catch (Exception e) {
            CameraUtils.logDebug("Failed to use flurry.");
        }
        EffectSettings settings = this.renderer.buildEffect(this.renderer.effectIndex);
        boolean isDistorted = settings.getExtras().getBoolean("isDistorted");
        // Effect index 0 without distortion skips all processing, so success stays false and the
        // method ends in switchCamera without saving anything.
        if ((this.renderer.effectIndex != 0) || isDistorted) {
            // The display turns are the difference between the current display rotation and the
            // one the activity reports, passed through normalizeQuarterTurns.
            settings.setDisplayTurns(CameraUtils.normalizeQuarterTurns(CameraUtils.getDisplayRotation(this.renderer.activity) - this.renderer.activity.getDisplayRotation()));
            // The picture is processed unrotated and unmirrored, at the bitmap's own size, so the
            // output has the same dimensions as the input.
            settings.setQuarterTurns(0);
            settings.setMirrored(false);
            settings.setFrameWidth(this.bitmap.getWidth());
            settings.setFrameHeight(this.bitmap.getHeight());
            settings.setOutputWidth(this.bitmap.getWidth());
            settings.setOutputHeight(this.bitmap.getHeight());
            settings.setPictureMode(true);
            // Overwrites the renderer's effectRunner field with a runner for this picture.
            this.renderer.effectRunner = new EffectRenderer(settings);
            // The preset index comes from getPresetIndex and must be within getPresets(), or the
            // array access throws.
            int preset = settings.getPresetIndex();
            Effect effect = EffectPreset.getPresets()[preset].applyTo(settings);
            effect.initialize(this.renderer.activity);
            CameraUtils.logDebug("Taking picture: will init effect.");
            this.renderer.effectRunner.initialize(this.renderer.activity);
            effect.attach(this.renderer.activity, this.renderer.effectRunner);
            CameraUtils.logDebug("Taking picture: will load bitmap.");
            this.renderer.uploadStillImage(this.bitmap, null);
            CameraUtils.logDebug("Taking picture: will run effect.");
            effect.run(this.renderer.effectRunner);
            // Reads the processed pixels back as a bitmap after run has drawn into the runner.
            Bitmap result = this.renderer.effectRunner.getSnapshot();
            CameraUtils.logDebug("Taking picture: done processing, will save result.");
            fileName = CameraUtils.saveBitmap(this.renderer.activity, result, this.fileName);
            // GL resources are released only after the result has been saved.
            settings.getGlResources().releaseAll();
            CameraUtils.logDebug("Taking picture: done saving.");
            // A picture that could not be saved opens no viewer; the camera restarts instead.
            success = fileName != null;
        }
        if (success) {
            Intent intent = new Intent(this.renderer.activity, ViewAndShareActivity.class);
            intent.putExtra("bitmapFileName", fileName);
            this.renderer.activity.startActivity(intent);
            // With shareAfter, the file name is also stored on the activity and an effect reset is
            // flagged; in both cases the method returns without switching camera.
            if (this.shareAfter) {
                this.renderer.activity.setBitmapFileName(fileName);
                this.renderer.activity.setResetEffect(true);
            }
            return;
        }
        this.renderer.activity.switchCamera();
    }
}
