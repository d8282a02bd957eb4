package com.calrinor.mmp.component.chart;

import android.content.Context;

import java.util.Date;
import java.util.List;

import org.achartengine.GraphicalView;

/**
 * Chart contract. One execute builds a category chart, the other a date-based chart. An
 * implementation may return null for the variant it does not support.
 */
public interface IChart {

    public static final String NAME = "name";
    public static final String DESC = "desc";
	
    public GraphicalView execute(Context context, double[] values, int[] colors, String[] labels);

	public GraphicalView execute(Context context, List<Date[]> dates, List<double []> values, int xTextSize, String[] titles, int yTextSize);

	/**
     * Returns the chart name.
     * 
     * @return the chart name
     */
	public String getName() ;

    /**
     * Returns the chart description.
     * 
     * @return the chart description
     */
	 public String getDesc() ;
}
