package com.valrolia.candycamera.effects;

import com.valrolia.candycamera.gl.ValueProvider;

class HeightSupplier implements ValueProvider
{
    final EffectRenderer state;

    HeightSupplier(EffectRenderer state)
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
