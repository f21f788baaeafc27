/*
 * A list of grid lines, with shortcuts that construct a grid line, append it and return it so the
 * caller can keep adjusting it.
 */
package org.welvovan.common.view.graph;

import java.util.ArrayList;

public class GridLines extends ArrayList<GridLine> {

	private static final long serialVersionUID = -4525523915321048316L;
	
	public GridLine addGridLine(float period, boolean horz, LineStyle lineStyle, LabelStyle labelStyle) {
		GridLine gl = new GridLine(period, horz, lineStyle, labelStyle);
		add(gl);
		return gl;
	}
	
	public GridLine addGridLine(float period, boolean horz, LineStyle lineStyle, LabelStyle labelStyle, LabelStyle.ValueToString valueToString) {
		GridLine gl = new GridLine(period, horz, lineStyle, labelStyle, valueToString);
		add(gl);
		return gl;
	}
}
