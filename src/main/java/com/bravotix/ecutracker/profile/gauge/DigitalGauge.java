/*
 * Paints the parameter's value as formatted text and reads the value itself on each render, since
 * the change callback does nothing. It repaints only when forced, when the rectangle or color
 * model differs from the last call, or when the formatted text differs from the text last drawn.
 */
package com.bravotix.ecutracker.profile.gauge;

import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.ecutracker.ecu.param.ValueChangedListener;
import com.bravotix.ecutracker.profile.ProfileRenderer;
import com.bravotix.ecutracker.profile.color.ColorModel;
import com.bravotix.util.Convert;
import com.bravotix.util.Rect;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the value as text at its precision, with the label above it.
 */
public class DigitalGauge extends ProfileGauge implements ValueChangedListener {
	protected static final String PROP_S_LABEL = "label";
	protected static final String PROP_I_PRECISION = "precision";

	private String displayedText_ = null;

	public void onValueChanged(ECUParameter ecuParameter) {
		// the next render compares the text, nothing to keep here
	}

	protected double getCurrentDisplayValue() {
		return getECUParameter().getValue();
	}

	public void render(Graphics g, Rect rect, ColorModel colorModel, boolean forceRerender) {
		String text = Convert.toString(getCurrentDisplayValue(), getIntProperty(PROP_I_PRECISION, 0));

		// The color model is compared by identity. Comparing the text means value changes that
		// format to the same string cost no drawing.
		if (forceRerender || !rect.equals(currentRect_) || colorModel != currentColorModel_
				|| !text.equals(displayedText_)) {
			g.setColor(colorModel.get(200).value());
			g.fillRect(rect.x, rect.y, rect.width, rect.height);
			g.setColor(colorModel.get(201).value());
			g.drawRect(rect.x, rect.y, rect.width, rect.height);
			g.setColor(colorModel.get(302).value());

			int top = rect.y + 1;
			String label = getProperty(PROP_S_LABEL);
			if (label != null) {
				// The label takes a font fitted to a third of the cell height, and the value
				// starts below it.
				Font labelFont = ProfileRenderer.findFontBestFitHeight(rect.height / 3, false);
				g.setFont(labelFont);
				g.drawString(label, rect.x + rect.width / 2, top, Graphics.TOP | Graphics.HCENTER);
				top += labelFont.getHeight();
			}

			Font valueFont = ProfileRenderer.findFontBestFitWidth(rect.width - 4, text, true);
			g.setFont(valueFont);
			// Centres the value in the space under the label; max(0, ...) keeps it from rising
			// into the label when the font is taller than that space.
			g.drawString(text, rect.x + rect.width / 2,
					top + Math.max(0, (rect.y + rect.height - top - valueFont.getHeight()) / 2),
					Graphics.TOP | Graphics.HCENTER);
			displayedText_ = text;
		}

		currentRect_ = rect;
		currentColorModel_ = colorModel;
	}
}
