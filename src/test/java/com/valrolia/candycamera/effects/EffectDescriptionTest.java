/*
 * Checks how an effect description is read from single-quoted JSON: expression precedence,
 * associativity and named operands, and options taken from a Bundle that become suffixes on every
 * shader name.
 */
package com.valrolia.candycamera.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of an effect description: expressions and options. */
@RunWith(RobolectricTestRunner.class)
public class EffectDescriptionTest {

    @Test
    public void expressionsBindProductsFirstReadLeftToRightAndNameOperands() {
        EffectSettings settings = new EffectSettings();
        settings.getExtras().putFloat("userGain", 0.5f);
        EffectRenderer runner = new EffectRenderer(settings);
        Effect effect = new Effect();
        // levels is the constant 4; gain names the extra userGain, so it evaluates to 0.5.
        effect.load("{'operands': {'levels': 4, 'gain': 'userGain'}, 'stages': []}", settings.getExtras());

        String[] texts = {"1 + 2 * 3", "8 - 2 - 1", "8 / 2 / 2", "(1 + 2) * 3", "levels * -0.5 + gain"};
        // "8 - 2 - 1" read left to right is (8 - 2) - 1 = 5, not 7; "levels * -0.5 + gain" is 4 *
        // -0.5 + 0.5 = -1.5.
        float[] expected = {7, 5, 2, 9, -1.5f};
        for (int i = 0; i < texts.length; i++) {
            // A delta of 0 demands exact float results.
            assertEquals(texts[i], expected[i], effect.parseExpression(texts[i]).evaluateFloat(runner, effect.operands), 0);
        }
    }

    @Test
    public void optionsComeFromTheExtrasAndReachEveryShaderAsDefines() {
        final String json = "{'options': [{'name': 'style', 'values': ['carpet', 'cartoon']},"
                + " {'name': 'pencil', 'values': ['hard', 'soft']}],"
                + " 'stages': [{'name': 'blur', 'inputs': ['input']},"
                + " {'name': 'out', 'shader': 'a.frag', 'inputs': ['blur', 'input']}]}";
        final Bundle extras = new Bundle();
        extras.putString("pencil", "soft");
        Effect effect = new Effect();

        // A missing extra keeps the first value; a stage without a shader is the CPU blur
        effect.load(json, extras);
        assertNull(effect.shaders[0]);
        // Options follow the shader file as name=value, comma-separated, in declared order,
        // whatever order the extras were put in.
        assertEquals("a.frag,style=carpet,pencil=soft", effect.shaders[1]);

        extras.putString("style", "plaid");
        // A value not listed in the option's values makes load throw.
        assertThrows(IllegalStateException.class, () -> effect.load(json, extras));
    }
}
