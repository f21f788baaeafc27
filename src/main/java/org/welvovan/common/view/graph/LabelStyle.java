/*
 * Holds the colour, size, boldness and alignment of a text label. It writes them into a shared
 * Paint before drawing the text at a point.
 */
package org.welvovan.common.view.graph;

import android.graphics.Canvas;
import android.graphics.Paint;

public class LabelStyle {
	public Paint paint;
	public int fontColor = 0xFF000000;
	public float fontSize = 12;
	public Paint.Align align = Paint.Align.CENTER;
	public boolean bold;

	public interface ValueToString {
		String getStringFromValue(float x);
	}

	public LabelStyle(Paint paint, int fontColor, float fontSize) {
		this.paint = paint;
		this.fontColor = fontColor;
		this.fontSize = fontSize;
	}
	
	public LabelStyle(Paint paint, int fontColor, float fontSize, Paint.Align align, boolean bold) {
		this.paint = paint;
		this.fontColor = fontColor;
		this.fontSize = fontSize;
		this.align = align;
		this.bold = bold;
	}
	
	public void draw(Canvas canvas, float x, float y, String s) {
		setup();
		switch (align) {
		case CENTER:
			// The paint's text alignment is never set here, so alignment is done by shifting x.
			// For a 24-pixel-wide string, CENTER starts the text 12 pixels left of x and RIGHT
			// starts it 24 pixels left.
			canvas.drawText(s, x - paint.measureText(s) / 2, y, paint);
			break;
		case LEFT:
			canvas.drawText(s, x, y, paint);
			break;
		case RIGHT:
			canvas.drawText(s, x - paint.measureText(s), y, paint);
			break;
		}
	}

	public void draw(Canvas canvas, float x0, float y0, float x, float y, float scX, float scY, String s) {
		// Maps a data offset to pixels with x0 + x * scX and y0 + y * scY. Nothing is flipped, so
		// y grows downward.
		draw(canvas, x0 + x * scX, y0 + y * scY, s);
	}

	/**
	 * The style is set to FILL on the shared paint, and that style is still in effect for any
	 * later drawRect that uses the same paint.
	 */
	public void setup() {
		paint.setSubpixelText(true);
		paint.setColor(fontColor);
		paint.setTextSize(fontSize);
		paint.setFakeBoldText(bold);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
	}
}
