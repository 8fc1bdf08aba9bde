/*
 * Callback that receives a single untyped result, which callers must cast.
 */
package com.valrolia.candycamera;

public interface ResultCallback {
    void onResult(Object obj);
}
