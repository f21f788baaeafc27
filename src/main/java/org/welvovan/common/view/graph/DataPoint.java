package org.welvovan.common.view.graph;

/**
 * One point of a DataRow, in data units.
 */
public class DataPoint {
	/**
	 * Both coordinates are public and can be changed after construction.
	 */
	public float x;
	public float y;

	public DataPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
