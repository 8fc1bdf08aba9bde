/*
 * Holds one attribute or uniform of a ShaderProgram: its name, its type code (1 int, 2 float, 3
 * vec2, 4 vec3, 5 vec4, 6 float array), its kind code (1 attribute, 2 uniform) and its GL
 * location. For each draw, the program calls markUnset, then setValue for each passed parameter,
 * then applyDefault, then apply. A value therefore reaches GL only if it was passed for that draw
 * or comes from a default or a provider.
 */
package com.valrolia.candycamera.gl;

import android.opengl.GLES20;

import com.valrolia.candycamera.util.CameraUtils;

import java.nio.FloatBuffer;

/**
 * A shader attribute or uniform variable.
 */
class ShaderVariable {

    final ShaderProgram owner;

    public String name;
    public int type;
    public int kind;
    /**
     * Set from glGetAttribLocation or glGetUniformLocation; it is -1 when the name is not active
     * in the linked program, and apply then skips the variable.
     */
    public int location;

    public ValueProvider provider;
    public Object defaultValue;
    /**
     * Kept across markUnset; only valueSet is cleared, so an old value stays here but is not sent
     * again.
     */
    private Object value;
    private boolean valueSet;

    public ShaderVariable(ShaderProgram owner) {
        this.owner = owner;
        this.value = null;
        this.defaultValue = null;
        this.valueSet = false;
    }

    /**
     * Set value, ignoring null.
     */
    public void setValue(Object value) {
        // A null argument leaves the variable unset, so a null parameter falls through to the
        // default or the provider.
        if (value != null) {
            this.value = value;
            this.valueSet = true;
        }
    }

    /**
     * Mark unset.
     */
    public void markUnset() {
        this.valueSet = false;
    }

    /**
     * Whether is value set.
     */
    public boolean isValueSet() {
        return this.valueSet;
    }

    /**
     * Apply default if no value has been provided.
     */
    public void applyDefault() {
        if (!isValueSet()) {
            // A non-null default wins and the provider is not called. A provider that returns null
            // leaves the variable unset, so apply skips it.
            if (defaultValue != null) {
                setValue(defaultValue);
            } else if (provider != null) {
                setValue(provider.get());
            }
        }
    }

    /**
     * Apply to GL.
     */
    public void apply() {

        // Skip if no value is set or the location is invalid
        if (!isValueSet() || (location < 0)) return;

        // Assign to uniform (2) or attribute (1)
        if (this.kind == 2) {
            // Uniform values go to the program currently in use, which draw makes current before
            // it applies them.
            applyUniform();
        } else if (this.kind == 1) {
            applyAttribute();
        } else {
            CameraUtils.fail();
        }
    }

    /**
     * An attribute value must be a FloatBuffer of tightly packed floats, since stride is 0. The
     * component count comes from the type: for type 4 (vec3) it is 3, so 4 vertices need 12
     * floats. Types 1 and 2 both pass one float per vertex. Type 6 is not accepted for attributes
     * and fails.
     */
    private void applyAttribute() {
        switch (this.type) {
            case 1:
                GLES20.glVertexAttribPointer(location,
                        1,
                        GLES20.GL_FLOAT, false, 0,
                        (FloatBuffer) this.value);
                CameraUtils.checkGlError();
                break;
            case 2:
                GLES20.glVertexAttribPointer(location,
                        1,
                        GLES20.GL_FLOAT, false, 0,
                        (FloatBuffer) this.value);
                CameraUtils.checkGlError();
                break;
            case 3:
                GLES20.glVertexAttribPointer(location,
                        2,
                        GLES20.GL_FLOAT, false, 0,
                        (FloatBuffer) this.value);
                CameraUtils.checkGlError();
                break;
            case 4:
                GLES20.glVertexAttribPointer(location,
                        3,
                        GLES20.GL_FLOAT, false, 0,
                        (FloatBuffer) this.value);
                CameraUtils.checkGlError();
                break;
            case 5:
                GLES20.glVertexAttribPointer(location,
                        4,
                        GLES20.GL_FLOAT, false, 0,
                        (FloatBuffer) this.value);
                CameraUtils.checkGlError();
                break;
            default:
                CameraUtils.fail();
        }
    }

    /**
     * The value must be an Integer for type 1, a Float for type 2 and a float[] for types 3 to 6;
     * any other object throws ClassCastException. The vector types read only their first 2, 3 or 4
     * elements.
     */
    private void applyUniform() {
        switch (this.type) {
            case 1:
                GLES20.glUniform1i(location, (Integer) this.value);
                CameraUtils.checkGlError();
                break;
            case 2:
                GLES20.glUniform1f(location, (Float) this.value);
                CameraUtils.checkGlError();
                break;
            case 3: {
                float[] vec2 = (float[]) this.value;
                GLES20.glUniform2f(location, vec2[0], vec2[1]);
                CameraUtils.checkGlError();
            }
            break;
            case 4: {
                float[] vec3 = (float[]) this.value;
                GLES20.glUniform3f(location, vec3[0], vec3[1], vec3[2]);
                CameraUtils.checkGlError();
            }
            break;
            case 5: {
                float[] vec4 = (float[]) this.value;
                GLES20.glUniform4f(location, vec4[0], vec4[1], vec4[2], vec4[3]);
                CameraUtils.checkGlError();
            }
            break;
            case 6: {
                float[] array = (float[]) this.value;
                // The count is the whole array length, so a float[3] sets three elements of a
                // float array uniform, starting at offset 0.
                GLES20.glUniform1fv(location, array.length, array, 0);
                CameraUtils.checkGlError();
            }
            break;
            default:
                CameraUtils.fail();
        }
    }
}
