package com.calrinor.mmp.component.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Display;
import android.view.WindowManager;

import com.calrinor.mmp.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Time chart of four series, coloured in order as daily low, daily high, daily average and
 * cumulative average.
 */
public class ProjectStatusChart extends AbstractDemoChart {

	private Context mContext;

	public boolean isFullScreen = false;


	 @Override
	 public GraphicalView execute(Context context, double[] values, int[] colors,
				String[] labels) {
	        
	        return null;
	    }
    /**
     * Returns the chart name.
     * 
     * @return the chart name
     */
	 @Override
    public String getName() {
        return null;
    }

    /**
     * Returns the chart description.
     * 
     * @return the chart description
     */
	 @Override
    public String getDesc() {
        return null;
    }
	 
	@Override
	public GraphicalView execute(Context context, List<Date[]> dates, List<double[]> values, int xTextSize, String[] titles, int yTextSize) {
		mContext = context;
		Calendar cal = Calendar.getInstance();
		// The X range comes from the last entry of dates: one day before its first date and one
		// day after its last. Points therefore never sit on the chart edge. dates must be
		// non-empty, and its last array must hold a date.
		cal.setTime(dates.get(dates.size() - 1)[0]);
		cal.add(Calendar.DATE, -1);
		Date start_date = cal.getTime();

		cal.setTime(dates.get(dates.size() - 1)[dates.get(dates.size() - 1).length - 1]);
		cal.add(Calendar.DATE, 1);
		Date end_date = cal.getTime();
		
	    // The order of colours and styles must match the order of the series in titles and values.
	    // Index 3 is treated as the cumulative average below.
	    int[] colors = new int[] { 
	    		mContext.getResources().getColor(R.color.daily_low_graph_colour), mContext.getResources().getColor(R.color.daily_high_graph_colour), 
	    		mContext.getResources().getColor(R.color.daily_average_graph_colour), mContext.getResources().getColor(R.color.cumulative_average_graph_colour) };
	    
	    PointStyle[] styles = new PointStyle[] {PointStyle.CIRCLE, PointStyle.TRIANGLE, PointStyle.DIAMOND, PointStyle.SQUARE };
	    XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles, yTextSize);
	    
	    renderer.setXLabels(4);
	    renderer.setClickEnabled(true); 
	    renderer.setInScroll(true);
	    renderer.setPanEnabled(true, true);
	    renderer.setYLabels(10);
	    
	    renderer.setApplyBackgroundColor(true);
	    renderer.setBackgroundColor(mContext.getResources().getColor(R.color.screen_background_colour));
	    renderer.setMarginsColor(mContext.getResources().getColor(R.color.screen_background_colour));
	    renderer.setGridColor(mContext.getResources().getColor(R.color.shadow_gradient_color));

	    // Get the width and height of the current display screen
	    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	int width = display.getWidth();
    	int height = display.getHeight();
    	//setMargins is applied in relation to percentage of height or width because on different device 
    	//height and width is different so it's needs to be in relation to the screen resolution
    	int top = 0;
    	int left = 0;
    	int bottom = 0;
    	int right = 0;
    	//Keep all margin small for screen with low resolution 
    	if(width<=480)
    	{
    		// Integer division truncates before scaling. With a height of 799, 799/100 = 7 and 7*5
    		// = 35, not 39.95.
    		top=(height/100)*5;
    		left=(width/100)*15;
    		bottom=(height/100)*5;
        	right=(width/100)*5;	
    	}
    	else
    	{
    		top=(height/100)*5;
    		left=(width/100)*8;
    		bottom=(height/100)*7 ;
        	right=(width/100)*1;	
        	
    	}
    	int[] margins={top,left,bottom,right};
    	renderer.setMargins(margins);
	       	    	
	    renderer.setShowGrid(true);
	    renderer.setYLabelsAlign(Paint.Align.CENTER);

	    renderer.setYLabelsPadding(20f);
	    renderer.setYLabelsVerticalPadding(-5f);
	    
	    String yLabel = "                   " + mContext.getResources().getString(R.string.severity_section_header);
	    // yLabel is indented so that the Severity string reads as the Y-axis title.
		if(!isFullScreen)
		{
		    // The Y range runs from -0.1 to 10, so zero values sit just above the X axis.
		    setChartSettings(renderer, "",
		    		 "",
		    		yLabel, start_date.getTime(), end_date.getTime(), -0.1d, 10.0d, Color.TRANSPARENT, Color.BLACK);
		}
		else
		{
	        setChartSettings(renderer, "", 
	        		"",
	        		yLabel, start_date.getTime(), end_date.getTime(), -0.1d, 10.0d, Color.TRANSPARENT, Color.BLACK);
		}
	    
	    for (int i = 0, n = renderer.getSeriesRendererCount(); i < n; i++) {
	      ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
	    }
	    
	    // Highlight the Cumulative Average graph
	    XYSeriesRenderer r = ((XYSeriesRenderer) renderer.getSeriesRendererAt(3));
	    // buildRenderer got four colours, so series renderer index 3 exists.
	    r.setLineWidth(5);
	    
	    // X-axis labels use a day, short month and two-digit year pattern.
	    return ChartFactory.getTimeChartView(context, buildDateDataset(titles, dates, values), renderer, "dd-MMM-yy");
	}
	  
}
