package com.valrolia.candycamera.effects;

import android.os.Bundle;
import com.valrolia.candycamera.gl.GlResources;

/**
 * Mutable holder. Fields other than extras start at 0, false or null until set. No setter checks
 * its range, so sizes, rotation and quality accept any int.
 */
public class EffectSettings
{
    private GlResources filter;
    private int outputWidth;
    private int outputHeight;
    private int previewWidth;
    private int previewHeight;
    private int rotationDegrees;
    private boolean mirrored;
    private boolean flipped;
    private int sampleCount;
    private int quality;
    private Bundle extras;
    private boolean enabled;

    public EffectSettings()
    {
        // Extras is created here and has no setter, so getExtras never returns null. Every caller
        // reads and writes this same bundle.
        extras = new Bundle();
    }

    public Bundle getExtras() { return extras; }

    public GlResources getFilter() { return filter; }
    public void setFilter(GlResources filter) { this.filter = filter; }

    public int getOutputWidth() { return outputWidth; }
    public void setOutputWidth(int outputWidth) { this.outputWidth = outputWidth; }

    public int getOutputHeight() { return outputHeight; }
    public void setOutputHeight(int outputHeight) { this.outputHeight = outputHeight; }

    public int getPreviewWidth() { return previewWidth; }
    public void setPreviewWidth(int previewWidth) { this.previewWidth = previewWidth; }

    public int getPreviewHeight() { return previewHeight; }
    public void setPreviewHeight(int previewHeight) { this.previewHeight = previewHeight; }

    public int getRotationDegrees() { return rotationDegrees; }
    public void setRotationDegrees(int rotationDegrees) { this.rotationDegrees = rotationDegrees; }

    public int getSampleCount() { return sampleCount; }
    public void setSampleCount(int sampleCount) { this.sampleCount = sampleCount; }

    public int getQuality() { return quality; }
    public void setQuality(int quality) { this.quality = quality; }

    public boolean isFlipped() { return flipped; }
    public void setFlipped(boolean flipped) { this.flipped = flipped; }

    public boolean isMirrored() { return mirrored; }
    public void setMirrored(boolean mirrored) { this.mirrored = mirrored; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
