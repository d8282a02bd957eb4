// Stand-in for AChartEngine (org.achartengine, not served): the view that shows a chart, drawn over
// its whole size.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.AbstractChart;

public class GraphicalView extends View {

	private final AbstractChart chart;

	public GraphicalView(Context context, AbstractChart chart) {
		super(context);
		this.chart = chart;
	}

	public AbstractChart getChart() {
		return chart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// No zoom or pan here; the library draws within the canvas clip bounds.
		chart.draw(canvas, 0, 0, getWidth(), getHeight(), new Paint(Paint.ANTI_ALIAS_FLAG));
	}
}
