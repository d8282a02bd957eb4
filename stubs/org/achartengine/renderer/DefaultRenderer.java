// Stand-in for AChartEngine (org.achartengine, not served): the settings a chart is drawn with, and
// its series renderers (one per pie slice or line, in order). The charts in org.achartengine.chart
// read the public fields; clicks, panning and scrolling are kept but not acted on (a plain renderer).
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {

	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	public String chartTitle = "";
	public float labelsTextSize = 10, legendTextSize = 12, scale = 1;
	public int axesColor = Color.LTGRAY, labelsColor = Color.LTGRAY, backgroundColor = Color.BLACK;
	public boolean applyBackgroundColor, clickEnabled, panEnabled = true, inScroll;
	/** top, left, bottom, right, in pixels */
	public int[] margins = {20, 30, 10, 20};

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setClickEnabled(boolean enabled) {
		clickEnabled = enabled;
	}

	public void setPanEnabled(boolean enabled) {
		panEnabled = enabled;
	}

	public void setInScroll(boolean inScroll) {
		this.inScroll = inScroll;
	}
}
