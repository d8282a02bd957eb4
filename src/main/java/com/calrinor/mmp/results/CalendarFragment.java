/*
 * onCreateView inflates the tab, wires the month arrows and sends an empty message. The handler
 * asks the report facade to start the calendar work for this fragment and then hides the loading
 * view. The arrows change the shared month field in place, and every redraw goes through the
 * handler again. showMonth rebuilds the grid from scratch each time: a row of weekday names, then
 * whole weeks of day cells, with blank cells before the first day and after the last.
 */
package com.calrinor.mmp.results;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrinor.mmp.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * The calendar tab: a month of days, each with the number of its records and a mark in the
 * colour of each overlay item (appHelper.calendarRecord) its records hold; CalendarInitCmd works
 * them out. The arrows go to the month before or after; with no records, the empty text.
 */
public class CalendarFragment extends ResultsFragment {

	/** The first day of the month shown; null until CalendarInitCmd picks the latest record's. */
	public Calendar month;
	private View root;
	private LinearLayout grid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.tab_layout_calendar, container, false);
		grid = (LinearLayout) root.findViewById(R.id.calendar_grid_ll);
		root.findViewById(R.id.calendar_previous_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calendar.add rolls the year over, so going back from January reaches December of
				// the year before; month must already be set by the time of the click.
				month.add(Calendar.MONTH, -1);
				handler.sendEmptyMessage(0);
			}
		});
		root.findViewById(R.id.calendar_next_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				month.add(Calendar.MONTH, 1);
				handler.sendEmptyMessage(0);
			}
		});
		// The message is handled after onCreateView returns, so root and grid exist by the time
		// the handler runs.
		showLoading();
		handler.sendEmptyMessage(0);
		return root;
	}

	/**
	 * Draws the month: recordCounts and marks (the overlay items held, as indexes into overlayNames)
	 * by day of the month, from index 0; a null recordCounts shows the empty text instead.
	 */
	public void showMonth(int[] recordCounts, List<List<Integer>> marks, List<String> overlayNames) {
		boolean empty = recordCounts == null;
		root.findViewById(R.id.calendar_empty_tv).setVisibility(empty ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.calendar_month_ll).setVisibility(empty ? View.GONE : View.VISIBLE);
		grid.setVisibility(empty ? View.GONE : View.VISIBLE);
		grid.removeAllViews();
		TextView overlayView = (TextView) root.findViewById(R.id.calendar_overlay_tv);
		// With a null recordCounts the || stops before overlayNames, so that list may be null in
		// the empty case.
		overlayView.setVisibility(empty || overlayNames.isEmpty() ? View.GONE : View.VISIBLE);
		if (empty)
			return;
		((TextView) root.findViewById(R.id.calendar_month_tv)).setText(new SimpleDateFormat(
				getString(R.string.calendar_month_format)).format(month.getTime()));
		SpannableStringBuilder legend = new SpannableStringBuilder(getString(R.string.calendar_overlay_label));
		for (int i = 0; i < overlayNames.size(); i++)
			legend.append(mark(i)).append(" ").append(overlayNames.get(i)).append("  ");
		overlayView.setText(legend);

		// The array is indexed by the Calendar weekday constants, 1 for Sunday to 7 for Saturday;
		// slot 0 is unused.
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		int first = month.getFirstDayOfWeek();
		LinearLayout row = addRow();
		for (int i = 0; i < 7; i++) {
			TextView name = new TextView(getActivity());
			// Starts from the locale's first day and wraps: with Monday first (2), i = 0 gives
			// index 2 and i = 6 gives (1 + 6) % 7 + 1 = 1, which is Sunday.
			name.setText(weekdays[(first - 1 + i) % 7 + 1]);
			name.setGravity(Gravity.CENTER);
			row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		// Counts the blank cells before day 1, taking month as the first of the month: a month
		// starting on Wednesday (4) with Monday first gives (4 - 2 + 7) % 7 = 2.
		int lead = (month.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Rounds the cells up to whole weeks: 2 blanks and 31 days give (2 + 31 + 6) / 7 * 7 = 35
		// cells, which is five rows.
		for (int cell = 0; cell < (lead + days + 6) / 7 * 7; cell++) {
			if (cell % 7 == 0)
				row = addRow();
			// Inflating with the row as parent gives the cell the row's layout params; addView
			// attaches it, so blank cells are added too.
			View dayView = inflater.inflate(R.layout.calendar_day_cell, row, false);
			row.addView(dayView);
			int day = cell - lead + 1;
			if (day < 1 || day > days) {
				// INVISIBLE keeps the blank cell's space, unlike GONE, so the days stay under
				// their weekday names.
				dayView.setVisibility(View.INVISIBLE);
				continue;
			}
			dayView.setTag(day);
			((TextView) dayView.findViewById(R.id.calendar_day_tv)).setText(String.valueOf(day));
			// recordCounts and marks are indexed by day - 1, so each needs at least as many
			// entries as the month has days.
			int count = recordCounts[day - 1];
			// Cells are inflated fresh on every draw, so days without records need no reset.
			if (count > 0) {
				dayView.setBackgroundColor(getResources().getColor(R.color.calendar_record_day_colour));
				((TextView) dayView.findViewById(R.id.calendar_records_tv)).setText(getResources().getQuantityString(
						R.plurals.calendar_records_label, count, count));
			}
			SpannableStringBuilder dayMarks = new SpannableStringBuilder();
			for (int item : marks.get(day - 1))
				dayMarks.append(mark(item));
			((TextView) dayView.findViewById(R.id.calendar_marks_tv)).setText(dayMarks);
		}
	}

	private LinearLayout addRow() {
		LinearLayout row = new LinearLayout(getActivity());
		grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}

	/** The mark of overlay item i, in its colour. */
	private CharSequence mark(int i) {
		// Colours repeat when there are more items than colours: with five colours, item 6 takes
		// colour 1. recycle frees the TypedArray.
		TypedArray colours = getResources().obtainTypedArray(R.array.calendar_overlay_colours);
		SpannableStringBuilder mark = new SpannableStringBuilder(getString(R.string.calendar_overlay_mark));
		mark.setSpan(new ForegroundColorSpan(colours.getColor(i % colours.length(), 0)), 0, mark.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		colours.recycle();
		return mark;
	}

	/**
	 * A Handler made without a Looper binds to the looper of the thread that creates it.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			getReportFacade().startCalendarActivity(CalendarFragment.this);
			hideLoading();
		}
	};

	@Override
	protected Handler getHandler() {
		return handler;
	}
}
