package com.bravotix.util;

/**
 * A 2D rotation followed by a translation, applied to Coords in place.
 * x' = x*cos - y*sin + tx, y' = x*sin + y*cos + ty
 */
public class AffineTransform
{
    /**
     * Starts as the identity: no rotation, no translation.
     */
    private double m00_ = 1, m01_ = 0, m10_ = 0, m11_ = 1;
    private double tx_ = 0, ty_ = 0;

    public static AffineTransform rotateInstance(double radians)
    {
        AffineTransform t = new AffineTransform();
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        t.m00_ = cos;
        // Positive radians turn from +x toward +y, which on a screen with y pointing down is
        // clockwise.
        t.m01_ = -sin;
        t.m10_ = sin;
        t.m11_ = cos;
        return t;
    }

    /**
     * Adds a translation that is applied after the rotation.
     */
    public void addTranslate(double tx, double ty)
    {
        // Translations add up, and the rotation is left as it is.
        tx_ += tx;
        ty_ += ty;
    }

    public void apply(Coord c)
    {
        double x = c.x * m00_ + c.y * m01_ + tx_;
        double y = c.x * m10_ + c.y * m11_ + ty_;
        // Rounds half up, so 2.5 gives 3 and -2.5 gives -2. A plain int cast would truncate toward
        // zero instead.
        c.x = (int) Math.floor(x + 0.5);
        c.y = (int) Math.floor(y + 0.5);
    }

    public void apply(Coord[] coords)
    {
        for (int i = 0; i < coords.length; i++)
        {
            apply(coords[i]);
        }
    }
}
