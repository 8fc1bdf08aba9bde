/*
 * Plain pair of a timestamp and a count, both public and mutable.
 */
package com.valrolia.candycamera.effects;

class Sample
{
    public long timestamp;
    public int count;
}
