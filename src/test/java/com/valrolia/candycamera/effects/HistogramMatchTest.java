/*
 * Checks the 256-entry lookup tables built by histogram matching: one from a preview Y plane
 * sampled at the adapt factor, and one from NativeEffects.matchHistogram against the renderer's
 * ramp. CapturedTexture replaces the upload so the table can be read back.
 */
package com.valrolia.candycamera.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valrolia.candycamera.gl.GlResources;
import com.valrolia.candycamera.gl.Texture2D;

import java.nio.Buffer;
import java.nio.IntBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistogramMatchTest {

    /**
     * A 256 x 1 texture whose upload keeps the table instead of sending it on.
     */
    static class CapturedTexture extends Texture2D {
        int[] lut;

        CapturedTexture() {
            super(new GlResources(), 256, 1);
        }

        @Override
        public void upload(Buffer data) {
            // Cloning keeps a snapshot that later writes to the buffer cannot change; the cast
            // needs an array-backed IntBuffer.
            lut = ((IntBuffer) data).array().clone();
        }
    }

    @Test
    public void enhanceEqualisesThePreviewFramesYPlane() {
        // At factor 0.5 every 4th byte counts: half are 100, half 150; the bytes between, 0, don't
        byte[] y = new byte[64];
        for (int i = 0; i < 64; i += 4) {
            y[i] = (byte) (i < 32 ? 100 : 150);
        }
        EffectRenderer renderer = new EffectRenderer(new EffectSettings());
        renderer.adaptFactor = 0.5f;
        renderer.setFrameData(0, 0, y);
        CapturedTexture texture = new CapturedTexture();
        renderer.uploadHistogramMatch(null, texture, renderer.getRamp(), 10);
        // Trace: 16 samples, 8 at 100 and 8 at 150; inputs below 100 map to 0, 100 to 149 map to
        // half of full scale, 127, and 150 maps to 255.
        assertEquals(0, texture.lut[99]);
        assertEquals(127, texture.lut[100]);
        assertEquals(127, texture.lut[149]);
        assertEquals(255, texture.lut[150]);
    }

    @Test
    public void matchingTheRampGivesIdentityForFlatAndStretchesNarrow() {
        float[] ramp = new EffectRenderer(new EffectSettings()).getRamp();
        int[] flat = new int[256];
        int[] identity = new int[256];
        for (int i = 0; i < 256; i++) {
            flat[i] = 3;
            identity[i] = i;
        }
        int[] lut = new int[256];
        // Every bin holds the same count, so matching against the ramp gives the identity table.
        NativeEffects.matchHistogram(flat, ramp, lut);
        assertArrayEquals(identity, lut);

        int[] narrow = new int[256];
        narrow[100] = narrow[101] = narrow[102] = narrow[103] = 5;
        // Four equal bins at 100 to 103 spread over the full range: 63, 127, 191 and 255; inputs
        // below them map to 0 and inputs above them to 255.
        NativeEffects.matchHistogram(narrow, ramp, lut);
        assertArrayEquals(new int[] {0, 63, 127, 191, 255, 255},
                new int[] {lut[99], lut[100], lut[101], lut[102], lut[103], lut[104]});
    }
}
