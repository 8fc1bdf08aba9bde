/*
 * Lets code that only knows ValueProvider read one EffectRenderer's texBuffer; the renderer it
 * reads from is fixed when the provider is built.
 */
package com.valrolia.candycamera.effects;

import com.valrolia.candycamera.gl.ValueProvider;

class TexBufferProvider implements ValueProvider
{
    final EffectRenderer state;

    TexBufferProvider(EffectRenderer state)
    {
        this.state = state;
    }

    @Override
    public Object get()
    {
        // Reads texBuffer on each call, so later changes to the renderer show through.
        return state.texBuffer;
    }
}
