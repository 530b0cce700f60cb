/*
 * Keeps the last 100 values in a ring buffer fed by the parameter's change callback. It repaints
 * the whole graph only when a value arrived, a redraw is forced, or the rectangle or color model
 * changed. onValueChanged and render are synchronized, so render sees history_, next_ and count_
 * from one completed update.
 */
package com.bravotix.ecutracker.profile.gauge;

import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.ecutracker.ecu.param.ValueChangedListener;
import com.bravotix.ecutracker.profile.ProfileRenderer;
import com.bravotix.ecutracker.profile.color.ColorModel;
import com.bravotix.util.Convert;
import com.bravotix.util.Rect;

import javax.microedition.lcdui.Graphics;

/**
 * The recent history of the value as a line graph. Without range-start and range-end the graph
 * scales to the values it holds.
 */
public class LineGraphGauge extends ProfileGauge implements ValueChangedListener {
	private static final int HISTORY_SIZE = 100;

	/**
	 * next_ is the slot written next; count_ stops growing at HISTORY_SIZE.
	 */
	private double[] history_ = new double[HISTORY_SIZE];
	private int count_ = 0;
	private int next_ = 0;
	private boolean changed_ = true;

	public void setECUParameter(ECUParameter ecuParameter) {
		super.setECUParameter(ecuParameter);
		ecuParameter.addValueChangedListener(this);
	}

	public void cleanYourRoom() {
		if (getECUParameter() != null) {
			getECUParameter().removeValueChangedListener(this);
		}
		super.cleanYourRoom();
	}

	public synchronized void onValueChanged(ECUParameter ecuParameter) {
		history_[next_] = ecuParameter.getValue();
		next_ = (next_ + 1) % HISTORY_SIZE;
		count_ = Math.min(count_ + 1, HISTORY_SIZE);
		changed_ = true;
	}

	/** The i-th value held, oldest first */
	private double valueAt(int i) {
		// Counts back count_ slots from next_: after 105 values next_ is 5 and count_ 100, so
		// index 0 maps to slot 5, the oldest.
		return history_[(next_ - count_ + i + HISTORY_SIZE) % HISTORY_SIZE];
	}

	public synchronized void render(Graphics g, Rect rect, ColorModel colorModel, boolean forceRerender) {
		if (changed_ || forceRerender || !rect.equals(currentRect_) || colorModel != currentColorModel_) {
			double min = getDoubleProperty("range-start", Double.MAX_VALUE);
			double max = getDoubleProperty("range-end", -Double.MAX_VALUE);
			// The loop runs only while a bound is missing and widens both bounds to the held
			// values.
			for (int i = 0; i < count_ && (min == Double.MAX_VALUE || max == -Double.MAX_VALUE); i++) {
				min = Math.min(min, valueAt(i));
				max = Math.max(max, valueAt(i));
			}
			if (max <= min) {
				// Keeps max - min above zero for the division below; a flat history at 50 gives
				// the range 50 to 51.
				max = min + 1;
			}

			g.setColor(colorModel.get(401).value());
			g.fillRect(rect.x, rect.y, rect.width, rect.height);
			g.setColor(colorModel.get(402).value());
			for (int i = 1; i < 4; i++) {
				int y = rect.y + rect.height * i / 4;
				g.drawLine(rect.x, y, rect.x + rect.width, y);
			}
			g.setColor(colorModel.get(400).value());
			g.drawRect(rect.x, rect.y, rect.width, rect.height);
			g.setColor(colorModel.get(302).value());
			g.setFont(ProfileRenderer.findFontBestFitHeight(rect.height / 4, false));
			String label = getProperty("label", "");
			if (count_ > 0) {
				label += " " + Convert.toString(valueAt(count_ - 1), getIntProperty("precision", 0));
			}
			g.drawString(label, rect.x + 2, rect.y + 1, Graphics.TOP | Graphics.LEFT);

			g.setColor(colorModel.get(403).value());
			int prevX = 0, prevY = 0;
			for (int i = 0; i < count_; i++) {
				int x = rect.x + (count_ == 1 ? rect.width : i * rect.width / (count_ - 1));
				double v = Math.max(min, Math.min(max, valueAt(i)));
				// min maps to the bottom edge and max to the top: for 0 to 100 and a height of 80,
				// the value 25 lands 20 pixels above the bottom.
				int y = rect.y + rect.height - (int) ((v - min) * rect.height / (max - min));
				if (i > 0) {
					g.drawLine(prevX, prevY, x, y);
				}
				prevX = x;
				prevY = y;
			}
			changed_ = false;
		}
		currentRect_ = rect;
		currentColorModel_ = colorModel;
	}
}
