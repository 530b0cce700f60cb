/*
 * Draws a horizontal bar of page-number cells, showing at most four at a time, and highlights the
 * active page. The visible window scrolls so that the active page stays in view. render stores the
 * rectangle and the window start it used, and getPageIndex maps a tap back to a page through that
 * same state. Pages are 0-based in activePage_ and startingPage_ but are labeled from 1.
 */
package com.bravotix.ecutracker.profile;

import com.bravotix.ecutracker.profile.color.ColorModel;
import com.bravotix.util.Rect;

import javax.microedition.lcdui.Graphics;

public class PageBar
        implements RenderableProfileComponent
{
    private static final int MAX_PAGES = 4;
    
    private int pageCount_ = 0;
    private int activePage_ = 0;
    private Rect currentRect_ = null;
    /**
     * 0-based index of the first visible page. render moves it only as far as needed to keep
     * activePage_ inside the window.
     */
    private int startingPage_ = 0;
    
    public PageBar()
    {
    }
    
    public int getPageCount()
    {
        return pageCount_;   
    }

    public void setPageCount(int numPages)
    {
        pageCount_ = numPages;
    }

    public int getActivePage()
    {
        return activePage_;
    }
    
    public void setActivePage(int newPage)
    {
        activePage_ = newPage;
    }

    /**
     * The page of the visible cell at x, counted from the rect's x offset and from startingPage_;
     * render must have run first or currentRect_ is null.
     */
    public int getPageIndex(int x, int y)
    {
        // Example: with rect x at 0, width 200, four visible cells of 50 and startingPage_ at 2, a
        // tap at x 120 gives 2 + 120/50 = 4.
        if (currentRect_.contains(x, y))
        {
            // Divides by the visible cell count, so a zero page count throws ArithmeticException.
            return startingPage_ + (x - currentRect_.x) / (currentRect_.width / Math.min(pageCount_, MAX_PAGES));
        }
        else
        {
            return -1;
        }
    }

    public void render(Graphics g, Rect rect, ColorModel colorModel)
            throws Exception
    {
        int startX;
        int pageWidth;
        int pageNum;
        final int numPages;
        String pageText;
           
        // saved so we can determine page number on screen tap events
        currentRect_ = rect;

        g.setFont(ProfileRenderer.findFontBestFitHeight(rect.height-2, false));
        
        // fill background
        g.setColor(colorModel.get(101).value());
        g.fillRect(rect.x, rect.y, rect.width, rect.height);
        // With no pages, only the background and the border are drawn.
        if (pageCount_ > 0)
        {
            numPages = Math.min(pageCount_, MAX_PAGES);
            pageWidth = rect.width / numPages;
           
            if (startingPage_ > activePage_)
            {
                startingPage_ = activePage_;
            }
            // Example: with 6 pages, active page 5 and start 0, the test 0 <= 5 - 4 holds, so
            // start becomes 2 and the cells show pages 3 to 6.
            if (startingPage_ <= activePage_ - numPages)
            {
                startingPage_ = activePage_ - numPages + 1;
            }
           
            pageNum = startingPage_;
           
            for (int i = 0; i < numPages; i++)
            {
                // pageNum is incremented before use, which makes it the 1-based label; that is why
                // the test against activePage_ uses pageNum - 1.
                pageNum++;
                startX = rect.x + (i * pageWidth);
                if (pageNum - 1 == activePage_)
                {
                    // This branch runs only on the last iteration, so the widened pageWidth
                    // affects just this cell's fill and label centering.
                    if (i == numPages - 1)
                    {
                        pageWidth = rect.width - startX;
                    }
                
                    // the active page is drawn differently than the other pages
                    g.setColor(colorModel.get(100).value());
                    g.fillRect(startX, rect.y, pageWidth, rect.height);
                
                    g.setColor(colorModel.get(102).value());
                
                }
                else
                {
                    // inactive pages
                    g.setColor(colorModel.get(103).value());
                }
            
                pageText = "" + pageNum;
                // A trailing marker shows there are more pages after the window. In the 6-page
                // example the last cell is page 6, so it gets no marker.
                if (i == numPages - 1 && numPages < pageCount_ && pageNum != pageCount_)
                {
                    pageText += " >";
                }
                // A leading marker shows there are pages before the window, as in the label "< 3"
                // when the window starts at page 3.
                if (i == 0 && pageNum != 1)
                {
                    pageText = "< " + pageText;
                }
                g.drawString(pageText, startX + (pageWidth / 2), rect.y + rect.height, Graphics.BOTTOM|Graphics.HCENTER);

                // draw breakers on inside of cells
                if (i > 0)
                {
                    g.setColor(colorModel.get(201).value());
                    g.drawLine(startX, rect.y, startX, rect.y + rect.height);                
                }
            }
        }
        
        // draw edges
        g.setColor(colorModel.get(201).value());
        g.drawRect(rect.x, rect.y, rect.width, rect.height);
    }
}
