/*
 * Runnable that runs NativeEffects.fastIntegralImage on one region, reading buffer srcRef and
 * writing destRef, then counts down its latch so a thread can wait for several such tasks.
 */
package com.valrolia.candycamera.effects;

import java.util.concurrent.CountDownLatch;

class IntegralImageTask implements Runnable
{
    final Effect parent;

    IntegralImageTask(Effect p, CountDownLatch l, int w, int h, int x0, int y0, int destRef, int srcRef)
    {
        parent = p;
        latch = l;
        width = w;
        height = h;
        this.x0 = x0;
        this.y0 = y0;
        this.destRef = destRef;
        this.srcRef = srcRef;
    }

    CountDownLatch latch;
    int width;
    int height;
    int x0;
    int y0;
    int destRef;
    int srcRef;

    @Override
    public void run()
    {
        // The arguments follow the native signature's order, which differs from this constructor's
        // order.
        NativeEffects.fastIntegralImage(srcRef, height, x0, y0, destRef, width);
        latch.countDown();
    }
}
