/*
 * Combines the extents of all its rows by taking the smallest minimum and the largest maximum.
 * Rows whose extent is null, such as empty rows, are skipped. Each getter returns null when no row
 * has data.
 */
package org.welvovan.common.view.graph;

import java.util.ArrayList;

public class DataRows extends ArrayList<DataRow> {

	private static final long serialVersionUID = -6526599253120213508L;

	public Float getMinX() {
		Float result = null;
		for (DataRow row : this) {
			Float minX = row.getMinX();
			if (minX != null) {
				// The comparison follows each row's getter, so bar rows add their half bar width
				// here.
				if (result == null || result > minX)
					result = minX;
			}
		}
		return result;
	}
	
	public Float getMaxX() {
		Float result = null;
		for (DataRow row : this) {
			Float maxX = row.getMaxX();
			if (maxX != null) {
				if (result == null || result < maxX)
					result = maxX;
			}
		}
		return result;
	}

	public Float getMinY() {
		Float result = null;
		for (DataRow row : this) {
			Float minY = row.getMinY();
			if (minY != null) {
				if (result == null || result > minY)
					result = minY;
			}
		}
		return result;
	}
	
	public Float getMaxY() {
		Float result = null;
		for (DataRow row : this) {
			Float maxY = row.getMaxY();
			if (maxY != null) {
				if (result == null || result < maxY)
					result = maxY;
			}
		}
		return result;
	}
}
