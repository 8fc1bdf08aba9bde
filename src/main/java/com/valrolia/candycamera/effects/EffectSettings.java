/*
 * Plain get/set storage for render settings, with no logic between fields. The extras Bundle is
 * the one field Operand reads named variables from, through EffectRenderer.getSettings(), so
 * values put there drive expression evaluation.
 */
package com.valrolia.candycamera.effects;

import android.os.Bundle;
import com.valrolia.candycamera.gl.GlResources;

/**
 * Mutable holder. Fields other than extras start at 0, false or null until set. No setter checks
 * its range, so sizes and turn counts accept any int.
 */
public class EffectSettings
{
    private GlResources glResources;
    private int quarterTurns;
    private int outputWidth;
    private int outputHeight;
    private int frameWidth;
    private int frameHeight;
    private boolean pictureMode;
    private boolean livePreview;
    private int presetIndex;
    private int displayTurns;
    private Bundle extras;
    private boolean mirrored;

    public EffectSettings()
    {
        // extras is assigned only here and has no setter, so getExtras always returns this same
        // Bundle and callers fill it in place.
        extras = new Bundle();
    }

    /**
     * Returns the field itself, so a value a caller puts into it is seen by every later Operand
     * lookup.
     */
    public Bundle getExtras() { return extras; }

    public GlResources getGlResources() { return glResources; }
    public void setGlResources(GlResources glResources) { this.glResources = glResources; }

    public int getQuarterTurns() { return quarterTurns; }
    public void setQuarterTurns(int quarterTurns) { this.quarterTurns = quarterTurns; }

    public int getOutputWidth() { return outputWidth; }
    public void setOutputWidth(int outputWidth) { this.outputWidth = outputWidth; }

    public int getOutputHeight() { return outputHeight; }
    public void setOutputHeight(int outputHeight) { this.outputHeight = outputHeight; }

    public int getFrameWidth() { return frameWidth; }
    public void setFrameWidth(int frameWidth) { this.frameWidth = frameWidth; }

    public int getFrameHeight() { return frameHeight; }
    public void setFrameHeight(int frameHeight) { this.frameHeight = frameHeight; }

    public int getPresetIndex() { return presetIndex; }
    public void setPresetIndex(int presetIndex) { this.presetIndex = presetIndex; }

    public int getDisplayTurns() { return displayTurns; }
    public void setDisplayTurns(int displayTurns) { this.displayTurns = displayTurns; }

    public boolean isLivePreview() { return livePreview; }
    public void setLivePreview(boolean livePreview) { this.livePreview = livePreview; }

    public boolean isPictureMode() { return pictureMode; }
    public void setPictureMode(boolean pictureMode) { this.pictureMode = pictureMode; }

    public boolean isMirrored() { return mirrored; }
    public void setMirrored(boolean mirrored) { this.mirrored = mirrored; }
}
