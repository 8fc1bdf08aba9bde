package com.valrolia.candycamera.gl;

/**
 * Provides shader variable values.
 */
public interface ValueProvider {

    /**
     * Provide a shader variable value.
     * @return shader variable value.
     */
    Object get();

}
