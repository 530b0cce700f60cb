/*
 * Stand-in for the ntr.ttme TrueType renderer library: a view whose world units are pixels
 * counted from its origin.
 */
package ntr.ttme;

public class View {
    private int x_;
    private int y_;

    public View(int x, int y) {
        x_ = x;
        y_ = y;
    }

    public double convertXViewToWorld(int x) {
        return x - x_;
    }

    public double convertYViewToWorld(int y) {
        return y - y_;
    }

    public int convertXWorldToView(double x) {
        return (int) x + x_;
    }

    public int convertYWorldToView(double y) {
        return (int) y + y_;
    }
}
