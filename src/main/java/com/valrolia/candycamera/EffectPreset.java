/*
 * Defines the named effect presets, each pairing an Effect class with name and value pairs.
 * applyTo writes those pairs into an EffectSettings' extras and then instantiates the class. The
 * table is built on the first getPresets call and cached in a static array, whose positions are
 * the indices the renderer uses to choose a preset.
 */
package com.valrolia.candycamera;

import com.valrolia.candycamera.effects.Effect;
import com.valrolia.candycamera.effects.EffectSettings;
import com.valrolia.candycamera.util.CameraUtils;

public class EffectPreset {
	private static EffectPreset[] presets;
	private String name;
	/**
	 * Alternating keys and values: each even position must be a String and the next position holds
	 * its value; an odd length makes params[i + 1] throw ArrayIndexOutOfBoundsException.
	 */
	private Object[] params;
	private Class effectClass;
	
	public String getName() {
		return name;
	}
	
	public EffectPreset(String name, Class effectClass, Object ... params) {
		this.name = name;
		this.effectClass = effectClass;
		this.params = params;
	}

	public Effect applyTo(EffectSettings settings) {
		for (int i = 0; i < params.length; i += 2) {
			if (!(params[i] instanceof String)) {
				CameraUtils.fail();
			}
			String name = (String) params[i];
			Object value = params[i + 1];
			// Only Float, Boolean, String and Integer values are accepted; any other type goes to
			// CameraUtils.fail.
			if (value instanceof Float) {
				settings.getExtras().putFloat(name, ((Float)value));
			} else if (value instanceof Boolean) {
				settings.getExtras().putBoolean(name, ((Boolean)value));
			} else if (value instanceof String) {
				settings.getExtras().putString(name, ((String)value));
			} else if (value instanceof Integer) {
				settings.getExtras().putInt(name, (Integer)value);				
			} else {
				CameraUtils.fail();
			}				
		}
		
		Effect effect = null;
		try {
			// newInstance needs an accessible no-argument constructor; each of the caught
			// exceptions leads to CameraUtils.fail.
			effect = (Effect) effectClass.newInstance();
		} catch (IllegalArgumentException e) {
			CameraUtils.fail();
		} catch (InstantiationException e) {
			CameraUtils.fail();
		} catch (IllegalAccessException e) {
			CameraUtils.fail();
		}
		
		return effect;
	}

	public static EffectPreset[] getPresets() {
		if (presets == null) { 
			// An entry's position is its preset index, so inserting in the middle shifts every
			// later index.
			presets = new EffectPreset[] {
					new EffectPreset("No Effect", Effect.class, 
							"assetName", "effects/none.json"),
					new EffectPreset("Carpet", Effect.class,
							"assetName", "effects/toon.json",
							"style", "carpet"),
					new EffectPreset("Color Pencil", Effect.class,
							"assetName", "effects/pencil.json",
							"color", "dark",
							"pencil", "hard"),
					new EffectPreset("Cartoon", Effect.class,
							"assetName", "effects/toon.json",
							"style", "cartoon"),
					new EffectPreset("Pencil", Effect.class,
							"assetName", "effects/pencil.json",
							"color", "bw"),
					new EffectPreset("Neon", Effect.class,
							"assetName", "effects/neon.json"),
					new EffectPreset("Candy", Effect.class,
							"assetName", "effects/candy.json"),
					new EffectPreset("Pastel", Effect.class,
							"assetName", "effects/pencil.json",
							"color", "light",
							"pencil", "soft"),
					new EffectPreset("Crayon", Effect.class,
							"assetName", "effects/pencil.json",
							"color", "ultra"),
					new EffectPreset("Watercolor", Effect.class,
							"assetName", "effects/watercolor.json")
					};
		}
		
		return presets;
	}
}
