/*
 * Supplies one leaf value. isVariable is checked on each evaluation, so a variable reflects the
 * bundle's contents at that moment.
 */
package com.valrolia.candycamera.effects;

class Operand
{
    final Effect parent;

    Operand(Effect p)
    {
        parent = p;
    }

    float constant;
    boolean isVariable;
    String variableName;

    // Variables are read from the extras bundle of the renderer's settings
    public float evaluateFloat(EffectRenderer state)
    {
        if (isVariable)
            return state.getSettings().getExtras().getFloat(variableName);
        else
            return constant;
    }

    public int evaluateInt(EffectRenderer state)
    {
        // getInt likewise gives 0 for an absent key, and the constant is truncated, so 3.9 yields
        // 3.
        if (isVariable)
            return state.getSettings().getExtras().getInt(variableName);
        else
            return (int)constant;
    }
}
