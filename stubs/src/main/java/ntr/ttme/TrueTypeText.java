/*
 * Stand-in for the ntr.ttme TrueType renderer library: text at a pen position, drawn with the
 * phone's own font instead of the registered TrueType font.
 */
package ntr.ttme;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TrueTypeText {
    private double x_, y_;
    private String text_;
    private int color_;
    private Font font_ = Font.getDefaultFont();

    public TrueTypeText(String fontName, double x, double y, String text, int heightInPixels,
                        Integer foreground, Integer background) {
        x_ = x;
        y_ = y;
        text_ = text;
        color_ = foreground.intValue();
    }

    public void draw(View view, Graphics g) {
        g.setFont(font_);
        g.setColor(color_);
        g.drawString(text_, view.convertXWorldToView(x_), view.convertYWorldToView(y_),
                     Graphics.LEFT | Graphics.BASELINE);
    }

    /** Bounds relative to the pen: above the baseline is negative y */
    public DoubleRectangle getBounds() {
        return new DoubleRectangle(0, -font_.getBaselinePosition(), font_.stringWidth(text_),
                                   font_.getHeight());
    }

    public void translate(double dx, double dy) {
        x_ += dx;
        y_ += dy;
    }
}
