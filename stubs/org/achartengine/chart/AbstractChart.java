// Stand-in for AChartEngine (org.achartengine, not served): a chart that draws itself on a canvas,
// with a legend of coloured marks and titles.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class AbstractChart {

	public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

	/**
	 * Draws each title after a square of its colour, from (x, y) on, wrapping at x + width; returns
	 * the height used (a null canvas only measures it).
	 */
	protected float drawLegend(Canvas canvas, String[] titles, int[] colors, float x, float y, float width, float textSize,
			int textColor, Paint paint) {
		// AChartEngine's own drawLegend takes the renderer and a measure-only flag rather than a
		// null canvas.
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setStyle(Paint.Style.FILL);
		float lineHeight = textSize * 1.5f, cx = x, cy = y;
		for (int i = 0; i < titles.length; i++) {
			float w = textSize * 1.5f + paint.measureText(titles[i]) + textSize;
			if (cx > x && cx + w > x + width) {
				cx = x;
				cy += lineHeight;
			}
			if (canvas != null) {
				paint.setColor(colors[i]);
				canvas.drawRect(cx, cy + textSize * 0.2f, cx + textSize, cy + textSize * 1.2f, paint);
				paint.setColor(textColor);
				canvas.drawText(titles[i], cx + textSize * 1.5f, cy + textSize, paint);
			}
			cx += w;
		}
		return cy + lineHeight - y;
	}
}
