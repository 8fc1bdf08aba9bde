/*
 * Lets code that only knows ValueProvider read one EffectRenderer's vertexBuffer; the renderer it
 * reads from is fixed when the provider is built.
 */
package com.valrolia.candycamera.effects;

import com.valrolia.candycamera.gl.ValueProvider;

class VertexBufferProvider implements ValueProvider
{
    final EffectRenderer state;

    VertexBufferProvider(EffectRenderer state)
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
