/*
 * Draws a round dial for one ECU parameter in two layers: a cached image of the unchanging parts
 * (background, dial face, normal, warning and critical bands, ticks, tick labels and label) and
 * the needles plus digital readout drawn over it. render rebuilds the cached image when the
 * rectangle, color model or force flag changes, then blits it and calls renderDynamic on top.
 * Settings live in string-keyed properties behind getter and setter pairs. Subclasses supply the
 * pivot point and tune the geometry fields. generateStaticImage also picks currentValueFont_,
 * which renderDynamic reads, so the static image must be built first; render keeps that order.
 */
package com.bravotix.ecutracker.profile.gauge;

import com.bravotix.ecutracker.profile.ProfileRenderer;
import com.bravotix.ecutracker.profile.color.ColorModel;
import com.bravotix.util.AffineTransform;
import com.bravotix.util.Convert;
import com.bravotix.util.Coord;
import com.bravotix.util.Rect;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AbstractAnalogGauge extends ProfileGauge {
	/**
	 * Keys under which the gauge settings are stored in the property set and read back by the
	 * getters below.
	 */
	protected static final String PROP_D_RANGE_START = "range-start";
	protected static final String PROP_D_RANGE_END = "range-end";
	protected static final String PROP_D_TICK_INTERVAL = "tick-interval";
	protected static final String PROP_D_TICK_LABEL_INTERVAL = "tick-label-interval";
	protected static final String PROP_B_REVERSE = "reverse";
	protected static final String PROP_B_INCLUDE_TICKS = "include-ticks";
	protected static final String PROP_B_INCLUDE_TICK_LABELS = "include-tick-labels";
	protected static final String PROP_B_INCLUDE_DIGITAL_VALUE = "include-digital-value";
	protected static final String PROP_B_INCLUDE_HIGH_HOLD = "include-high-hold";
	protected static final String PROP_B_INCLUDE_LOW_HOLD = "include-low-hold";
	protected static final String PROP_I_PRECISION = "precision";
	protected static final String PROP_I_TICK_LABEL_DIV = "tick-label-divisor";
	protected static final String PROP_D_NORMAL_LOW = "normal-low";
	protected static final String PROP_D_NORMAL_HIGH = "normal-high";
	protected static final String PROP_D_WARNING_LOW = "warning-low";
	protected static final String PROP_D_WARNING_HIGH = "warning-high";
	protected static final String PROP_D_CRITICAL_LOW = "critical-low";
	protected static final String PROP_D_CRITICAL_HIGH = "critical-high";
	protected static final String PROP_I_LOW_HOLD_DELAY = "low-hold-delay";
	protected static final String PROP_I_HIGH_HOLD_DELAY = "high-hold-delay";

	protected static final int MINIMUM_NEEDLE_WIDTH = 3;
	protected static final int MINIMUM_TICK_LENGTH = 4;

	/**
	 * Default number of seconds a hold needle stays at its extreme when no hold-delay property is
	 * set.
	 */
	private static final int HOLD_NEEDLE_DELAY_IN_SEC = 4;
	/**
	 * Fraction of the range that a hold needle moves back toward the current value on each dynamic
	 * render once its delay has passed; a 0..8000 range gives steps of 240.
	 */
	private static final double HOLD_NEEDLE_RETURN_VALUE_PERCENT = .03;

	/**
	 * Geometry fractions are taken of the smaller side of the gauge rectangle, so with an 100x80
	 * rectangle the outer ring radius is (int)(80 * 0.48) = 38.
	 */
	protected double outerRingRadiusPrecent_ = 0.48;
	protected double tickMarkOuterRadiusPrecent_ = 0.46;
	protected double tickMarkLengthPercent_ = 0.04;
	protected double needleWidthPrecent_ = 0.05;
	protected double needleTailPrecent_ = 0.02;
	/**
	 * The ring is drawn as an arc starting at ringStartAngle_ with extent ringEndAngle_ -
	 * ringStartAngle_; the needle sweeps from minimumAngle_ to maximumAngle_, here 50 to 310
	 * degrees, a 260 degree sweep.
	 */
	protected int ringStartAngle_ = 0, ringEndAngle_ = 360;
	protected int minimumAngle_ = 50, maximumAngle_ = 360 - minimumAngle_;
	protected double labelDistanceFromPivotPercentX_ = 0.0;
	protected double labelDistanceFromPivotPercentY_ = 0.0;
	protected int labelAnchor_ = Graphics.BOTTOM | Graphics.HCENTER;
	protected double digitalDistanceFromPivotPercentX_ = 0.0;
	protected double digitalDistanceFromPivotPercentY_ = 0.0;
	protected int digitalAnchor_ = Graphics.TOP | Graphics.HCENTER;

	/**
	 * Hold values start at the opposite extremes so the first value seen replaces them.
	 */
	private double highHoldValue_ = -Double.MAX_VALUE;
	private double lowHoldValue_ = Double.MAX_VALUE;
	private long highHoldTimestamp_ = 0;
	private long lowHoldTimestamp_ = 0;

	/**
	 * Cached static layer, rebuilt by render; currentValueFont_ is sized during that rebuild.
	 */
	private Image staticContent_ = null;
	private Font currentValueFont_ = null;
	private double previousValue_ = Double.MAX_VALUE;

	public double getRangeStart() {
		return getDoubleProperty(PROP_D_RANGE_START, 0.0);
	}

	public void setRangeStart(double rangeStart) {
		setDoubleProperty(PROP_D_RANGE_START, rangeStart);
	}

	public double getRangeEnd() {
		return getDoubleProperty(PROP_D_RANGE_END, 0.0);
	}

	public void setRangeEnd(double rangeEnd) {
		setDoubleProperty(PROP_D_RANGE_END, rangeEnd);
	}

	public int getTickInterval() {
		return getIntProperty(PROP_D_TICK_INTERVAL, 5);
	}

	public void setTickInterval(int tickInterval) {
		setIntProperty(PROP_D_TICK_INTERVAL, tickInterval);
	}

	public boolean getReverse() {
		return getBooleanProperty(PROP_B_REVERSE);
	}

	public boolean getIncludeTicks() {
		return getBooleanProperty(PROP_B_INCLUDE_TICKS);
	}

	public void setIncludeTicks(boolean include) {
		setBooleanProperty(PROP_B_INCLUDE_TICKS, include);
	}

	public boolean getIncludeTickLabels() {
		return getBooleanProperty(PROP_B_INCLUDE_TICK_LABELS);
	}

	public void setIncludeTickLabels(boolean include) {
		setBooleanProperty(PROP_B_INCLUDE_TICK_LABELS, include);
	}

	public int getTickLabelInterval() {
		return getIntProperty(PROP_D_TICK_LABEL_INTERVAL, 5);
	}

	public void setTickLabelInterval(int interval) {
		setIntProperty(PROP_D_TICK_LABEL_INTERVAL, interval);
	}

	/**
	 * Tick labels show the tick value divided by this, so a 3000 tick with divisor 1000 reads "3".
	 */
	public double getTickLabelDivisor() {
		return getDoubleProperty(PROP_I_TICK_LABEL_DIV, 1);
	}

	public void setTickLabelDivisor(double divisor) {
		setDoubleProperty(PROP_I_TICK_LABEL_DIV, divisor);
	}

	public boolean getIncludeDigitalValue() {
		return getBooleanProperty(PROP_B_INCLUDE_DIGITAL_VALUE);
	}

	public void setIncludeDigitalValue(boolean include) {
		setBooleanProperty(PROP_B_INCLUDE_DIGITAL_VALUE, include);
	}

	public int getPrecision() {
		return getIntProperty(PROP_I_PRECISION, 0);
	}

	public void setPrecision(int precision) {
		setIntProperty(PROP_I_PRECISION, precision);
	}

	public void setIncludeHighHold(boolean include) {
		setBooleanProperty(PROP_B_INCLUDE_HIGH_HOLD, include);
	}

	public boolean getIncludeHighHold() {
		return getBooleanProperty(PROP_B_INCLUDE_HIGH_HOLD);
	}

	public void setIncludeLowHold(boolean include) {
		setBooleanProperty(PROP_B_INCLUDE_LOW_HOLD, include);
	}

	public boolean getIncludeLowHold() {
		return getBooleanProperty(PROP_B_INCLUDE_LOW_HOLD);
	}

	public int getLowHoldDelay() {
		return getIntProperty(PROP_I_LOW_HOLD_DELAY, HOLD_NEEDLE_DELAY_IN_SEC);
	}

	public int getHighHoldDelay() {
		return getIntProperty(PROP_I_HIGH_HOLD_DELAY, HOLD_NEEDLE_DELAY_IN_SEC);
	}

	/**
	 * These band limits default to one unit outside the range, which fails the range check in
	 * generateStaticImage, so a band is drawn only when both of its limits are set inside the
	 * range.
	 */
	public double getNormalLow() {
		return getDoubleProperty(PROP_D_NORMAL_LOW, getRangeStart() - 1);
	}

	public double getNormalHigh() {
		return getDoubleProperty(PROP_D_NORMAL_HIGH, getRangeEnd() + 1);
	}

	public double getWarningLow() {
		return getDoubleProperty(PROP_D_WARNING_LOW, getRangeStart() - 1);
	}

	public double getWarningHigh() {
		return getDoubleProperty(PROP_D_WARNING_HIGH, getRangeEnd() + 1);
	}

	public double getCriticalLow() {
		return getDoubleProperty(PROP_D_CRITICAL_LOW, getRangeStart() - 1);
	}

	public double getCriticalHigh() {
		return getDoubleProperty(PROP_D_CRITICAL_HIGH, getRangeEnd() + 1);
	}

	/**
	 * Maps a value linearly into the angular sweep; with range 0..8000 and 2000, percent is 0.25
	 * and the angle is 50 + 260 * 0.25 = 115, or 310 - 65 = 245 when reversed. Values outside the
	 * range land outside the sweep, so renderDynamic clamps first.
	 */
	private double calculateValueAngle(double currentValue) {
		double percent = (currentValue - getRangeStart())
				/ (getRangeEnd() - getRangeStart());

		if (getReverse())
			return maximumAngle_ - ((maximumAngle_ - minimumAngle_) * percent);
		else
			return minimumAngle_ + ((maximumAngle_ - minimumAngle_) * percent);
	}

	/**
	 * Returns the pivot in the same coordinates as gaugeBoundry; render subtracts the rectangle
	 * origin to place it inside the static image.
	 */
	public abstract Coord getPivotPoint(Rect gaugeBoundry);

	public void render(Graphics g, Rect rect, ColorModel colorModel,
			boolean forceRerender) {
		Coord pivotPoint = getPivotPoint(rect);

		// The static image depends only on size, colors and properties, so it is regenerated only
		// on these changes or when none exists yet.
		if (!rect.equals(currentRect_) || colorModel != currentColorModel_
				|| forceRerender || staticContent_ == null) {
			// generate static content

			staticContent_ = generateStaticImage(colorModel, new Rect(0, 0,
					rect.width, rect.height), new Coord(pivotPoint.x - rect.x,
					pivotPoint.y - rect.y));
		}

		// Blitting the static image first erases the needles drawn by the previous frame before
		// new ones are drawn.
		if (previousValue_ != getECUParameter().getValue() || forceRerender
				|| !rect.equals(currentRect_)
				|| colorModel != currentColorModel_) {
			// if the value has changed, re-render everything

			g.drawImage(staticContent_, rect.x, rect.y, Graphics.LEFT
					| Graphics.TOP);
			renderDynamic(g, rect, colorModel, pivotPoint);
		}

		// Remembered so the next call can detect a change of size or colors.
		currentRect_ = rect;
		currentColorModel_ = colorModel;
	}

	public void renderDynamic(Graphics g, Rect rect, ColorModel colorModel,
			Coord pivotPoint) {
		// With a smaller side of 80, the needle radius is (int)(80 * (0.46 - 0.008)) = 36, its
		// width (int)(36 * 0.05) = 1, raised to 3 below, and its tail (int)(36 * 0.02) = 0.
		int needleRadius = (int) (Math.min(rect.width, rect.height) * (tickMarkOuterRadiusPrecent_ - (tickMarkLengthPercent_ / 5)));
		int needleWidth = (int) (needleRadius * needleWidthPrecent_);
		int needleTipRadius = (int) (needleRadius * needleTailPrecent_);

		needleWidth = Math.max(MINIMUM_NEEDLE_WIDTH, needleWidth);

		double holdNeedleReturnValue = (getRangeEnd() - getRangeStart())
				* HOLD_NEEDLE_RETURN_VALUE_PERCENT;

		// draw the low and high hold needles first, the other needles will go
		// over the top of them
		// if they have the same value, this looks better

		double currentValue = getECUParameter().getValue();

		// Clamping keeps every needle inside the sweep; the digital readout still shows the raw
		// value.
		if (currentValue >= getRangeEnd())
			currentValue = getRangeEnd();
		else if (currentValue <= getRangeStart())
			currentValue = getRangeStart();

		double currentAngle = calculateValueAngle(currentValue);
		Coord[] needleCoords = null;
		Coord[] needleInteriorCoords = null;

		// high hold

		if (getIncludeHighHold()) {
			// A new peak moves the high hold needle up and restarts its delay timer.
			if (currentValue > highHoldValue_) {
				highHoldValue_ = currentValue;
				highHoldTimestamp_ = System.currentTimeMillis();
			}

			// Once the delay has passed, the needle falls by one step per render and snaps to the
			// current value, restarting the timer, when within half a step above it; with step 240
			// and current 2000, a hold at 2300 becomes 2060, which is at most 2120, so it snaps.
			if (highHoldTimestamp_ < System.currentTimeMillis()
					- (getHighHoldDelay() * 1000L)) {
				highHoldValue_ -= holdNeedleReturnValue;

				if (highHoldValue_ <= currentValue + holdNeedleReturnValue / 2) {
					// set the needle to the current value
					// and set the hold timer to now

					highHoldValue_ = currentValue;
					highHoldTimestamp_ = System.currentTimeMillis();
				}
			}

			// Rectangular needle in local coordinates, reaching needleRadius along +y from the
			// pivot with a short tail behind it, then rotated to the hold angle and moved onto the
			// pivot.
			needleCoords = new Coord[] {
					new Coord((needleWidth / 2) * -1, needleTipRadius * -1),
					new Coord((needleWidth / 2) * -1, needleRadius),
					new Coord((needleWidth / 2), needleRadius),
					new Coord((needleWidth / 2), needleTipRadius * -1) };
			AffineTransform needleTransform = AffineTransform
					.rotateInstance(Math
							.toRadians(calculateValueAngle(highHoldValue_)));
			needleTransform.addTranslate(pivotPoint.x, pivotPoint.y);
			needleTransform.apply(needleCoords);

			// Filled first, then outlined so the edge stays visible over the dial.
			g.setColor(colorModel.get(304).value());
			fillPolygon(g, needleCoords);
			g.setColor(colorModel.get(302).value());
			drawPolygon(g, needleCoords);
		}

		// low hold

		if (getIncludeLowHold()) {
			// Mirror of the high hold: a new minimum resets it, and after the delay it rises
			// toward the current value, snapping within half a step below.
			if (currentValue < lowHoldValue_) {
				lowHoldValue_ = currentValue;
				lowHoldTimestamp_ = System.currentTimeMillis();
			}

			if (lowHoldTimestamp_ < System.currentTimeMillis()
					- (getLowHoldDelay() * 1000L)) {
				lowHoldValue_ += holdNeedleReturnValue;

				if (lowHoldValue_ >= currentValue - holdNeedleReturnValue / 2) {
					// set the needle to the current value
					// and set the hold timer to now

					lowHoldValue_ = currentValue;
					lowHoldTimestamp_ = System.currentTimeMillis();
				}
			}

			needleCoords = new Coord[] {
					new Coord((needleWidth / 2) * -1, needleTipRadius * -1),
					new Coord((needleWidth / 2) * -1, needleRadius),
					new Coord((needleWidth / 2), needleRadius),
					new Coord((needleWidth / 2), needleTipRadius * -1) };
			AffineTransform needleTransform = AffineTransform
					.rotateInstance(Math
							.toRadians(calculateValueAngle(lowHoldValue_)));
			needleTransform.addTranslate(pivotPoint.x, pivotPoint.y);
			needleTransform.apply(needleCoords);

			g.setColor(colorModel.get(305).value());
			fillPolygon(g, needleCoords);
			g.setColor(colorModel.get(302).value());
			drawPolygon(g, needleCoords);
		}

		// the main polygon that represents the needle

		needleCoords = new Coord[] { new Coord(0, needleTipRadius * -1),
				new Coord(needleWidth * -1, 0),
				new Coord((needleWidth / 3) * -1, needleRadius),
				new Coord((needleWidth / 3), needleRadius),
				new Coord(needleWidth, 0) };
		// The main needle is a five-point shape: a tail point behind the pivot, widest at the
		// pivot and tapering to a third of that width at the tip; it is drawn after the hold
		// needles so it lies over them.
		AffineTransform needleTransform = AffineTransform.rotateInstance(Math
				.toRadians(currentAngle));
		needleTransform.addTranslate(pivotPoint.x, pivotPoint.y);
		needleTransform.apply(needleCoords);

		g.setColor(colorModel.get(303).value());
		fillPolygon(g, needleCoords);
		g.setColor(colorModel.get(302).value());
		drawPolygon(g, needleCoords);

		// digital display

		if (getIncludeDigitalValue()) {
			// The readout is offset from the pivot by fractions of the outer radius and uses the
			// font sized in generateStaticImage, so it needs a prior static rebuild.
			int outerRadius = (int) (Math.min(rect.width, rect.height) * outerRingRadiusPrecent_);

			g.setFont(currentValueFont_);
			g.setColor(colorModel.get(302).value());
			g.drawString(Convert.toString(getECUParameter().getValue(),
					getPrecision()), pivotPoint.x
					+ (int) (outerRadius * digitalDistanceFromPivotPercentX_),
					pivotPoint.y
							+ (int) (outerRadius * digitalDistanceFromPivotPercentY_),
					digitalAnchor_);
		}
	}

	/**
	 * Builds the static layer in image coordinates, so pivotPoint must already be relative to the
	 * image origin.
	 */
	private Image generateStaticImage(ColorModel colorModel,
			Rect relativeBoundry, Coord pivotPoint) {
		Image image = Image.createImage(relativeBoundry.width,
				relativeBoundry.height);
		Graphics g = image.getGraphics();
		Rect boundry = new Rect(0, 0, relativeBoundry.width,
				relativeBoundry.height);
		// The tick length also sets the ring band width and the tick label font; at 80 pixels,
		// (int)(80 * 0.04) = 3 is raised to the minimum of 4.
		int tickLength = Math.max((int) (Math.min(boundry.width, boundry.height) * tickMarkLengthPercent_),
				MINIMUM_TICK_LENGTH);

		// draw background

		g.setColor(colorModel.get(200).value());
		g.fillRect(boundry.x, boundry.y, boundry.width, boundry.height);
		g.setColor(colorModel.get(201).value());
		g.drawRect(boundry.x, boundry.y, boundry.width, boundry.height);

		// find a good fit for the font and radius

		Font font = ProfileRenderer.findFontBestFitHeight(tickLength * 2, false);

		int outerRadius = (int) (Math.min(boundry.width, boundry.height) * outerRingRadiusPrecent_);
		// The readout font is chosen so the range end at the chosen precision fits in 80% of the
		// radius, then capped at a third of the radius in height.
		currentValueFont_ = ProfileRenderer.findFontBestFitWidth(
				(int) (outerRadius * .8), Convert.toString(getRangeEnd(),
						getPrecision()), false);

		if (currentValueFont_.getHeight() > outerRadius / 3) {
			currentValueFont_ = ProfileRenderer.findFontBestFitHeight(
					outerRadius / 3, false);
		}

		// draw the rings

		// draw the base of the dial

		g.setColor(colorModel.get(301).value());
		// The whole face is filled first; the bands below are painted as wedges, then the inner
		// disk is painted over so only an outer band remains.
		fillArc(g, pivotPoint, outerRadius, ringStartAngle_, ringEndAngle_
				- ringStartAngle_);

		// draw warning areas, taking into account reverse

		if (getNormalLow() >= getRangeStart()
				&& getNormalHigh() <= getRangeEnd()) {
			double angle1 = calculateValueAngle(getReverse() ? getNormalHigh()
					: getNormalLow());
			double angle2 = calculateValueAngle(getReverse() ? getNormalLow()
					: getNormalHigh());

			g.setColor(colorModel.get(306).value());
			fillArc(g, pivotPoint, outerRadius, (int) angle1,
					(int) (angle2 - angle1));
		}

		if (getWarningLow() >= getRangeStart()
				&& getWarningHigh() <= getRangeEnd()) {
			double angle1 = calculateValueAngle(getReverse() ? getWarningHigh()
					: getWarningLow());
			double angle2 = calculateValueAngle(getReverse() ? getWarningLow()
					: getWarningHigh());

			g.setColor(colorModel.get(307).value());
			fillArc(g, pivotPoint, outerRadius, (int) angle1,
					(int) (angle2 - angle1));
		}

		if (getCriticalLow() >= getRangeStart()
				&& getCriticalHigh() <= getRangeEnd()) {
			double angle1 = calculateValueAngle(getReverse() ? getCriticalHigh()
					: getCriticalLow());
			double angle2 = calculateValueAngle(getReverse() ? getCriticalLow()
					: getCriticalHigh());

			g.setColor(colorModel.get(308).value());
			fillArc(g, pivotPoint, outerRadius, (int) angle1,
					(int) (angle2 - angle1));
		}

		// "blank" the inside of the ring we drew. this works out the circumfrence nice

		g.setColor(colorModel.get(301).value());
		// Using outerRadius - tickLength leaves a colored band exactly one tick length wide.
		fillArc(g, pivotPoint, outerRadius - tickLength, ringStartAngle_,
				ringEndAngle_ - ringStartAngle_);

		// now put the outer circle and color it properly

		g.setColor(colorModel.get(300).value());
		drawArc(g, pivotPoint, outerRadius, ringStartAngle_, ringEndAngle_
				- ringStartAngle_);

		// draw ticks

		if (getIncludeTicks()) {
			// Number of whole intervals across the range, plus one so both ends get a tick;
			// 0..8000 with interval 500 gives 16 + 1 = 17 ticks.
			int ticks = (int) (Math.max(getRangeStart(), getRangeEnd()) - Math
					.min(getRangeStart(), getRangeEnd())) / getTickInterval();

			// adjust ticks to encompass the min and the max

			ticks++;
			g.setFont(font);
			g.setColor(colorModel.get(302).value());

			for (int tickMarkIndex = 0; tickMarkIndex < ticks; tickMarkIndex++) {
				// In local coordinates a tick starts half a tick length inside the ring and runs
				// inward one tick length, and its label sits 1.5 tick lengths further in; with
				// radius 38 and tick 4 these are at 36, 32 and 26.
				Coord startCoords = new Coord(0, outerRadius - tickLength / 2);
				Coord endCoords = new Coord(0, startCoords.y - tickLength);
				Coord labelCoords = new Coord(0, endCoords.y
						+ (int) (-tickLength * 1.5));
				double angle = calculateValueAngle(getRangeStart()
						+ (getTickInterval() * tickMarkIndex));
				AffineTransform transform = AffineTransform
						.rotateInstance(Math.toRadians(angle));

				transform.addTranslate(pivotPoint.x, pivotPoint.y);
				transform.apply(startCoords);
				transform.apply(endCoords);
				transform.apply(labelCoords);
				g.drawLine(startCoords.x, startCoords.y, endCoords.x,
						endCoords.y);

				// Labels go on every Nth tick counted from the range start, so the first tick is
				// always labeled.
				if (getIncludeTickLabels()
						&& tickMarkIndex % getTickLabelInterval() == 0) {
					// draw a label; the zero tick is always shown as a plain "0"

					String tickLabel = Convert.toString(
							(getRangeStart() + (tickMarkIndex * getTickInterval()))
									/ getTickLabelDivisor(), getPrecision());

					if (getRangeStart() + (tickMarkIndex * getTickInterval()) == 0) {
						tickLabel = "0";
					}

					// The text is drawn from its top left corner, so half its width and height are
					// subtracted to center it on the label point.
					labelCoords.x = labelCoords.x
							- (font.charsWidth(tickLabel.toCharArray(), 0,
									tickLabel.length()) / 2);
					labelCoords.y = labelCoords.y - (font.getHeight() / 2);

					g.drawString(tickLabel, labelCoords.x, labelCoords.y,
							Graphics.LEFT | Graphics.TOP);
				}
			}
		}

		// draw the label

		String label = getProperty("label");

		// The gauge label uses the same font as the digital readout.
		g.setFont(currentValueFont_);

		if (label != null) {
			g.setColor(colorModel.get(302).value());
			g.drawString(label, pivotPoint.x
					+ (int) (outerRadius * labelDistanceFromPivotPercentX_),
					pivotPoint.y
							+ (int) (outerRadius * labelDistanceFromPivotPercentY_),
					labelAnchor_);
		}

		return image;
	}
}
