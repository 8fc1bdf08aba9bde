package com.valrolia.candycamera.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.valrolia.candycamera.effects.NativeEffects;
import com.valrolia.candycamera.util.CameraUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Links and runs a GL shader program.
 */
public class ShaderProgram {

    // Program ID
    private int programId;
    // Variables (attributes, uniforms)
    private List<ShaderVariable> variables;

    public ShaderProgram(Context context, GlResources resources, String vertSpec, String fragSpec) {
        // Link the program
        this.programId = link(context, resources, vertSpec, fragSpec);

        // Create the variable set
        this.variables = new ArrayList<ShaderVariable>();
    }

    /**
     * fragSpec may carry defines after commas. For example, "blur.frag,RADIUS=4,FAST" reads
     * blur.frag and replaces "$RADIUS$" with "4" and "$FAST$" with "". Only the text between the
     * first and second "=" of a part is used.
     */
    private int link(Context context, GlResources resources, String vertSpec, String fragSpec) {

        Map<String, String> defs = new HashMap<String, String>();
        if (fragSpec.indexOf(",") != -1) {
            String[] parts = fragSpec.split(",");
            fragSpec = parts[0];
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i];
                String[] kvp = part.split("=");
                if (kvp.length > 1) {
                    defs.put(kvp[0], kvp[1]);
                } else {
                    defs.put(kvp[0], "");
                }
            }
        }

        // Read the shader code
        String vsSource = CameraUtils.readAssetString(vertSpec);
        String fsSource = CameraUtils.readAssetString(fragSpec);

        // Patch
        for (String key : defs.keySet()) {
            // Only the fragment source is patched; the vertex source is used as read.
            fsSource = fsSource.replace("$" + key + "$", defs.get(key));
        }

        // Key for the program cache and the stored program binary
        String hash = hashSources(vsSource, fsSource);

        HashMap cache = CameraUtils.getResourceCache();

        int ret;
        // A cached program id is shared with every ShaderProgram built from the same sources.
        // Unlike a fresh program, it is not made current here.
        if (cache.containsKey(hash)) {
            ret = (Integer) cache.get(hash);
        } else {

            boolean restored = false;
            ret = resources.createProgram();

            // If supported, try to restore a stored program binary
            if (CameraUtils.supportsProgramBinary() && CameraUtils.fileExists(context, hash)) {
                byte[] blob = CameraUtils.readInternalFile(context, hash);
                if (blob != null) {
                    int result = NativeEffects.setProgramBinary(ret, blob, blob.length);
                    // Only a positive result counts as restored. Anything else falls through to a
                    // full compile into the same program id.
                    restored = result > 0;
                }
            }

            // If not restored, then actually compile the program
            if (!restored) {

                // First, compile the shaders
                int vs = CameraUtils.compileShader(resources, GLES20.GL_VERTEX_SHADER, vsSource, vertSpec);
                int fs = CameraUtils.compileShader(resources, GLES20.GL_FRAGMENT_SHADER, fsSource, fragSpec);

                // Attach and link the program
                long linkStart = System.currentTimeMillis();
                GLES20.glAttachShader(ret, vs);
                GLES20.glAttachShader(ret, fs);
                GLES20.glLinkProgram(ret);
                // Records link time through CameraUtils' elapsed-time counter.
                CameraUtils.setElapsedTime(System.currentTimeMillis() + CameraUtils.getElapsedTime() - linkStart);
            }

            // Use and cache the program
            GLES20.glUseProgram(ret);
            cache.put(hash, ret);

            // Write the program binary to disk
            if (!restored && CameraUtils.supportsProgramBinary()) {
                // The binary is read into a fixed 100000-byte buffer. A size of -1 means nothing
                // is written.
                int capacity = 100000;
                byte[] compiled = new byte[capacity];
                int size = NativeEffects.getProgramBinary(ret, compiled);
                if (size != -1) CameraUtils.writeInternalFile(context, hash, compiled, 0, size);
            }
        }
        return ret;
    }

    // Hashes a pair of strings into a shared hash (for shader instance caching)
    private String hashSources(String vsSource, String fsSource) {
        MessageDigest md = null;
        try {
            // Create the MessageDigest
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            CameraUtils.fail();
        }

        // Pack shader sources
        try {
            md.update(vsSource.getBytes("UTF-8"));
            md.update(fsSource.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            CameraUtils.fail();
        }

        // Compute hash
        byte[] result = md.digest();

        // Convert hash code to a compact, lowercase representation
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < result.length; i++) {
            // OR-ing in 0x100 forces three hex digits and dropping the first keeps a leading zero.
            // For example, byte 0x0a becomes "10a" and then "0a".
            buf.append(Integer.toHexString((result[i] & 0xff) | 0x100).substring(1));
        }

        // Return
        return buf.toString();
    }

    /**
     * Fails on a null or duplicate name, an unknown type or an unknown kind. The location is
     * looked up in the already linked program; -1 is kept and later skips apply().
     */
    private ShaderVariable createVariable(String name, int type, int kind) {
        ShaderVariable ret = new ShaderVariable(this);

        if ((name == null) || (findVariable(name) != null)) {
            CameraUtils.fail();
        }

        ret.name = name;
        ret.type = type;
        // Types: 1 int, 2 float, 3 vec2, 4 vec3, 5 vec4, 6 float array
        if (
                (type != 1) &&
                        (type != 2) &&
                        (type != 3) &&
                        (type != 4) &&
                        (type != 5) &&
                        (type != 6)
                ) {
            CameraUtils.fail();
        }

        ret.kind = kind;
        // Kinds: 1 attribute, 2 uniform
        if (kind == 1) {
            ret.location = GLES20.glGetAttribLocation(this.programId, name);
        } else if (kind == 2) {
            ret.location = GLES20.glGetUniformLocation(this.programId, name);
        } else {
            CameraUtils.fail();
        }

        return ret;
    }

    /**
     * Stores a fixed value used whenever a draw's params do not set this name. It takes precedence
     * over a provider.
     */
    public ShaderProgram addVariable(String name, int type, int kind, Object value) {
        ShaderVariable variable = createVariable(name, type, kind);
        variable.defaultValue = value;
        variables.add(variable);
        return this;
    }

    /**
     * The provider is asked again on each draw where the params leave the variable unset.
     */
    public ShaderProgram addVariable(String name, int type, int kind, ValueProvider provider) {
        ShaderVariable variable = createVariable(name, type, kind);
        variable.provider = provider;
        variables.add(variable);
        return this;
    }

    /**
     * The order matters. Clearing the flags first stops values from a previous draw from leaking
     * in, and defaults fill only names the params left unset. A key with no matching variable
     * fails.
     */
    private void applyParams(ShaderParams params) {

        // Invalidate variables
        for (ShaderVariable var : variables) {
            var.markUnset();
        }

        // Set values of arguments
        for (String key : params.keys()) {
            ShaderVariable cv = findVariable(key);
            if (cv == null) {
                CameraUtils.fail();
            }
            cv.setValue(params.get(key));
        }

        // Load defaults for unassigned variables
        for (ShaderVariable cv : variables) {
            cv.applyDefault();
        }

        // Pass variables on to the hardware
        for (ShaderVariable cv : variables) {
            cv.apply();
        }
    }

    public void use() {
        GLES20.glUseProgram(programId);
        CameraUtils.checkGlError();
    }

    /**
     * Attributes are enabled before values are applied and disabled after the draw, so other
     * programs do not see them enabled. An attribute without a location (-1) is skipped, as in
     * apply().
     */
    public void draw(int mode, int count, ShaderParams params) {
        use();
        enableAttribs();
        applyParams(params);
        GLES20.glDrawArrays(mode, 0, count);
        CameraUtils.checkGlError();
        disableAttribs();
    }

    private void disableAttribs() {
        for (ShaderVariable var : variables) {
            if (var.kind == 1 && var.location >= 0) {
                GLES20.glDisableVertexAttribArray(var.location);
                CameraUtils.checkGlError();
            }
        }
    }

    private void enableAttribs() {
        for (ShaderVariable var : variables) {
            if (var.kind == 1 && var.location >= 0) {
                GLES20.glEnableVertexAttribArray(var.location);
                CameraUtils.checkGlError();
            }
        }
    }

    private ShaderVariable findVariable(String name) {
        for (ShaderVariable cv : variables) {
            if (cv.name.equals(name)) return cv;
        }
        return null;
    }

}
