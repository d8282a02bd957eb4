// Stand-in for AChartEngine (org.achartengine, not served): the settings of a chart of lines on axes.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

	public String xTitle = "", yTitle = "";
	/**
	 * In this stub, axis bounds that are never set stay 0, whereas AChartEngine leaves them unset
	 * and fits the axes to the data.
	 */
	public double xMin, xMax, yMin, yMax;
	public int xLabels = 5, yLabels = 5, marginsColor = Color.TRANSPARENT, gridColor = Color.DKGRAY;
	public boolean showGrid;
	public float axisTitleTextSize = 12, pointSize = 3, yLabelsPadding, yLabelsVerticalPadding;
	public Paint.Align yLabelsAlign = Paint.Align.CENTER;

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public void setXAxisMin(double min) {
		xMin = min;
	}

	public void setXAxisMax(double max) {
		xMax = max;
	}

	public void setYAxisMin(double min) {
		yMin = min;
	}

	public void setYAxisMax(double max) {
		yMax = max;
	}

	public void setXLabels(int count) {
		xLabels = count;
	}

	public void setYLabels(int count) {
		yLabels = count;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public void setShowGrid(boolean show) {
		showGrid = show;
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public void setYLabelsAlign(Paint.Align align) {
		yLabelsAlign = align;
	}

	public void setYLabelsPadding(float padding) {
		yLabelsPadding = padding;
	}

	public void setYLabelsVerticalPadding(float padding) {
		yLabelsVerticalPadding = padding;
	}

	/**
	 * This folds both axes into one flag, so panning only x or only y turns panning on for both;
	 * AChartEngine keeps the x and y pan flags apart.
	 */
	public void setPanEnabled(boolean x, boolean y) {
		setPanEnabled(x || y);
	}
}
