// Stand-in for AChartEngine (org.achartengine, not served): a pie of the dataset's values, one slice
// per category in its renderer's colour, with a legend of categories and values beside it.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class PieChart extends AbstractChart {

	private final CategorySeries dataset;
	private final DefaultRenderer renderer;

	public PieChart(CategorySeries dataset, DefaultRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	public CategorySeries getDataset() {
		return dataset;
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		if (renderer.applyBackgroundColor) {
			paint.setColor(renderer.backgroundColor);
			canvas.drawRect(x, y, x + width, y + height, paint);
		}
		int n = dataset.getItemCount();
		double total = 0;
		for (int i = 0; i < n; i++)
			total += dataset.getValue(i);
		float size = Math.min(height, width / 2f);
		float diameter = Math.min(size, size * 0.9f * renderer.scale), pad = (size - diameter) / 2;
		RectF oval = new RectF(x + pad, y + (height - diameter) / 2, x + pad + diameter, y + (height + diameter) / 2);
		String[] titles = new String[n];
		int[] colors = new int[n];
		// Starts at the top and ignores any start angle; the library starts at the renderer's
		// start angle.
		float start = -90;
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < n; i++) {
			colors[i] = renderer.getSeriesRendererAt(i).color;
			double value = dataset.getValue(i);
			titles[i] = dataset.getCategory(i) + ": " + (value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value));
			float sweep = total > 0 ? (float) (value / total * 360) : 0;
			paint.setColor(colors[i]);
			canvas.drawArc(oval, start, sweep, true, paint);
			start += sweep;
		}
		// No slice labels or chart title are drawn, unlike the library, which also puts its legend
		// below the pie.
		float legendX = x + size + renderer.legendTextSize;
		drawLegend(canvas, titles, colors, legendX, y + renderer.legendTextSize, x + width - legendX, renderer.legendTextSize,
				renderer.labelsColor, paint);
	}
}
