/*
 * Helpers the charts extend to build AChartEngine models: time-series and category datasets from
 * parallel arrays, and renderers with one series renderer per colour. A chart pairs a dataset with
 * a renderer of the same series count, because series and series renderers are matched by index.
 */
package com.calrinor.mmp.component.chart;

import android.graphics.Color;

import java.util.Date;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Base of the charts: builds their datasets and renderers.
 */
public abstract class AbstractDemoChart implements IChart {

	/**
	 * One time series per title, of the dates and values at the same index.
	 */
	protected XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date[]> xValues, List<double[]> yValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// xValues and yValues need an entry for each title, and each y array at least as many
		// values as its x array; a series with no dates is still added, empty.
		for (int i = 0; i < titles.length; i++) {
			TimeSeries series = new TimeSeries(titles[i]);
			Date[] xV = xValues.get(i);
			double[] yV = yValues.get(i);
			for (int k = 0; k < xV.length; k++)
				series.add(xV[k], yV[k]);
			dataset.addSeries(series);
		}
		return dataset;
	}

	/**
	 * A renderer with one series renderer per colour, marked with the style at the same index.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles, int textSize) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(textSize);
		renderer.setLabelsTextSize(textSize);
		renderer.setLegendTextSize(textSize);
		// Points scale with the text: a text size of 15 gives points of size 5.
		renderer.setPointSize(textSize / 3f);
		// styles must hold at least as many entries as colors.
		for (int i = 0; i < colors.length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	/**
	 * Sets the chart title, both axis titles, both axis ranges and the axes and label colours in
	 * one call.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle, double xMin,
			double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	}

	/**
	 * One category per label, with the value at the same index.
	 */
	protected CategorySeries buildCategoryDataset(String title, double[] values, String[] labels) {
		CategorySeries series = new CategorySeries(title);
		// labels must hold at least as many entries as values.
		for (int k = 0; k < values.length; k++)
			series.add(labels[k], values[k]);
		return series;
	}

	/**
	 * A renderer with one series renderer (slice) per colour.
	 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
		DefaultRenderer renderer = new DefaultRenderer();
		// Text size is fixed at 15 with black labels, unlike buildRenderer, which takes the size
		// as an argument.
		renderer.setLabelsTextSize(15);
		renderer.setLegendTextSize(15);
		renderer.setLabelsColor(Color.BLACK);
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}
}
