// Stand-in for AChartEngine (org.achartengine, not served): the mark drawn at each point of a line.
package org.achartengine.chart;

public enum PointStyle {
	/**
	 * The library also has X and POINT.
	 */
	CIRCLE, TRIANGLE, DIAMOND, SQUARE
}
