/*
 * Sets up a ReportPartsSectionAdapter with four timeline series parts, with labels from string
 * resources and keys from an array resource.
 */
package com.calrinor.mmp.component.sectionadapter;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;

/**
 * The severity series a server report's timeline shows, as on the results' timeline tab.
 */
public class TimelineViewSectionAdapter extends ReportPartsSectionAdapter {

	public TimelineViewSectionAdapter() {
		// The keys come from the server_string_timeline_series array, read through the application
		// context at construction. That array must hold exactly four keys in the same order as
		// these labels, because chosen and toJson are sized by keys and the boxes by labels.
		super(new int[] { R.string.report_timeline_daily_low, R.string.report_timeline_daily_high,
				R.string.report_timeline_daily_average, R.string.report_timeline_cumulative_average },
				ManageMyPainHelper.getAppContext().getResources().getStringArray(R.array.server_string_timeline_series));
	}

	@Override
	protected ComponentType getComponentType() {
		return ComponentType.TimelineView;
	}
}
