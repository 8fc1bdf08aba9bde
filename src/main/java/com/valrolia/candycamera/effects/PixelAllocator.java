package com.valrolia.candycamera.effects;

public class PixelAllocator
{
    public static void allocatePixels(int height, int ref, int width)
    {
        // The native call takes width first, then height, then ref.
        NativeEffects.allocBitsAndGetPixels(width, height, ref);
    }
}
