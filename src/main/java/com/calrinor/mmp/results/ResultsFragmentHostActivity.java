/*
 * Builds a FragmentTabHost whose tabs are tagged by their index as text. A tab change turns that
 * tag back into the helper's targetTabIndex, which selects the tab when the screen next opens.
 * reloadAllData sets the helper's reload flag and then makes the open tab recreate its view
 * through a detach and attach.
 */
package com.calrinor.mmp.results;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.widget.TabHost;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.sync.SyncableActivity;

/**
 * The results screen: the summary, charts, timeline, calendar and records tabs, opened on the tab
 * the helper's targetTabIndex names (0-4).
 */
public class ResultsFragmentHostActivity extends SyncableActivity {

	/**
	 * TABS and TAB_LABELS are matched by index and must keep the same length and order.
	 */
	private static final Class<?>[] TABS = {SummaryFragment.class, ChartFragment.class, TimelineFragment.class,
			CalendarFragment.class, RecordsFragment.class};
	private static final int[] TAB_LABELS = {R.string.results_tab_summary_header, R.string.results_tab_charts_header,
			R.string.results_tab_timeline_header, R.string.results_tab_calendar_header, R.string.results_tab_records_header};

	ManageMyPainHelper appHelper;
	private FragmentTabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_layout_results);
		appHelper = (ManageMyPainHelper) getApplication();
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.results_tab_content);
		for (int i = 0; i < TABS.length; i++)
			tabHost.addTab(tabHost.newTabSpec(String.valueOf(i)).setIndicator(getString(TAB_LABELS[i])), TABS[i], null);
		// Selected before the listener is set, so opening the screen does not write targetTabIndex
		// back.
		tabHost.setCurrentTab(appHelper.targetTabIndex);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				appHelper.targetTabIndex = Integer.parseInt(tabId);
				supportInvalidateOptionsMenu();
			}
		});
	}

	/**
	 * Marks the record list for reload and rebuilds the open tab, which fetches it again.
	 */
	public void reloadAllData() {
		appHelper.forceUpdateRecordList = true;
		Fragment tab = getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
		// Detaching and attaching the same fragment destroys and recreates its view, so
		// onCreateView runs again and the tab fills itself anew.
		if (tab != null)
			getSupportFragmentManager().beginTransaction().detach(tab).attach(tab).commit();
	}

	@Override
	public void onAfterSync() {
	}
}
