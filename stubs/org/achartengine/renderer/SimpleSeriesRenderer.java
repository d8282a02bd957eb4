// Stand-in for AChartEngine (org.achartengine, not served): how one series (pie slice or line) is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {

	public int color = Color.BLUE;

	public void setColor(int color) {
		this.color = color;
	}
}
