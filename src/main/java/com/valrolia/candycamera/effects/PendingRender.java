/*
 * Holds a latch and a count for the owning Effect; the constructor sets neither.
 */
package com.valrolia.candycamera.effects;

import java.util.concurrent.CountDownLatch;

class PendingRender
{
    CountDownLatch latch;
    int count;
    final Effect parent;

    PendingRender(Effect p)
    {
        parent = p;
    }
}
