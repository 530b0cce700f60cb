/*
 * Holds the current status text, starting as the disconnected message, and paints it on a filled,
 * outlined bar.
 */
package com.bravotix.ecutracker.profile;

import com.bravotix.ecutracker.profile.color.ColorModel;
import com.bravotix.util.Lang;
import com.bravotix.util.Rect;

import javax.microedition.lcdui.Graphics;

/**
 * One line of status text at the foot of the gauge screen.
 */
public class StatusBar implements RenderableProfileComponent
{
    private String statusMessage_ = Lang.get("protocol.status.disconnected");

    public String getStatusMessage()
    {
        return statusMessage_;
    }

    public void setStatusMessage(String message)
    {
        statusMessage_ = message;
    }

    public void render(Graphics g, Rect rect, ColorModel colorModel) throws Exception
    {
        g.setColor(colorModel.get(101).value());
        g.fillRect(rect.x, rect.y, rect.width, rect.height);
        g.setColor(colorModel.get(201).value());
        g.drawRect(rect.x, rect.y, rect.width, rect.height);
        g.setColor(colorModel.get(103).value());
        // The font is fitted to the bar height less 2 pixels, and the text is anchored by its
        // bottom-left corner at the bar's bottom edge, 2 pixels in.
        g.setFont(ProfileRenderer.findFontBestFitHeight(rect.height - 2, false));
        g.drawString(statusMessage_, rect.x + 2, rect.y + rect.height, Graphics.BOTTOM | Graphics.LEFT);
    }
}
