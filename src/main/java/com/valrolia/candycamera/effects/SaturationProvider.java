/*
 * Lets code that only knows ValueProvider read one EffectRenderer's saturation; the renderer it
 * reads from is fixed when the provider is built.
 */
package com.valrolia.candycamera.effects;

import com.valrolia.candycamera.gl.ValueProvider;

class SaturationProvider implements ValueProvider
{
    final EffectRenderer state;

    SaturationProvider(EffectRenderer state)
    {
        this.state = state;
    }

    @Override
    public Object get()
    {
        // Reads saturation on each call, so later changes to the renderer show through.
        return state.saturation;
    }
}
