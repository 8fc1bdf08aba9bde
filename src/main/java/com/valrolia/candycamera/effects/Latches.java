/*
 * Creates CountDownLatch instances and waits on one, returning early and silently if the waiting
 * thread is interrupted.
 */
package com.valrolia.candycamera.effects;

import java.util.concurrent.CountDownLatch;

class Latches
{
    public static CountDownLatch newLatch(int counts)
    {
        return new CountDownLatch(counts);
    }

    public static void awaitLatch(CountDownLatch latch)
    {
        try
        {
            latch.await();
        }
        catch (InterruptedException ignore) {}
    }
}
