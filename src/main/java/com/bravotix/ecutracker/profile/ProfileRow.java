package com.bravotix.ecutracker.profile;

import com.bravotix.ecutracker.profile.gauge.ProfileGauge;
import com.bravotix.util.Cleanable;

import java.util.Vector;

/**
 * One row of a page: its share of the page height and its gauges, drawn side by side.
 */
public class ProfileRow implements Cleanable
{
    /** Percent of the page height; below zero when the row takes an even share of what is left */
    private double heightPercent_ = -1;
    /**
     * Gauges sit in left-to-right drawing order.
     */
    private Vector gauges_ = new Vector(3);

    public void cleanYourRoom()
    {
        for (int i = 0; i < getGaugeCount(); i++)
        {
            getGauge(i).cleanYourRoom();
        }
        // After this, getGaugeCount, getGauge and addGauge throw NullPointerException.
        gauges_ = null;
    }

    public double getHeightPercent()
    {
        return heightPercent_;
    }

    /**
     * Any negative value means the row takes an even share of what the rows with a height leave.
     * The percent is of the area between the two bars.
     */
    public void setHeightPercent(double heightPercent)
    {
        heightPercent_ = heightPercent;
    }

    public void addGauge(ProfileGauge gauge)
    {
        gauges_.addElement(gauge);
    }

    public ProfileGauge getGauge(int i)
    {
        return (ProfileGauge) gauges_.elementAt(i);
    }

    public int getGaugeCount()
    {
        return gauges_.size();
    }

    public String toString()
    {
        StringBuffer ret = new StringBuffer("  height: " + heightPercent_ + "\n");
        for (int i = 0; i < getGaugeCount(); i++)
        {
            ret.append("  Gauge [" + i + "] " + getGauge(i) + "\n");
        }
        return ret.toString();
    }
}
