/*
 * Holds one stage's parameter expressions, inputs and values, plus timing of its runs.
 * evaluateFloatOr and evaluateIntOr look up an Expression by key and fall back to a default when
 * it is absent. begin marks the stage active and gives it a fresh values map.
 */
package com.valrolia.candycamera.effects;

import java.util.HashMap;
import java.util.Set;

class Stage
{
    long startTime;
    long endTime;
    long minDuration;
    long maxDuration;

    String name;
    String label;
    String description;
    HashMap expressions;
    HashMap values;
    String[] inputs;
    Set keys;
    boolean active;

    final Effect parent;

    Stage(Effect p)
    {
        parent = p;
        startTime = 0;
        endTime = 0;
        // Starting at 10000 means minDuration changes only for shorter runs: runs of 3000 then
        // 5000 leave min 3000 and max 5000, while a single run of 12000 leaves min at 10000.
        minDuration = 10000;
        maxDuration = 0;
        active = false;
    }

    // Stores the latest run and tracks the shortest and longest durations seen
    void recordTiming(long start, long end)
    {
        startTime = start;
        endTime = end;
        long duration = end - start;
        minDuration = Math.min(minDuration, duration);
        maxDuration = Math.max(maxDuration, duration);
    }

    float evaluateFloatOr(EffectRenderer state, String key, HashMap operands, float defaultValue)
    {
        float value = defaultValue;
        // expressions must be set before this call. The default is used only when the key is
        // absent, not when its expression evaluates to 0.
        if (expressions.containsKey(key))
            value = ((Expression)expressions.get(key)).evaluateFloat(state, operands);
        return value;
    }

    int evaluateIntOr(EffectRenderer state, String key, HashMap operands, int defaultValue)
    {
        int value = defaultValue;
        if (expressions.containsKey(key))
            value = ((Expression)expressions.get(key)).evaluateInt(state, operands);
        return value;
    }

    void begin(String name)
    {
        active = true;
        this.name = name;
        // This replaces any earlier values map, while the timing fields are kept.
        values = new HashMap();
    }
}
