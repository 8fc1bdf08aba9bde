package com.valrolia.candycamera.effects;

import com.valrolia.candycamera.gl.ValueProvider;

class WidthSupplier implements ValueProvider
{
    final EffectRenderer state;

    WidthSupplier(EffectRenderer state)
    {
        this.state = state;
    }

    @Override
    public Object get()
    {
        // Reads vertexBuffer on each call, so later changes to the renderer show through.
        return state.vertexBuffer;
    }
}
