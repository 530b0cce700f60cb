/*
 * Draws an analog gauge that sweeps around a pivot near one corner of the drawing area, chosen by
 * the "pivot" property with bottom-right as the default. getPivotPoint insets the pivot from the
 * bounds by 5% of the smaller side. On its first call only, render picks the sweep angles, label
 * and readout offsets and anchors for that pivot, then leaves the drawing to the parent class.
 */
package com.bravotix.ecutracker.profile.gauge;

import com.bravotix.ecutracker.profile.color.ColorModel;
import com.bravotix.util.Coord;
import com.bravotix.util.Rect;

import javax.microedition.lcdui.Graphics;

public class SweepAnalogGauge extends AbstractAnalogGauge {
	public static final String PC_TOP_LEFT         = "top-left";
	public static final String PC_TOP_RIGHT        = "top-right";
	public static final String PC_TOP_MIDDLE       = "top-middle";
	public static final String PC_BOTTOM_LEFT      = "bottom-left";
	public static final String PC_BOTTOM_RIGHT     = "bottom-right";
	public static final String PC_BOTTOM_MIDDLE    = "bottom-middle";
	public static final String PC_MIDDLE_LEFT      = "middle-left";
	public static final String PC_MIDDLE_RIGHT     = "middle-right";
	
	protected static final String PROP_S_PIVIOT = "pivot";
	
	/**
	 * Fraction used both to inset the pivot from the bounds and to shrink the ring and tick radii
	 * below full size.
	 */
	private static final double PIVOT_PERCENT_GAP = 0.05;
	
	/**
	 * Becomes true after the first render, so later renders reuse the first angles even if the
	 * pivot property changes afterwards.
	 */
	private boolean anglesAreSet_ = false;
	
	public SweepAnalogGauge() {
		// With the 0.05 gap, the outer ring sits at 0.93 and the tick marks' outer end at 0.91.
		outerRingRadiusPrecent_ = 1 - PIVOT_PERCENT_GAP - 0.02;
		tickMarkOuterRadiusPrecent_ = 1 - PIVOT_PERCENT_GAP - 0.04;
		
		tickMarkLengthPercent_ = 0.04;
		
		needleWidthPrecent_ = 0.02;
		needleTailPrecent_ = 0.025;
		
		// These defaults match the bottom-right pivot; render replaces them on its first call.
		minimumAngle_ = 90;
		maximumAngle_ = 180;
		
		ringStartAngle_ = minimumAngle_;
		ringEndAngle_ = maximumAngle_;
	}
	
	public String getPivotCode() {
		return this.getProperty(PROP_S_PIVIOT, PC_BOTTOM_RIGHT);
	}
	
	public Coord getPivotPoint(final Rect bounds) {
		Coord pivotPoint = null;
		
		// Example: a 100x60 bounds gives a gap of (int)(0.05*60) = 3, so a bottom-right pivot
		// lands at (x+97, y+57).
		final int gap = (int)(PIVOT_PERCENT_GAP * Math.min(bounds.width, bounds.height));
		
		if (PC_TOP_LEFT.equals(getPivotCode())) {
			pivotPoint = new Coord(bounds.x + gap, bounds.y + gap);
		} else if (PC_TOP_MIDDLE.equals(getPivotCode())) {
			//nothing for top middle
		} else if (PC_TOP_RIGHT.equals(getPivotCode())) {
			pivotPoint = new Coord(bounds.x + bounds.width - gap, bounds.y + gap);
		} else if (PC_BOTTOM_LEFT.equals(getPivotCode())) {
			pivotPoint = new Coord(bounds.x + gap, bounds.y + bounds.height - gap);
		} else if (PC_BOTTOM_MIDDLE.equals(getPivotCode())) {
			//nothing for bottom middle
		} else if (PC_BOTTOM_RIGHT.equals(getPivotCode())) {
			pivotPoint = new Coord(bounds.x + bounds.width - gap, bounds.y + bounds.height - gap);
		}
		
		return pivotPoint;
	}
	
	public void render(
			final Graphics graphics,
			final Rect bounds,
			final ColorModel colorModel,
			final boolean active) {
		
		if (! anglesAreSet_) {
			labelDistanceFromPivotPercentX_ = 1.0F;
			labelDistanceFromPivotPercentY_ = 1.0F;
			digitalDistanceFromPivotPercentX_ = 0.3;
			digitalDistanceFromPivotPercentY_ = 0.3;
			// These values stay as they are for top-left. The branches below negate the X offsets
			// when the pivot is on the right edge and the Y offsets when it is on the bottom edge,
			// and change the anchors to match.
			labelAnchor_ = Graphics.BOTTOM | Graphics.RIGHT;
			digitalAnchor_ = Graphics.TOP | Graphics.HCENTER;
			
			if (PC_TOP_LEFT.equals(getPivotCode())) {
				minimumAngle_ = 270;
				maximumAngle_ = 360;
			} else if (PC_TOP_MIDDLE.equals(getPivotCode())) {
				minimumAngle_ = 270;
				// Here the minimum angle is larger than the maximum.
				maximumAngle_ = 90;
			} else if (PC_TOP_RIGHT.equals(getPivotCode())) {
				minimumAngle_ = 0;
				maximumAngle_ = 90;
				labelDistanceFromPivotPercentX_ *= -1.0F;
				digitalDistanceFromPivotPercentX_ *= -1.0F;
				labelAnchor_ = Graphics.BOTTOM | Graphics.LEFT;
			} else if (PC_BOTTOM_LEFT.equals(getPivotCode())) {
				minimumAngle_ = 180;
				maximumAngle_ = 270;
				labelDistanceFromPivotPercentY_ *= -1.0F;
				digitalDistanceFromPivotPercentY_ *= -1.0F;
				labelAnchor_ = Graphics.TOP | Graphics.RIGHT;
				digitalAnchor_ = Graphics.BOTTOM | Graphics.HCENTER;
			} else if (PC_BOTTOM_MIDDLE.equals(getPivotCode())) {
				minimumAngle_ = 90;
				maximumAngle_ = 270;
			} else if (PC_BOTTOM_RIGHT.equals(getPivotCode())) {
				minimumAngle_ = 90;
				maximumAngle_ = 180;
				labelDistanceFromPivotPercentX_ *= -1.0F;
				labelDistanceFromPivotPercentY_ *= -1.0F;
				digitalDistanceFromPivotPercentX_ *= -1.0F;
				digitalDistanceFromPivotPercentY_ *= -1.0F;
				labelAnchor_ = Graphics.TOP | Graphics.LEFT;
				digitalAnchor_ = Graphics.BOTTOM | Graphics.HCENTER;
			}
			
			// The ring is drawn over the same angle range as the needle sweep.
			ringStartAngle_ = minimumAngle_;
			ringEndAngle_ = maximumAngle_;
			
			anglesAreSet_ = true;
		}
		
		super.render(graphics, bounds, colorModel, active);
	}
}
