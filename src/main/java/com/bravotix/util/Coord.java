package com.bravotix.util;

/**
 * An integer point on the screen.
 */
public class Coord
{
    /**
     * Public and mutable: AffineTransform.apply overwrites the fields in place.
     */
    public int x;
    public int y;

    public Coord(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
