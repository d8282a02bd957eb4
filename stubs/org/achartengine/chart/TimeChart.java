// Stand-in for AChartEngine (org.achartengine, not served): lines over dates on axes, in the range,
// margins, colours and label counts of the renderer; x labels fall on whole days in the given date
// format; a legend of the series titles is drawn under the chart.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeChart extends AbstractChart {

	private static final long DAY = 86400000L;
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	/**
	 * Fixed default here; the library, with no format set, picks a date or time format from the
	 * span shown.
	 */
	private String dateFormat = "dd-MM-yy";

	public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	public void setDateFormat(String format) {
		dateFormat = format;
	}

	public XYMultipleSeriesDataset getDataset() {
		return dataset;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return renderer;
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		XYMultipleSeriesRenderer r = renderer;
		int n = dataset.getSeriesCount();
		String[] titles = new String[n];
		int[] colors = new int[n];
		for (int i = 0; i < n; i++) {
			titles[i] = dataset.getSeriesAt(i).getTitle();
			colors[i] = r.getSeriesRendererAt(i).color;
		}
		float left = x + r.margins[1], top = y + r.margins[0], right = x + width - r.margins[3];
		float legendHeight = drawLegend(null, titles, colors, left, 0, right - left, r.legendTextSize, r.labelsColor, paint);
		float bottom = y + height - r.margins[2] - legendHeight - r.labelsTextSize * 1.5f;
		paint.setStyle(Paint.Style.FILL);
		if (r.marginsColor != Color.TRANSPARENT) {
			paint.setColor(r.marginsColor);
			canvas.drawRect(x, y, x + width, y + height, paint);
		}
		if (r.applyBackgroundColor) {
			paint.setColor(r.backgroundColor);
			canvas.drawRect(left, top, right, bottom, paint);
		}
		// Uses the renderer's axis range as set; the library works out an unset range from the
		// series.
		double xSpan = r.xMax - r.xMin, ySpan = r.yMax - r.yMin;
		paint.setTextSize(r.labelsTextSize);
		paint.setStrokeWidth(1);
		// y labels and grid lines, at whole steps
		double step = Math.max(1, Math.round(ySpan / Math.max(1, r.yLabels)));
		for (double v = Math.ceil(r.yMin / step) * step; v <= r.yMax; v += step) {
			float py = (float) (bottom - (v - r.yMin) / ySpan * (bottom - top));
			if (r.showGrid) {
				paint.setColor(r.gridColor);
				canvas.drawLine(left, py, right, py, paint);
			}
			paint.setColor(r.labelsColor);
			paint.setTextAlign(r.yLabelsAlign);
			canvas.drawText(String.valueOf((long) v), left - r.yLabelsPadding, py + r.labelsTextSize / 3 - r.yLabelsVerticalPadding, paint);
		}
		// x labels and grid lines, on local midnights, about xLabels of them
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		long days = Math.max(1, (long) Math.ceil(xSpan / DAY / Math.max(1, r.xLabels)));
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((long) r.xMin);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (cal.getTimeInMillis() < r.xMin)
			cal.add(Calendar.DATE, 1);
		paint.setTextAlign(Paint.Align.CENTER);
		for (; cal.getTimeInMillis() <= r.xMax; cal.add(Calendar.DATE, (int) days)) {
			float px = (float) (left + (cal.getTimeInMillis() - r.xMin) / xSpan * (right - left));
			if (r.showGrid) {
				paint.setColor(r.gridColor);
				canvas.drawLine(px, top, px, bottom, paint);
			}
			paint.setColor(r.labelsColor);
			canvas.drawText(format.format(new Date(cal.getTimeInMillis())), px, bottom + r.labelsTextSize * 1.2f, paint);
		}
		paint.setColor(r.axesColor);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		paint.setColor(r.labelsColor);
		paint.setTextSize(r.axisTitleTextSize);
		canvas.drawText(r.chartTitle, (left + right) / 2, y + r.axisTitleTextSize, paint);
		canvas.drawText(r.xTitle, (left + right) / 2, bottom + r.labelsTextSize * 1.2f + r.axisTitleTextSize, paint);
		canvas.save();
		canvas.rotate(-90, x + r.axisTitleTextSize, (top + bottom) / 2);
		canvas.drawText(r.yTitle, x + r.axisTitleTextSize, (top + bottom) / 2, paint);
		canvas.restore();
		// the lines and their points
		canvas.save();
		canvas.clipRect(left - r.pointSize, top - r.pointSize, right + r.pointSize, bottom + r.pointSize);
		for (int i = 0; i < n; i++) {
			XYSeries series = dataset.getSeriesAt(i);
			XYSeriesRenderer sr = (XYSeriesRenderer) r.getSeriesRendererAt(i);
			Path line = new Path();
			paint.setColor(sr.color);
			paint.setStrokeWidth(sr.lineWidth);
			for (int k = 0; k < series.getItemCount(); k++) {
				float px = (float) (left + (series.getX(k) - r.xMin) / xSpan * (right - left));
				float py = (float) (bottom - (series.getY(k) - r.yMin) / ySpan * (bottom - top));
				if (k == 0)
					line.moveTo(px, py);
				else
					line.lineTo(px, py);
				paint.setStyle(sr.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
				drawPoint(canvas, sr.pointStyle, px, py, r.pointSize, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(line, paint);
		}
		canvas.restore();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		// Always drawn here; the library draws the legend only when the renderer shows it.
		drawLegend(canvas, titles, colors, left, y + height - r.margins[2] - legendHeight, right - left, r.legendTextSize,
				r.labelsColor, paint);
	}

	private static void drawPoint(Canvas canvas, PointStyle style, float px, float py, float s, Paint paint) {
		Path path = new Path();
		switch (style) {
		case CIRCLE:
			canvas.drawCircle(px, py, s, paint);
			return;
		case SQUARE:
			canvas.drawRect(px - s, py - s, px + s, py + s, paint);
			return;
		case TRIANGLE:
			path.moveTo(px, py - s);
			path.lineTo(px - s, py + s);
			path.lineTo(px + s, py + s);
			break;
		case DIAMOND:
			path.moveTo(px, py - s);
			path.lineTo(px - s, py);
			path.lineTo(px, py + s);
			path.lineTo(px + s, py);
			break;
		}
		path.close();
		canvas.drawPath(path, paint);
	}
}
