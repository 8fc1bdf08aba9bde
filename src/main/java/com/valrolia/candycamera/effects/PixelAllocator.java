package com.valrolia.candycamera.effects;

public class PixelAllocator
{
    public static void allocatePixels(int width, int height, int ref)
    {
        // The native call takes the buffer number first.
        NativeEffects.allocBitsAndGetPixels(ref, width, height);
    }
}
