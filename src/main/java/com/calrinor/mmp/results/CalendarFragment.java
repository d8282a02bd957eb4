package com.calrinor.mmp.results;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrinor.mmp.R;

/**
 * Placeholder: issue 6 completes this tab. Until then it shows an empty state.
 */
public class CalendarFragment extends ResultsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_layout_empty, container, false);
	}

	@Override
	protected Handler getHandler() {
		return null;
	}
}
