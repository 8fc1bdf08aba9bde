/*
 * ValueProvider that returns the renderer's current adaptFactor, boxed as an Object, each time a
 * value is asked for.
 */
package com.valrolia.candycamera.effects;

import com.valrolia.candycamera.gl.ValueProvider;

class AdaptFactorProvider implements ValueProvider
{
    final EffectRenderer state;

    AdaptFactorProvider(EffectRenderer state)
    {
        this.state = state;
    }

    @Override
    public Object get()
    {
        // Reads adaptFactor on each call, so later changes to the renderer show through.
        return state.adaptFactor;
    }
}
