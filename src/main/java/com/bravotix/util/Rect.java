package com.bravotix.util;

/**
 * An integer rectangle: top-left corner and size.
 */
public class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * True when the point lies inside, the left and top edges included, the right and bottom not.
     */
    public boolean contains(int px, int py)
    {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /**
     * Compares field by field, so a new Rect with equal values matches. Gauges rely on this to
     * skip redraws. null never matches.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Rect))
            return false;
        Rect r = (Rect) obj;
        return r.x == x && r.y == y && r.width == width && r.height == height;
    }
}
