/*
 * Lets code that only knows ValueProvider read one EffectRenderer's flipBuffer; the renderer it
 * reads from is fixed when the provider is built.
 */
package com.valrolia.candycamera.effects;

import com.valrolia.candycamera.gl.ValueProvider;

class FlipBufferProvider implements ValueProvider
{
    final EffectRenderer state;

    FlipBufferProvider(EffectRenderer state)
    {
        this.state = state;
    }

    @Override
    public Object get()
    {
        // Reads flipBuffer on each call, so later changes to the renderer show through.
        return state.flipBuffer;
    }
}
