/*
 * Draws one family of evenly spaced grid lines, either horizontal (constant Y) or vertical
 * (constant X), at multiples of the period, along with their value labels. The lines and labels
 * are hidden when the current scale would put them closer together than a fixed number of pixels.
 */
package org.welvovan.common.view.graph;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.welvovan.common.GlobalStringUtils;

public class GridLine {
	/**
	 * The spacing between lines, in data units.
	 */
	public float period;
	public boolean horz;
	public LineStyle lineStyle;
	public LabelStyle labelStyle;
	public LabelStyle.ValueToString valueToStringListener;

	/**
	 * These pixel minimums are read only in the constructors, so changing them affects only grid
	 * lines created afterwards.
	 */
	public static int minPixelsScalePerLine = 10;
	public static int minPixelsScaleHorzLineLabel = 20;
	public static int minPixelsScaleVertLineLabel = 40;
	
	public Float minScale;
	public Float minLabelScale;
	
	public GridLine(float period, boolean horz, LineStyle lineStyle, LabelStyle labelStyle) {
		this.period = period;
		this.horz = horz;
		this.lineStyle = lineStyle;
		this.labelStyle = labelStyle;
		// Example: with a period of 5, minScale is 10 / 5 = 2 pixels per unit. At scY 1.5 the
		// lines would sit 7.5 pixels apart, so they are skipped.
		minScale = minPixelsScalePerLine / period;
		if (horz)
			minLabelScale = minPixelsScaleHorzLineLabel / period;
		else
			minLabelScale = minPixelsScaleVertLineLabel / period;
	}

	public GridLine(float period, boolean horz, LineStyle lineStyle, LabelStyle labelStyle, LabelStyle.ValueToString valueToStringListener) {
		this.period = period;
		this.horz = horz;
		this.lineStyle = lineStyle;
		this.labelStyle = labelStyle;
		minScale = minPixelsScalePerLine / period;
		if (horz)
			minLabelScale = minPixelsScaleHorzLineLabel / period;
		else
			minLabelScale = minPixelsScaleVertLineLabel / period;
		this.valueToStringListener = valueToStringListener;
	}

	public void drawLines(Canvas canvas, RectF r, float dX, float dY, float scX, float scY) {
		if (horz) {
			// A null minScale, which is possible because the field is public, turns the threshold
			// off.
			if (minScale == null || !(scY < minScale)){
				lineStyle.setup();
				drawHorzLines(canvas, r, dX, dY, scX, scY);
			}
		}
		else {
			if (minScale == null || !(scX < minScale)){
				lineStyle.setup();
				drawVertLines(canvas, r, dX, dY, scX, scY);
			}
		}
	}
	
	public void drawLabels(Canvas canvas, RectF r, float dX, float dY, float x1, float y1, float scX, float scY) {
		drawLabels(canvas, r, dX, dY, x1, y1, scX, scY, null);
	}
	
	public void drawLabels(Canvas canvas, RectF r, float dX, float dY, float x1, float y1, float scX, float scY, OnDrawLabelListener listener) {
		if (horz) {
			// Labels need both thresholds to pass: horizontal lines need 20 pixels between them
			// and vertical lines need 40.
			if ((minScale == null || !(scY < minScale)) && (minLabelScale == null || !(scY < minLabelScale)))
				drawHorzLabels(canvas, r, dY, x1, scY, listener);
		}
		else {
			if ((minScale == null || !(scX < minScale)) && (minLabelScale == null || !(scX < minLabelScale)))
				drawVertLabels(canvas, r, dX, y1, scX, listener);
		}
	}

	/**
	 * Returns the first multiple of the period strictly above v0. For example, v0 = 7 with period
	 * 5 gives (1 + 1) * 5 = 10, and v0 = 10 gives 15.
	 */
	float getStart(float v0) {
		return (float)(Math.floor(v0 / period) + 1) * period;
	}

	void drawHorzLines(Canvas canvas, RectF r, float dX, float dY, float scX, float scY) {
		float n = getStart(dY);
		// This is the data value at the top edge of the plot.
		float stop = dY + (r.bottom - r.top) / scY;
		for (; n < stop; n += period) {
			float y = r.bottom - (n - dY) * scY;
			canvas.drawLine(r.left, y, r.right, y, lineStyle.paint);
		}
	}
	
	void drawVertLines(Canvas canvas, RectF r, float dX, float dY, float scX, float scY) {
		float n = getStart(dX);
		float stop = dX + (r.right - r.left) / scX;
		for (; n < stop; n += period) {
			float x = r.left + (n - dX) * scX;
			canvas.drawLine(x, r.top, x, r.bottom, lineStyle.paint);
		}
	}

	void drawHorzLabels(Canvas canvas, RectF r, float dY, float x, float scY, OnDrawLabelListener listener) {
		float n = getStart(dY);
		float stop = dY + (r.bottom - r.top) / scY;
		// The loop uses <= rather than < here, so a label is still drawn for a value that lands
		// exactly on the far edge, where the line loop stops short.
		for (; n <= stop; n += period) {
			float y = r.bottom - (n - dY) * scY;
			if (listener == null || listener.allowDrawLabel(n, y, true))
				labelStyle.draw(canvas, x, y, getValue(n));
		}
	}

	void drawVertLabels(Canvas canvas, RectF r, float dX, float y, float scX, OnDrawLabelListener listener) {
		float n = getStart(dX);
		float stop = dX + (r.right - r.left) / scX;
		for (; n <= stop; n += period) {
			float x = r.left + (n - dX) * scX;
			String s = getValue(n);
			// The empty-string test runs before the listener, so a blank label does not reserve
			// its pixel column.
			if (!GlobalStringUtils.isEmpty(s) && (listener == null || listener.allowDrawLabel(n, x, false)))
				labelStyle.draw(canvas, x, y, s);
		}
	}

	/**
	 * Without a formatter, the value is shown as a plain float string, for example "10.0".
	 */
	public String getValue(float n) {
		if (valueToStringListener != null)
			return valueToStringListener.getStringFromValue(n);
		else
			return String.valueOf(n);
	}
	
	public interface OnDrawLabelListener {
		boolean allowDrawLabel(float n, float coord, boolean horz);
	}
}
