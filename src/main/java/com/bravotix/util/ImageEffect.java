package com.bravotix.util;

/**
 * Pixel effects on ARGB arrays.
 */
public class ImageEffect
{
    /**
     * Gives every pixel the alpha, kept within 0 (fully transparent) and 255 (opaque).
     */
    public static void blend(int[] argb, int alpha)
    {
        // Alpha is clamped, so 300 gives 255. Color bits are kept and alpha is replaced, not
        // multiplied.
        int a = (Math.max(0, Math.min(255, alpha))) << 24;
        for (int i = 0; i < argb.length; i++)
        {
            argb[i] = (argb[i] & 0x00FFFFFF) | a;
        }
    }
}
