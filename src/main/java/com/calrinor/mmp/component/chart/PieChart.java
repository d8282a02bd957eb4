/*
 * Builds pie chart views from parallel arrays of values, colors and labels, using the inherited
 * category renderer and dataset builders with the dataset title "location". One overload turns on
 * clicks only; the other also turns off panning and sets a fixed scale. The date-series execute
 * returns null.
 */
package com.calrinor.mmp.component.chart;

import android.content.Context;

import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.renderer.DefaultRenderer;

public class PieChart extends AbstractDemoChart {

	/**
     * Returns the chart name.
     * 
     * @return the chart name
     */
	 @Override
    public String getName() {
        return "Budget chart";
    }

    /**
     * Returns the chart description.
     * 
     * @return the chart description
     */
	 @Override
    public String getDesc() {
        return "The budget per project for this year (pie chart)";
    }
	 
	/**
	 * Clicks are enabled so the view can report which slice was tapped.
	 */
	public GraphicalView execute(Context context, double[] values, int[] colors, String[] labels) {
		DefaultRenderer renderer = buildCategoryRenderer(colors);
		renderer.setClickEnabled(true); 
		return ChartFactory.getPieChartView(context, buildCategoryDataset("location", values, labels), renderer);
	}
	
	/**
	 * Panning is turned off and the whole pie is scaled by scaleSize.
	 */
	public GraphicalView execute(Context context, double[] values, int[] colors, String[] labels, float scaleSize) {
		DefaultRenderer renderer = buildCategoryRenderer(colors);
		
		renderer.setPanEnabled(false);
		renderer.setClickEnabled(true);
		renderer.setScale(scaleSize);
		return ChartFactory.getPieChartView(context, buildCategoryDataset("location", values, labels), renderer);
	}

	/**
	 * Returns null for date series.
	 */
	public GraphicalView execute(Context context, List<Date[]> dates,
			List<double[]> values, int xTextSize, String[] titles, int yTextSize) {
		return null;
	}
}
