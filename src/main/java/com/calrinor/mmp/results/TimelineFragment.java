/*
 * Shows the timeline tab. onCreateView shows the loading dialog and queues a message. The handler
 * then asks the report facade to start the timeline, whose series come back through showTimeline,
 * and hides the dialog.
 */
package com.calrinor.mmp.results;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calrinor.mmp.R;
import com.calrinor.mmp.component.chart.ProjectStatusChart;

import java.util.Date;
import java.util.List;

/**
 * The timeline tab: severity over the days (TimelineInitCmd computes the series) through
 * ProjectStatusChart; with no severity recorded, the empty text.
 */
public class TimelineFragment extends ResultsFragment {

	private FrameLayout chartLayout;
	private View emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.tab_layout_timeline, container, false);
		chartLayout = (FrameLayout) root.findViewById(R.id.timeline_chart_fl);
		emptyView = root.findViewById(R.id.timeline_empty_tv);
		showLoading();
		// Queued rather than run here, so the view is returned and the dialog drawn before the
		// facade does its work.
		handler.sendEmptyMessage(0);
		return root;
	}

	/**
	 * Shows the daily low, daily high, daily average and cumulative average severity (dates and
	 * values in that order), or the empty text when dates is null.
	 */
	public void showTimeline(List<Date[]> dates, List<double[]> values) {
		// Cleared first so a second call replaces the chart instead of stacking another beside it.
		chartLayout.removeAllViews();
		emptyView.setVisibility(dates == null ? View.VISIBLE : View.GONE);
		if (dates == null)
			return;
		String[] titles = {getString(R.string.timeline_daily_low_label), getString(R.string.timeline_daily_high_label),
				getString(R.string.timeline_daily_average_label), getString(R.string.timeline_cumulative_average_label)};
		int textSize = getResources().getDimensionPixelSize(R.dimen.chart_text_size);
		chartLayout.addView(new ProjectStatusChart().execute(getActivity(), dates, values, textSize, titles, textSize));
	}

	/**
	 * Created with the fragment, so it posts to the looper of the thread that builds the fragment;
	 * the base class drops its messages when the view goes.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			getReportFacade().startTimelineActivity(TimelineFragment.this);
			hideLoading();
		}
	};

	@Override
	protected Handler getHandler() {
		return handler;
	}
}
