// Stand-in for AChartEngine (org.achartengine, not served): builds the view of a pie or time chart.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.PieChart;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	/** One series renderer per category. */
	public static GraphicalView getPieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
		if (dataset == null || renderer == null || dataset.getItemCount() != renderer.getSeriesRendererCount())
			throw new IllegalArgumentException("Dataset and renderer should be not null and the dataset number of items should be equal to the number of series renderers");
		return new GraphicalView(context, new PieChart(dataset, renderer));
	}

	/** One series renderer per series; format is a SimpleDateFormat pattern for the x labels. */
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			String format) {
		if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount())
			throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
		TimeChart chart = new TimeChart(dataset, renderer);
		chart.setDateFormat(format);
		return new GraphicalView(context, chart);
	}
}
