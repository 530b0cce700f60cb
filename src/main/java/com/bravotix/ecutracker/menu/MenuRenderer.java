/*
 * Lays out and draws a vertical list of text menu items inside a rectangle and tracks which one is
 * selected. addItem records the longest item's length, and render uses that length to pick one
 * font size for every item. selectUp and selectDown move a clamped index, and render compares each
 * item against it to choose between two sets of color ids.
 */
package com.bravotix.ecutracker.menu;

import com.bravotix.ecutracker.profile.RenderableProfileComponent;
import com.bravotix.ecutracker.profile.color.ColorModel;
import com.bravotix.ecutracker.profile.text.TTFTextRenderer;
import com.bravotix.ecutracker.profile.text.TextRendererCache;
import com.bravotix.util.Cleanable;
import com.bravotix.util.Rect;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuRenderer implements Cleanable, RenderableProfileComponent
{
    private static final double ITEM_WIDTH = 0.9;
    
    private int selectedMenuItem_ = 0;
    private Vector menuItems_ = new Vector();
    /**
     * Character count of the longest item added. render divides by it, so at least one non-empty
     * item must be added before render is called.
     */
    private int longestMenuItem_ = 0;
    
    public MenuRenderer()
    {
    }
    
    public void addItem(String menuItem)
    {
        menuItems_.addElement(menuItem);
        longestMenuItem_ = Math.max(longestMenuItem_, menuItem.length());
    }
    
    /**
     * Returns the internal Vector itself, so items added through it do not update
     * longestMenuItem_.
     */
    public Vector getItems()
    {
        return menuItems_;
    }
    
    public void selectUp()
    {
        selectedMenuItem_ = Math.max(0, selectedMenuItem_ - 1);
    }
    
    /**
     * The index is clamped to the last item, so moving down from the last item leaves the
     * selection where it is.
     */
    public void selectDown()
    {
        selectedMenuItem_ = Math.min(menuItems_.size() - 1, selectedMenuItem_ + 1);
    }
    
    public int getSelected()
    {
        return selectedMenuItem_;
    }
    
    public void cleanYourRoom()
    {
        menuItems_ = null;
    }
    
    public void render(Graphics g, Rect r, ColorModel cm)
            throws Exception
    {
        int height;
        int width;
        int fontSize;
        int spacing;
        int itemX;
        int itemY;
        int itemGap;
        int textColorId;
        int i;
        TTFTextRenderer renderer;
        String fontKey;
        boolean selected;
        
        // Example: for a rect 200 wide and 300 high with 3 items whose longest is 10 chars, width
        // is 180 and fontSize is (18/3)*4 = 24. height is then 27, itemX 10 and spacing 219/4 =
        // 54. The first itemY is 81 and itemGap is 27, so the items start at y 81, 135 and 189.
        width = (int)(r.width * ITEM_WIDTH);
        fontSize = ((width / longestMenuItem_) / 3) * 4;      // based on font bombardier
        height = fontSize + (int)(fontSize * .15);
        itemX = (r.width - width) / 2;
        spacing = (r.height - (height * menuItems_.size())) / (menuItems_.size() + 1);
        itemY = spacing + (spacing / 2);
        // Divides by size - 1, or by 1 for a menu with one item, which has no gap between items.
        itemGap = spacing - (spacing / Math.max(1, menuItems_.size() - 1));
        for (i = 0; i < menuItems_.size(); i++)
        {
            selected = i == selectedMenuItem_;
            // This offset fill is drawn first, so the item box painted next covers all of it
            // except its lower-right edge.
            g.setColor(cm.get(603).value());
            g.fillRect(itemX + (itemGap / 4), itemY + (itemGap / 4), width, height);
            g.setColor(cm.get(selected ? 611 : 601).value());
            g.fillRect(itemX, itemY, width, height);
            g.setColor(cm.get(selected ? 610 : 600).value());
            g.drawRect(itemX, itemY, width, height);
            textColorId = selected ? 612 : 602;
            fontKey = TTFTextRenderer.generateKey(TTFTextRenderer.FONT_BOMBARDIER, fontSize, cm.get(textColorId));
            // Renderers are shared through the cache under a key built from font, size and color,
            // so each distinct combination is created only once.
            renderer = (TTFTextRenderer)TextRendererCache.get(fontKey);
            if (renderer == null)
            {
                renderer = new TTFTextRenderer(TTFTextRenderer.FONT_BOMBARDIER, fontSize, cm.get(textColorId));
                TextRendererCache.put(fontKey, renderer);
            }
            renderer.drawText(g, menuItems_.elementAt(i).toString(), itemX + (width / 2), itemY + (height / 2), true, true);
            itemY += height + itemGap;
        }
    }
}
