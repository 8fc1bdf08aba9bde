package com.valrolia.candycamera.gl;

import java.util.HashMap;
import java.util.Set;

/*
Wrapper for generic set of shader parameters. Each parameter has
a name, and an assignable value of any type, for where the values
are later interpreted as instances of GL data types representing
uniforms or attributes.
*/
public class ShaderParams {

    // Backing map
    private HashMap<String, Object> values;

    /**
     * Arguments alternate name, value, for example ("uTex", 0, "uAlpha", 0.5f). An odd count
     * throws ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
     */
    public ShaderParams(Object... args) {
        values = new HashMap<String, Object>();
        for (int i = 0; i < args.length; i += 2) {
            put((String) args[i], args[i + 1]);
        }
    }

    // The set of names of stored shader values
    public Set<String> keys() {
        return values.keySet();
    }

    // Sets a value for storage in the map
    public void put(String name, Object value) {
        // A null value is stored, but ShaderVariable ignores it, so the default applies.
        values.put(name, value);
    }

    // Gets a value from the map
    public Object get(String name) {
        return values.get(name);
    }

    // Gets a shallow copy of this object
    public ShaderParams copy() {
        // The map is new but values are shared, so a mutated buffer or array shows in both copies.
        ShaderParams sm = new ShaderParams();
        sm.values = new HashMap<String, Object>(values);
        return sm;
    }

}
