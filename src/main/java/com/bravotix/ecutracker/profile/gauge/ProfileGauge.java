package com.bravotix.ecutracker.profile.gauge;

import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.ecutracker.ecu.param.ValueConsumer;
import com.bravotix.ecutracker.profile.color.ColorModel;
import com.bravotix.util.Cleanable;
import com.bravotix.util.Convert;
import com.bravotix.util.Coord;
import com.bravotix.util.Rect;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every gauge: the string properties read from the profile, the ECU parameter it shows,
 * whether it wants values now, and drawing helpers whose angles follow the needle's rotation
 * (0 degrees points down from the pivot, growing clockwise on the screen).
 */
public abstract class ProfileGauge implements ValueConsumer, Cleanable {
	/**
	 * Property names map to the string values read from the profile; the typed getters convert on
	 * each read.
	 */
	private Hashtable properties_ = new Hashtable();
	private ECUParameter ecuParameter_ = null;
	/**
	 * This is false until the renderer shows the page this gauge is on.
	 */
	private boolean readyToReceiveValues_ = false;

	/** Rectangle and color model of the previous render */
	protected Rect currentRect_ = null;
	protected ColorModel currentColorModel_ = null;

	public abstract void render(Graphics g, Rect rect, ColorModel colorModel, boolean forceRerender);

	public void cleanYourRoom() {
		if (ecuParameter_ != null) {
			// Only the consumer link is undone here. Subclasses that add listeners remove those
			// themselves.
			ecuParameter_.removeValueConsumer(this);
		}
		// Cleared so the next render redraws in full.
		currentRect_ = null;
		currentColorModel_ = null;
	}

	public ECUParameter getECUParameter() {
		return ecuParameter_;
	}

	public void setECUParameter(ECUParameter ecuParameter) {
		ecuParameter_ = ecuParameter;
		// A null parameter throws here.
		ecuParameter_.addValueConsumer(this);
	}

	public boolean isReadyToReceiveValues() {
		return readyToReceiveValues_;
	}

	public void setReadyToReceiveValues(boolean ready) {
		readyToReceiveValues_ = ready;
	}

	public void setProperty(String name, String value) {
		properties_.put(name, value);
	}

	public String getProperty(String name) {
		return (String) properties_.get(name);
	}

	public String getProperty(String name, String defaultValue) {
		String value = getProperty(name);
		return value == null ? defaultValue : value;
	}

	public double getDoubleProperty(String name, double defaultValue) {
		String value = getProperty(name);
		return value == null ? defaultValue : Convert.toDouble(value);
	}

	public void setDoubleProperty(String name, double value) {
		setProperty(name, String.valueOf(value));
	}

	public int getIntProperty(String name, int defaultValue) {
		String value = getProperty(name);
		return value == null ? defaultValue : Convert.toInt(value);
	}

	public void setIntProperty(String name, int value) {
		setProperty(name, String.valueOf(value));
	}

	/**
	 * True only for "true" in any letter case; a missing property is false.
	 */
	public boolean getBooleanProperty(String name) {
		String value = getProperty(name);
		return value != null && "true".equals(value.toLowerCase());
	}

	public void setBooleanProperty(String name, boolean value) {
		setProperty(name, value ? "true" : "false");
	}

	public String toString() {
		StringBuffer ret = new StringBuffer(Convert.toShortName(getClass()));
		for (Enumeration e = properties_.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			ret.append(" " + key + "=" + properties_.get(key));
		}
		return ret.toString();
	}

	/**
	 * Fills a convex polygon as a fan of triangles.
	 */
	protected void fillPolygon(Graphics g, Coord[] points) {
		// Fewer than three points draw nothing. Every triangle shares points[0].
		for (int i = 1; i < points.length - 1; i++) {
			g.fillTriangle(points[0].x, points[0].y, points[i].x, points[i].y,
					points[i + 1].x, points[i + 1].y);
		}
	}

	protected void drawPolygon(Graphics g, Coord[] points) {
		for (int i = 0; i < points.length; i++) {
			// The last point wraps to the first so the outline is closed.
			Coord next = points[(i + 1) % points.length];
			g.drawLine(points[i].x, points[i].y, next.x, next.y);
		}
	}

	/**
	 * Fills the sector from needle angle startAngle over arcAngle degrees. MIDP counts 0 at three
	 * o'clock, counter-clockwise, so a needle angle a stands at 270 - a there.
	 */
	protected void fillArc(Graphics g, Coord pivot, int radius, int startAngle, int arcAngle) {
		// MIDP sweeps counter-clockwise from its start, so the start is taken at the far end of
		// the needle range. For example, needle 0 over 90 degrees becomes start 180, sweep 90:
		// from nine o'clock to six o'clock.
		g.fillArc(pivot.x - radius, pivot.y - radius, radius * 2, radius * 2,
				270 - (startAngle + arcAngle), arcAngle);
	}

	protected void drawArc(Graphics g, Coord pivot, int radius, int startAngle, int arcAngle) {
		// Uses the same angle mapping as fillArc.
		g.drawArc(pivot.x - radius, pivot.y - radius, radius * 2, radius * 2,
				270 - (startAngle + arcAngle), arcAngle);
	}
}
