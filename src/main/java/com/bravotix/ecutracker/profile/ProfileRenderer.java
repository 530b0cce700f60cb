/*
 * Binds each gauge to its ECU parameter once, then paints one page per render call. setActivePage
 * marks the chosen page's gauges ready and all others not ready, and sets the full-redraw flag.
 * The next render consumes that flag and hands it to every gauge. render stacks the page bar, the
 * rows of the active page and the status bar inside the given rectangle.
 */
package com.bravotix.ecutracker.profile;

import com.bravotix.ecutracker.config.ProfileParser;
import com.bravotix.ecutracker.ecu.comm.ProtocolHandler;
import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.ecutracker.profile.color.ColorModel;
import com.bravotix.ecutracker.profile.gauge.ProfileGauge;
import com.bravotix.util.Cleanable;
import com.bravotix.util.Log;
import com.bravotix.util.Rect;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a profile: the page bar, the rows of the shown page with their gauges side by side, and the
 * status bar. Each gauge gets the parameter its command names; only the shown page's gauges ask
 * for values, so the protocol handler polls only what is on the screen.
 */
public class ProfileRenderer implements RenderableProfileComponent, Cleanable
{
    /**
     * Ordered largest first: both font searches stop at the first size that fits, so the last
     * entry is the fallback.
     */
    private static final int[] FONT_SIZES = { Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL };

    private Profile profile_ = null;
    private PageBar pageBar_ = new PageBar();
    private StatusBar statusBar_ = new StatusBar();
    private int activePage_ = 0;
    private boolean forceFullRedraw_ = true;

    public ProfileRenderer(Profile profile, ProtocolHandler protocolHandler)
    {
        profile_ = profile;
        for (int p = 0; p < profile.getPageCount(); p++)
        {
            ProfilePage page = profile.getPage(p);
            for (int r = 0; r < page.getRowCount(); r++)
            {
                ProfileRow row = page.getRow(r);
                for (int i = 0; i < row.getGaugeCount(); i++)
                {
                    ProfileGauge gauge = row.getGauge(i);
                    String command = gauge.getProperty(ProfileParser.ATTR_COMMAND);
                    // A gauge with no command, or with a command the registry does not know, keeps
                    // a null parameter; render then skips it, so its cell stays unpainted.
                    ECUParameter parameter = command == null ? null
                            : protocolHandler.getParameterRegistry().get(command);
                    if (parameter == null)
                    {
                        Log.warn(this, "No parameter [" + command + "] for " + gauge);
                    }
                    else
                    {
                        gauge.setECUParameter(parameter);
                    }
                }
            }
        }
        pageBar_.setPageCount(profile.getPageCount());
        setActivePage(0);
    }

    public void cleanYourRoom()
    {
        // After this, render and setActivePage must not be called, as both read these fields.
        profile_ = null;
        pageBar_ = null;
        statusBar_ = null;
    }

    public PageBar getPageBar()
    {
        return pageBar_;
    }

    public StatusBar getStatusBar()
    {
        return statusBar_;
    }

    public int getActivePage()
    {
        return activePage_;
    }

    /**
     * Shows the page, kept within the page count, and makes its gauges the only ready ones.
     */
    public void setActivePage(int page)
    {
        // Clamped to the page range, e.g. page 5 of 3 pages gives 2 and -1 gives 0; with no pages
        // it is 0, which render guards against.
        activePage_ = Math.max(0, Math.min(page, profile_.getPageCount() - 1));
        pageBar_.setActivePage(activePage_);
        for (int p = 0; p < profile_.getPageCount(); p++)
        {
            ProfilePage profilePage = profile_.getPage(p);
            for (int r = 0; r < profilePage.getRowCount(); r++)
            {
                ProfileRow row = profilePage.getRow(r);
                for (int i = 0; i < row.getGaugeCount(); i++)
                {
                    row.getGauge(i).setReadyToReceiveValues(p == activePage_);
                }
            }
        }
        forceFullRedraw();
    }

    public void forceFullRedraw()
    {
        forceFullRedraw_ = true;
    }

    public void render(Graphics g, Rect rect, ColorModel colorModel) throws Exception
    {
        // The flag is read and cleared before drawing, so one forced frame goes to every gauge and
        // later frames repaint only what changed.
        boolean force = forceFullRedraw_;
        forceFullRedraw_ = false;
        // Each bar is the taller of the small font plus 2 and a fourteenth of the height: 280
        // pixels with a 14 pixel font gives max(16, 20) = 20, leaving 240 for the rows.
        int barHeight = Math.max(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 2,
                                 rect.height / 14);

        pageBar_.render(g, new Rect(rect.x, rect.y, rect.width, barHeight), colorModel);

        int top = rect.y + barHeight;
        int areaHeight = rect.height - 2 * barHeight;
        if (profile_.getPageCount() > 0)
        {
            ProfilePage page = profile_.getPage(activePage_);
            // rows without a height share what the others leave
            double setPercent = 0;
            // Counts rows without a height and sums the set percentages, e.g. rows of 30, -1 and
            // -1 give setPercent 30 and unset 2.
            int unset = 0;
            for (int r = 0; r < page.getRowCount(); r++)
            {
                double percent = page.getRow(r).getHeightPercent();
                if (percent < 0)
                    unset++;
                else
                    setPercent += percent;
            }
            int y = top;
            for (int r = 0; r < page.getRowCount(); r++)
            {
                ProfileRow row = page.getRow(r);
                // An unset row shares what is left, never below 0, so each gets 35 here; it only
                // divides when this row is unset, so unset is at least 1.
                double percent = row.getHeightPercent() < 0
                        ? Math.max(0, 100 - setPercent) / unset : row.getHeightPercent();
                // The last row takes whatever remains instead of its percentage, so truncation
                // never leaves a gap: with 240 pixels the rows get 72, 84 and 84.
                int height = r == page.getRowCount() - 1 ? top + areaHeight - y
                        : (int) (areaHeight * percent / 100);
                int count = row.getGaugeCount();
                for (int i = 0; i < count; i++)
                {
                    ProfileGauge gauge = row.getGauge(i);
                    // Each cell ends where the next begins, so widths sum to the row: 100 pixels
                    // over 3 gauges give 33, 33 and 34. An empty row never reaches this division.
                    int x = rect.x + i * rect.width / count;
                    int width = rect.x + (i + 1) * rect.width / count - x;
                    if (gauge.getECUParameter() != null)
                    {
                        gauge.render(g, new Rect(x, y, width, height), colorModel, force);
                    }
                }
                y += height;
            }
        }

        // The status bar starts below the row area and gets the rest of the rectangle, which works
        // out to barHeight.
        statusBar_.render(g, new Rect(rect.x, top + areaHeight, rect.width, rect.y + rect.height - top - areaHeight),
                          colorModel);
    }

    /**
     * The largest font whose height fits the pixels; the smallest when none does.
     */
    public static Font findFontBestFitHeight(int pixels, boolean bold)
    {
        Font font = null;
        for (int i = 0; i < FONT_SIZES.length; i++)
        {
            font = Font.getFont(Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, FONT_SIZES[i]);
            if (font.getHeight() <= pixels)
                break;
        }
        return font;
    }

    /**
     * The largest font in which the text fits the pixels; the smallest when none does.
     */
    public static Font findFontBestFitWidth(int pixels, String text, boolean bold)
    {
        Font font = null;
        for (int i = 0; i < FONT_SIZES.length; i++)
        {
            font = Font.getFont(Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, FONT_SIZES[i]);
            if (font.stringWidth(text) <= pixels)
                break;
        }
        return font;
    }
}
