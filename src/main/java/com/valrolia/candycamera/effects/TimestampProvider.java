package com.valrolia.candycamera.effects;

import com.valrolia.candycamera.gl.ValueProvider;

class TimestampProvider implements ValueProvider
{
    final EffectRenderer state;

    TimestampProvider(EffectRenderer state)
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
