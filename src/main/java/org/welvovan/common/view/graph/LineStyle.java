/*
 * Pairs a colour and stroke width with a shared Paint; setup() writes both into it before a draw.
 */
package org.welvovan.common.view.graph;

import android.graphics.Paint;

public class LineStyle {
	public Paint paint;
	public int color;
	public float width;

	public LineStyle(Paint paint, int color, float width) {
		this.paint = paint;
		this.color = color;
		this.width = width;
	}

	public void setup() {
		paint.setColor(color);
		paint.setStrokeWidth(width);
	}
}
