/*
 * Each load clears the pies, shows the empty text and asks the report facade to start the chart
 * work for this fragment; it starts in onCreateView and runs through the handler. Each addPie call
 * adds a bold header and a pie and hides the empty text, so the text stays only when no pie is
 * added.
 */
package com.calrinor.mmp.results;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.component.chart.PieChart;

import org.achartengine.GraphicalView;

/**
 * The charts tab: for each field the records hold, a pie of how many records hold each of its items
 * (ChartInitCmd counts them); with none, the empty text.
 */
public class ChartFragment extends ResultsFragment {

	private LinearLayout chartsLayout;
	private View emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.tab_layout_charts, container, false);
		chartsLayout = (LinearLayout) root.findViewById(R.id.charts_ll);
		emptyView = root.findViewById(R.id.charts_empty_tv);
		showLoading();
		handler.sendEmptyMessage(0);
		return root;
	}

	/**
	 * Adds the pie of one field (tagged with its key): the names of its items and how many records
	 * hold each.
	 */
	public void addPie(String field, int headerId, String[] labels, double[] counts) {
		TypedArray palette = getResources().obtainTypedArray(R.array.chart_colours);
		int[] colors = new int[labels.length];
		// Colours repeat in palette order when a field has more items than colours; item i takes
		// colour i modulo the palette size.
		for (int i = 0; i < colors.length; i++)
			colors[i] = palette.getColor(i % palette.length(), 0);
		palette.recycle();
		TextView header = new TextView(getActivity());
		header.setText(headerId);
		header.setTypeface(null, Typeface.BOLD);
		// The 20 pixels of top padding separate each header from the pie above it.
		header.setPadding(0, 20, 0, 0);
		chartsLayout.addView(header);
		GraphicalView pie = new PieChart().execute(getActivity(), counts, colors, labels, 1f);
		pie.setTag(field);
		// Each pie gets the full width and a fixed height from chart_pie_height.
		chartsLayout.addView(pie, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.chart_pie_height)));
		emptyView.setVisibility(View.GONE);
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Clearing first keeps a reload from stacking new pies under the old ones.
			chartsLayout.removeAllViews();
			emptyView.setVisibility(View.VISIBLE);
			getReportFacade().startChartActivity(ChartFragment.this);
			hideLoading();
		}
	};

	@Override
	protected Handler getHandler() {
		return handler;
	}
}
