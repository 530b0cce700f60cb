/*
 * Stand-in for the ntr.ttme TrueType renderer library: a rectangle in world units.
 */
package ntr.ttme;

public class DoubleRectangle {
    private double x_, y_, width_, height_;

    public DoubleRectangle(double x, double y, double width, double height) {
        x_ = x;
        y_ = y;
        width_ = width;
        height_ = height;
    }

    public double getX() { return x_; }
    public double getY() { return y_; }
    public double getWidth() { return width_; }
    public double getHeight() { return height_; }
}
