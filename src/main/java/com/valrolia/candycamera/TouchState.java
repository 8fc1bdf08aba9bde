/*
 * Last touch point relative to the drawn image rect, together with that rect's size.
 */
package com.valrolia.candycamera;

class TouchState {
    public float touchX;
    public float touchY;
    public float viewWidth;
    public float viewHeight;

    TouchState() {
    }
}
