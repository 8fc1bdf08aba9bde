package com.valrolia.candycamera.effects;

import com.valrolia.candycamera.gl.ValueProvider;

class ParamsProvider implements ValueProvider
{
    final EffectRenderer state;

    ParamsProvider(EffectRenderer state)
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
