/*
 * ValueProvider that returns the renderer's current texBufferCamera each time a value is asked
 * for, so the buffer's latest state is always the one given.
 */
package com.valrolia.candycamera.effects;

import com.valrolia.candycamera.gl.ValueProvider;

class CameraTexBufferProvider implements ValueProvider
{
    final EffectRenderer state;

    CameraTexBufferProvider(EffectRenderer state)
    {
        this.state = state;
    }

    @Override
    public Object get()
    {
        // Reads texBufferCamera on each call, so later changes to the renderer show through.
        return state.texBufferCamera;
    }
}
