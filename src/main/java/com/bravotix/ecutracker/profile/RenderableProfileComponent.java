package com.bravotix.ecutracker.profile;

import com.bravotix.ecutracker.profile.color.ColorModel;
import com.bravotix.util.Rect;

import javax.microedition.lcdui.Graphics;

/**
 * A part of the gauge screen that draws itself into a rectangle.
 */
public interface RenderableProfileComponent
{
    /**
     * The rectangle is passed anew on every call, so a component keeps no fixed size.
     */
    public void render(Graphics g, Rect rect, ColorModel colorModel) throws Exception;
}
