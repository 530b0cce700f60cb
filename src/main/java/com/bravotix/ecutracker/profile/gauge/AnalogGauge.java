/*
 * A round gauge whose needle pivots at the centre of its rectangle, sweeping 50 to 310 degrees
 * inside a full 360-degree ring, with the label just above the pivot and the readout below it.
 */
package com.bravotix.ecutracker.profile.gauge;

import com.bravotix.util.Coord;
import com.bravotix.util.Rect;

public class AnalogGauge extends AbstractAnalogGauge {

	public AnalogGauge() {
		minimumAngle_ = 50;
		maximumAngle_ = 360 - minimumAngle_;

		outerRingRadiusPrecent_ = 0.48;
		tickMarkOuterRadiusPrecent_ = 0.46;
		tickMarkLengthPercent_ = 0.04;
		needleWidthPrecent_ = 0.05;
		needleTailPrecent_ = 0.08;

		ringStartAngle_ = 0;
		ringEndAngle_ = 360;

		labelDistanceFromPivotPercentX_ = 0.0;
		labelDistanceFromPivotPercentY_ = -0.1;

		digitalDistanceFromPivotPercentX_ = 0.0;
		digitalDistanceFromPivotPercentY_ = 0.4;
	}

	/**
	 * Adding width minus width/2 rounds the centre up, so a width of 101 puts the pivot 51 pixels
	 * from the left edge.
	 */
	public Coord getPivotPoint(Rect gaugeBoundry) {
		return new Coord(gaugeBoundry.x + gaugeBoundry.width
				- (gaugeBoundry.width / 2), gaugeBoundry.y
				+ gaugeBoundry.height - (gaugeBoundry.height / 2));
	}
}
