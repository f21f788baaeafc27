/*
 * Custom view that plots data rows over grid lines inside a bordered rectangle. It reserves a left
 * strip and a bottom strip for the grid labels. On each draw it combines the extents of all rows,
 * derives pixels-per-unit scales, and leaves plotPadding as empty margin inside the plot. It then
 * draws the background, the border, the grid lines and the rows, and the labels last. Styles and
 * rows made through the factory methods all share one Paint, and every element calls its style's
 * setup() before it draws.
 */
package org.welvovan.common.view.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class GraphView extends View {

	private static final float DEFAULT_PADDING = 20;

	public final RectF plotPadding;
	public final DataRows dataRows;
	public final GridLines gridLines;
	public LineStyle borderStyle;
	
	/**
	 * When set, the Y range starts at 0 instead of the smallest data value.
	 */
	public boolean minYIsNull = false;
	
	/**
	 * This one Paint is handed to every style and row built by the factory methods below.
	 */
	private final Paint paint;
	private final RectF plotRect;

	public GraphView(Context context) {
		super(context);
		paint = new Paint();
		plotRect = new RectF();
		plotPadding = new RectF(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING);
		borderStyle = new LineStyle(paint, 0xFF000000, 2);
		dataRows = new DataRows();
		gridLines = new GridLines();
		init();
	}
	
	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		plotRect = new RectF();
		plotPadding = new RectF(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING);
		borderStyle = new LineStyle(paint, 0xFF000000, 2);
		dataRows = new DataRows();
		gridLines = new GridLines();
		init();
	}
	
	public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		paint = new Paint();
		plotRect = new RectF();
		plotPadding = new RectF(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING);
		borderStyle = new LineStyle(paint, 0xFF000000, 2);
		dataRows = new DataRows();
		gridLines = new GridLines();
		init();
	}
	
	void init() {
	}

	public LineStyle newLineStyle(int color, float width) {
		return new LineStyle(paint, color, width);
	}
	
	public LabelStyle newLabelStyle(int color, float fontSize) {
		return new LabelStyle(paint, color, fontSize);
	}
	
	public LabelStyle newLabelStyle(int color, float fontSize, Paint.Align align, boolean bold) {
		return new LabelStyle(paint, color, fontSize, align, bold);
	}
	
	public DataRow addDataLineRow(int color, float width) {
		return addDataLineRow(new LineStyle(paint, color, width));
	}
	
	public DataRow addDataLineRow(LineStyle lineStyle) {
		DataRow row = new DataRow(paint, lineStyle);
		dataRows.add(row);
		return row;
	}
	
	public DataRow addDataBarRow(int barColor, float width, int lineColor, float lineWidth) {
		return addDataBarRow(new LineStyle(paint, barColor, width), new LineStyle(paint, lineColor, lineWidth));
	}

	public DataRow addDataBarRow(LineStyle barStyle, LineStyle lineStyle) {
		DataRow row = new DataRow(paint, barStyle, lineStyle);
		dataRows.add(row);
		return row;
	}

	public GridLine addGridLine(float period, boolean horz, LineStyle lineStyle, LabelStyle labelStyle, LabelStyle.ValueToString valueToStringListener) {
		GridLine gl = gridLines.addGridLine(period, horz, lineStyle, labelStyle);
		gl.valueToStringListener = valueToStringListener;
		return gl;
	}
	
	/**
	 * This is protected so a subclass can choose the background colour; here the background is
	 * fully transparent.
	 */
	protected void setup() {
		paint.setColor(0x00000000);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float paddingLeft = this.getPaddingLeft();
		float paddingTop = this.getPaddingTop();
		float paddingRigth = this.getPaddingRight();
		float paddingBottom = this.getPaddingBottom();
		float height = getHeight() - paddingTop - paddingBottom;
		float width = getWidth() - 1 - paddingLeft - paddingRigth;
		
		Float minX = dataRows.getMinX();
		Float maxX = dataRows.getMaxX();
		Float minY = dataRows.getMinY();
		Float maxY = dataRows.getMaxY();
		
		// Nothing is drawn while every row is empty.
		if (minX == null || maxX == null || minY == null || maxY == null)
			return;
		if (minYIsNull)
			minY = 0.f;
		
		// The left strip is as wide as the widest label text, and the bottom strip is as tall as
		// the largest font. Each gets 3 pixels of gap.
		float axisX = getAxisX(minY, maxY) + 3;
		float axisY = getAxisY() + 3;
		
		width -= axisX;
		float plotHeight = height - axisY;
		
		paddingLeft += axisX;
		
		// A flat range (maxX == minX or maxY == minY) would divide by zero, so it is widened to one
		// unit centred on the value.
		if (maxX - minX == 0) {
			minX -= 0.5f;
			maxX += 0.5f;
		}
		if (maxY - minY == 0) {
			minY -= 0.5f;
			maxY += 0.5f;
		}
		// Example: a width of 300, 20 of padding on each side and X from 0 to 10 give scX = 260 /
		// 10 = 26 pixels per unit.
		float scX = (width - plotPadding.left - plotPadding.right) / (maxX - minX);
		currentScX = scX;
		float scY = (plotHeight - plotPadding.top - plotPadding.bottom) / (maxY - minY);
		currentScY = scY;
		
		// The origin is moved back by the padding expressed in data units. With 20 / 26 ≈ 0.77,
		// the first data point lands 20 pixels inside the plot.
		minX -= plotPadding.left / scX;
		minY -= plotPadding.bottom / scY;
			
		plotRect.left = paddingLeft;
		plotRect.right = plotRect.left + width;
		plotRect.top = paddingTop;
		plotRect.bottom = plotRect.top + plotHeight;

		setup();
		canvas.drawRect(plotRect, paint);
			
		borderStyle.setup();
		DataRow.drawRectangle(canvas, plotRect, paint);

		// Grid lines are drawn before the rows so the data sits on top of them.
		for (GridLine gl : gridLines)
			gl.drawLines(canvas, plotRect, minX, minY, scX, scY);
			
		for (DataRow row: dataRows)
			row.draw(canvas, plotRect, minX, minY, scX, scY);

		// Labels go to the axis areas left of and below the plot
		float shiftAxisX = paddingLeft - 3;
		float shiftAxisY = paddingTop + height;
		
		// These lists are cleared here because duplicate labels are tracked only within a single
		// draw.
		horzGridLabels.clear();
		vertGridLabels.clear();
		// The last grid line added is labelled first, so it claims each pixel position before the
		// earlier lines can.
		for (int i = gridLines.size() - 1; i >= 0; i--) {
			currentGridLineIndex = i;
			currentGridLine = gridLines.get(i);
			currentGridLine.drawLabels(canvas, plotRect, minX, minY, shiftAxisX, shiftAxisY, scX, scY, onDrawLabelListener);
		}
	}

	/**
	 * These hold the grid line being labelled and the scales from the most recent onDraw, for
	 * package-level access.
	 */
	GridLine currentGridLine;
	int currentGridLineIndex;
	float currentScX, currentScY;
	final ArrayList<Integer> horzGridLabels = new ArrayList<Integer>();
	final ArrayList<Integer> vertGridLabels = new ArrayList<Integer>();
	
	/**
	 * This listener allows one label per whole-pixel coordinate on each axis. A second grid line
	 * that falls on a pixel already used gets no label there.
	 */
	GridLine.OnDrawLabelListener onDrawLabelListener = new GridLine.OnDrawLabelListener() {

		@Override
		public boolean allowDrawLabel(float n, float coord, boolean horz) {
			int i = (int)coord;
			if (horz) {
				if (!horzGridLabels.contains(i)) {
					horzGridLabels.add(i);
					return true;
				}
			}
			else {
				if (!vertGridLabels.contains(i)) {
					vertGridLabels.add(i);
					return true;
				}
			}
			return false;
		}
	};
	
	/**
	 * The bottom strip is at least 10 pixels tall. Every grid line must have a non-null
	 * labelStyle.
	 */
	private float getAxisY() {
		float max = 10;
		for (GridLine gl: gridLines) {
			if (max < gl.labelStyle.fontSize) {
				max = gl.labelStyle.fontSize;
			}
		}
		return max;
	}

	/**
	 * Each label style's setup() is applied before measuring, so the width reflects that style's
	 * font size. Only the labels for the Y extremes are measured, and the strip is never narrower
	 * than 10 pixels.
	 */
	private float getAxisX(Float minY, Float maxY) {
		float max = 10;
		for (GridLine gl: gridLines) {
			gl.labelStyle.setup();
			float x = paint.measureText(gl.getValue(minY));
			if (max < x) {
				max = x;
			}
			x = paint.measureText(gl.getValue(maxY));
			if (max < x) {
				max = x;
			}
		}
		return max;
	}
}
