/*
 * Holds one data series as a list of points and keeps its running X and Y extents as points are
 * added. It draws the series as points, connected lines or bars. Each data value maps to pixels as
 * r.left + (x - dX) * scX across, and r.bottom - (y - dY) * scY down, because screen Y grows
 * downward. Every style writes into the one Paint the row draws with, so each drawing step calls a
 * style's setup() before it draws.
 */
package org.welvovan.common.view.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

public class DataRow extends ArrayList<DataPoint> {
	private static final long serialVersionUID = 5609306915828791250L;
	
	public enum DataRowKind { point, line, bar }
	
	public enum PointKind { circle }
	
	/**
	 * This Paint is shared with the styles that were built on it, so drawing uses whatever state
	 * the last setup() left.
	 */
	private final Paint paint;
	public final DataRowKind kind;
	public LineStyle pointStyle;
	public LineStyle lineStyle;
	public LineStyle barStyle;

	public DataRow(Paint paint, LineStyle pointStyle, PointKind kind) {
		this.paint = paint;
		this.kind = DataRowKind.point;
		this.lineStyle = null;
		this.pointStyle = pointStyle;
	}

	public DataRow(Paint paint, LineStyle lineStyle) {
		this.paint = paint;
		this.kind = DataRowKind.line;
		this.lineStyle = lineStyle;
	}
	
	public DataRow(Paint paint, LineStyle barStyle, LineStyle borderStyle) {
		this.paint = paint;
		this.kind = DataRowKind.bar;
		this.lineStyle = borderStyle;
		this.barStyle = barStyle;
	}

	/**
	 * The extents are reset to null along with the points, so an emptied row reports no range and
	 * DataRows skips it.
	 */
	@Override
	public void clear() {
		super.clear();
		minX = null;
		maxX = null;
		minY = null;
		maxY = null;
	}

	private Float minX;
	private Float maxX;
	private Float minY;
	private Float maxY;

	public DataPoint addPoint(float x, float y) {
		return addPoint(new DataPoint(x, y));
	}

	/**
	 * Only this path and updatePoint keep the extents current. The extents only ever widen, so
	 * points added with the inherited add methods, or points moved in place, need an updatePoint
	 * call.
	 */
	public DataPoint addPoint(DataPoint dp) {
		add(dp);
		updatePoint(dp);
		return dp;
	}
	
	public void updatePoint(DataPoint dp) {
		if (minX == null || minX > dp.x)
			minX = dp.x;
		if (maxX == null || maxX < dp.x)
			maxX = dp.x;

		if (minY == null || minY > dp.y)
			minY = dp.y;
		if (maxY == null || maxY < dp.y)
			maxY = dp.y;
	}

	public void draw(Canvas canvas, RectF r, float dX, float dY, float scX, float scY) {
		switch (kind) {
		case line:
			drawLines(canvas, r, dX, dY, scX, scY);
			break;
		case bar:
			drawBars(canvas, r, dX, dY, scX, scY);
			break;
		case point:
			drawPoints(canvas, r, dX, dY, scX, scY);
			break;
		}
	}

	public void drawPoints(Canvas canvas, RectF r, float dX, float dY, float scX, float scY) {
		float datalength = this.size();
		pointStyle.setup();
		for (int i = 0; i < datalength; i++) {
			DataPoint dp1 = this.get(i);
			// Example: with r.left 50, dX 2, scX 10 and x 5, the pixel x is 50 + 3 * 10 = 80. With
			// r.bottom 300, dY 0, scY 20 and y 4, the pixel y is 300 - 80 = 220.
			float x1 = r.left + (dp1.x - dX) * scX;
			float y1 = r.bottom - (dp1.y - dY) * scY;
			canvas.drawPoint(x1, y1, paint);
		}
	}

	public void drawLines(Canvas canvas, RectF r, float dX, float dY, float scX, float scY) {
		float datalength = this.size();
		lineStyle.setup();
		// N points give N - 1 segments, so a row with fewer than two points draws nothing. A
		// marker is drawn only at each segment's end point, so the first point gets none.
		for (int i = 0; i < datalength - 1; i++) {
			DataPoint dp1 = this.get(i);
			DataPoint dp2 = this.get(i + 1);
			float x1 = r.left + (dp1.x - dX) * scX;
			float x2 = r.left + (dp2.x - dX) * scX;
			float y1 = r.bottom - (dp1.y - dY) * scY;
			float y2 = r.bottom - (dp2.y - dY) * scY;
			canvas.drawLine(x1, y1, x2, y2, paint);

			if (pointStyle != null) {
				pointStyle.setup();
				canvas.drawPoint(x2, y2, paint);
			}
		}
	}
	
	/**
	 * This rectangle is reused for every bar so that drawing does not allocate.
	 */
	private final RectF barRect = new RectF();
	
	public void drawBars(Canvas canvas, RectF r, float dX, float dY, float scX, float scY) {
		float datalength = this.size();
		// The bar width is in data units, so half of it is scaled to pixels. For example, width
		// 0.8 with scX 50 gives 20 pixels on each side of the bar's centre.
		float barHalf = barStyle.width / 2 * scX;
		for (int i = 0; i < datalength; i++) {
			DataPoint dp1 = this.get(i);
			float x1 = r.left + (dp1.x - dX) * scX;
			float y1 = r.bottom - (dp1.y - dY) * scY;
			// This is the pixel y of the data value 0, so every bar spans from its value to zero.
			float y2 = r.bottom + dY * scY;
			
			barRect.left = x1 - barHalf;
			barRect.right = x1 + barHalf;
			barRect.top = y1;
			barRect.bottom = y2;
			// The fill uses barStyle and the outline uses lineStyle, so a bar row needs both
			// styles to be non-null.
			barStyle.setup();
			canvas.drawRect(barRect, paint);
			lineStyle.setup();
			drawRectangle(canvas, barRect, paint);
		}
	}

	/**
	 * For bars the range is widened by half a bar width, so the outermost bars fit inside the
	 * plot.
	 */
	public Float getMinX() {
		if (minX == null)
			return null;
		else if (kind == DataRowKind.bar)
			return minX - barStyle.width / 2;
		else
			return minX;
	}

	public Float getMaxX() {
		if (maxX == null)
			return null;
		else if (kind == DataRowKind.bar)
			return maxX + barStyle.width / 2;
		else
			return maxX;
	}

	public Float getMinY() {
		return minY;
	}

	public Float getMaxY() {
		return maxY;
	}
	
    /**
     * The outline is drawn as four separate lines, so it uses the paint's current colour and
     * stroke width.
     */
    public static void drawRectangle(Canvas canvas, RectF r, Paint paint) {
    	canvas.drawLine(r.left,  r.top, 	 r.right, r.top, paint);
    	canvas.drawLine(r.right, r.top, 	 r.right, r.bottom, paint);
    	canvas.drawLine(r.right, r.bottom,  r.left, r.bottom, paint);
    	canvas.drawLine(r.left,  r.bottom,  r.left, r.top, paint);
    }
}
