package com.bravotix.ecutracker.profile.color;

import com.bravotix.util.Convert;

/**
 * Class to hold information about a color.  :)
 */
public class Color {

    /**
     * The 000 literals are octal zero, which is the same as decimal zero.
     */
    public final static Color BLACK = getColor(000,000,000);
    public final static Color WHITE = getColor(255, 255, 255);
    public final static Color RED   = getColor(255,000,000);
    public final static Color DK_RED   = getColor(155,005,20);
    public final static Color GREEN = getColor(000,255,000);
    public final static Color DK_GREEN  = getColor(40,100,40);
    public final static Color LT_BLUE  = getColor(88,88,250);
    public final static Color BLUE = getColor(000,000,255);
    public final static Color DK_BLUE = getColor(4,4,180);
    public final static Color LT_GRAY = getColor(204,204,204);
    public final static Color DK_GRAY  = getColor(102,102,102);
    public final static Color YELLOW = getColor(255, 255,000);
    
    /**Integer value representing the color, packed as 0xRRGGBB*/
    private int colorValue_=0;
  
    /**
     * Do not allow external classes to create these objects.   This should be 
     * done using the static method getColor() in this class.
     */
    private Color(int value) { 
        this.colorValue_ = value;
    }   
    
    /**
     * Return the hex verison of the color string when used with toString
     */
    public String toString() {
        // Pads to six hex digits, so BLUE (0x0000FF) prints as #0000FF.
        return  "#" + Convert.unsigned2hex(this.colorValue_,6);
    }
    
    /**
     * Return the value of the color stored as an integer
     */
    public int value() { return this.colorValue_; }
    
    /**
     * Factory method for creating/getting color objects.
     *
     * @param red the red value 0-255
     * @param green the green value 0-255
     * @param blue the blue value 0-255
     * @return the Color object
     */
    public static Color getColor(int red, int green, int blue) {
        // No range check is done, so values outside 0-255 spill into neighboring channels; for
        // example getColor(0xAF, 0xEE, 0xEE) packs to 0xAFEEEE.
        int rgb = (red << 16)| (green << 8) | blue;
        return new Color(rgb);
    }
    
    /**
     * Check for equality - return true if the other object is a Color
     * with the same value
     */
    public boolean equals(Object obj) {
        // Starts as not equal so that null and non-Color objects compare false.
        boolean notEqual = true;
        
        if(obj != null && obj instanceof Color) {
            // Equality depends only on the packed value, so separate instances with the same RGB
            // are equal; hashCode is not overridden, so equal colors can still hash differently.
            notEqual = ((Color)obj).colorValue_ != this.colorValue_;
        }
        
        return !notEqual;
    }
    
    
    
}
