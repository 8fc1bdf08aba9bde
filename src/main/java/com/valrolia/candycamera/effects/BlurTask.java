/*
 * Runnable that calls NativeEffects.fastBlur on one region, given by x0, y0, width and height,
 * then counts down its latch so a waiting thread can tell when every such task has finished.
 */
package com.valrolia.candycamera.effects;

import java.util.concurrent.CountDownLatch;

class BlurTask implements Runnable
{
    final Effect parent;

    BlurTask(Effect p, CountDownLatch l, int x, int y, int w, int h, int rx, int ry, int i)
    {
        parent = p;
        latch = l;
        x0 = x;
        y0 = y;
        width = w;
        height = h;
        radiusX = rx;
        radiusY = ry;
        count = i;
    }

    CountDownLatch latch;
    int x0;
    int y0;
    int width;
    int height;
    int radiusX;
    int radiusY;
    int count;

    @Override
    public void run()
    {
        NativeEffects.fastBlur(x0, y0, width, height, radiusX, radiusY, count);
        // The latch is counted down only after the native call returns, so a thread awaiting it
        // knows this region's blur is done.
        latch.countDown();
    }
}
