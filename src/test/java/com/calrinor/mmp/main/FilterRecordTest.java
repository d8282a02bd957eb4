/*
 * Robolectric tests that drive the record filter as a user would: records go in through the
 * facade's create notification, the summary is reached from the home screen through the results
 * popup, and the filter screen is filled by expanding accordion sections, ticking list rows,
 * choosing spinner operators and confirming date or time pickers. After save, the filter's result
 * is handed back to the summary, and the main looper is advanced in virtual time so the reload
 * finishes. Assertions read the app singleton's current filter and record list. Each test must set
 * app, home and locations before calling create.
 */
package com.calrinor.mmp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrinor.mmp.AppHarness;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.FilterOperatorValues;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.results.ResultsFragmentHostActivity;
import com.calrinor.mmp.util.Util;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FilterRecordTest extends AppHarness {

	/**
	 * A record made for day d lies at NOON + d * DAY, so every record falls on its own day at the
	 * same time of day.
	 */
	private static final long DAY = 86400000L, NOON = 1699963200000L; // 2023-11-14 12:00 UTC
	/**
	 * Child indexes of the timing and location sections inside accordion_ll, as used by open.
	 */
	private static final int TIMING = 1, LOCATION = 2;

	private ManageMyPainHelper app;
	private MainActivity home;
	private List<Location> locations;

	/**
	 * Builds a severity-3 record on the given day, links the locations at the given indexes of the
	 * loaded list, and stores it through the app's own notification path rather than the database.
	 * The returned object's id is later compared with a fetched record.
	 */
	private PainRecord create(int day, int... locationIndexes) {
		PainRecord record = new PainRecord();
		record.type = "PainRecord";
		record.severity = 3;
		record.setRecordTime(new Date(NOON + day * DAY));
		for (int i : locationIndexes)
			record.locationList.put(locations.get(i).id, locations.get(i));
		MainFacade.getInst("main_module").sendNotification("create_pain_record_notification", record);
		return record;
	}

	/**
	 * Runs posted and delayed main-thread tasks due within the given span of virtual time, so
	 * there is no real waiting.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Each step takes the next intent its screen started, from home to ResultsPopUpActivity to
	 * ResultsFragmentHostActivity. The 1100 ms idle lets the summary's delayed load finish before
	 * its counts are read.
	 */
	private ResultsFragmentHostActivity openSummary() {
		home.findViewById(R.id.results_btn).performClick();
		Activity popup = Robolectric.buildActivity(ResultsPopUpActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		popup.findViewById(R.id.clipboard_button_summary_iv).performClick();
		ResultsFragmentHostActivity host = Robolectric.buildActivity(ResultsFragmentHostActivity.class,
				shadowOf(popup).getNextStartedActivity()).setup().get();
		idle(1100);
		return host;
	}

	/**
	 * Clicking the white header expands the section. The row is returned so callers can look up
	 * widgets inside that section only.
	 */
	private static View open(Activity screen, int section) {
		View row = ((LinearLayout) screen.findViewById(R.id.accordion_ll)).getChildAt(section);
		row.findViewById(R.id.pain_record_section_background_white_ll).performClick();
		idle(50);
		return row;
	}

	/**
	 * Searches only the laid-out child rows, not the whole adapter, so the section must be open
	 * first. A missing name fails with an AssertionError naming it.
	 */
	private static View item(View section, String name) {
		ListView list = (ListView) section.findViewById(R.id.accordion_panel_lv);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.field_name_tv)).getText().toString().equals(name))
				return list.getChildAt(i);
		}
		throw new AssertionError(name + " not listed");
	}

	/** Picks the day of record day d in the date picker the view opens. */
	private static void pickDay(View display, int day) {
		display.performClick();
		// Calendar turns the instant into a day in the default zone, and its zero-based MONTH is
		// the form updateDate takes.
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(NOON + day * DAY);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
	}

	/** Opens the filter screen from the summary's filter bar. */
	private FilterRecordActivity openFilter(ResultsFragmentHostActivity host) {
		host.findViewById(R.id.filter_bar_ll).performClick();
		// The intent is only peeked, so it stays queued and apply can take it with
		// getNextStartedActivity when delivering the result.
		return Robolectric.buildActivity(FilterRecordActivity.class, shadowOf(host).peekNextStartedActivity()).setup().get();
	}

	/** Applies the filter and hands its result to the summary, which reloads. */
	private void apply(FilterRecordActivity filter, ResultsFragmentHostActivity host) {
		filter.findViewById(R.id.save_btn).performClick();
		idle(50);
		assertTrue(filter.isFinishing());
		// Delivers the filter's result code with no data to the summary, as if the filter
		// returned, and the following idle lets the summary reload.
		shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), shadowOf(filter).getResultCode(), null);
		idle(1100);
	}

	private static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A hidden view reads as an empty string, so an assertion on a view that is not shown
		// fails with a clear mismatch instead of stale text.
		return view.isShown() ? ((TextView) view).getText().toString() : "";
	}

	@Test
	public void filterFromSummaryAppliesSurvivesRestartAndIsRemoved() throws Exception {
		app = ManageMyPainHelper.getInstance();
		home = startApp();
		locations = DataBaseHelper.getHelper(home).getObjectList(Location.class);
		// Records on days 0, 3, 6 and 9 hold locations {0}, {1}, {0} and {0, 1}.
		create(0, 0);
		create(3, 1);
		PainRecord inRange = create(6, 0);
		create(9, 0, 1);
		ResultsFragmentHostActivity host = openSummary();
		assertEquals("Number of records: 4", text(host, R.id.number_of_records_tv));

		// all of: the first location, dates from day 2 to day 7
		FilterRecordActivity filter = openFilter(host);
		// The filter opens in all mode.
		assertTrue(((RadioButton) filter.findViewById(R.id.filter_all_rb)).isChecked());
		item(open(filter, LOCATION), locations.get(0).name).findViewById(R.id.field_name_cb).performClick();
		View timing = open(filter, TIMING);
		((Spinner) timing.findViewById(R.id.date_operator_sp)).setSelection(4); // in between
		// Lets the spinner's selection handling run before the start and end date views are used.
		idle(50);
		pickDay(((ViewGroup) timing.findViewById(R.id.start_date)).findViewById(R.id.dateDisplay), 2);
		pickDay(((ViewGroup) timing.findViewById(R.id.end_date)).findViewById(R.id.dateDisplay), 7);
		apply(filter, host);
		// With all of location 0 and the range from day 2 to day 7, day 0 and day 9 fall outside
		// the range and day 3 lacks location 0, so only the day 6 record remains.
		assertEquals("Number of records: 1", text(host, R.id.number_of_records_tv));
		assertEquals(app.getString(R.string.filter_apply_record_label), text(host, R.id.view_record_filter_tv));
		assertEquals(inRange.id, app.getRecordList().get(0).id);
		((FragmentTabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(4); // the records tab
		idle(0);
		// The records tab's list must agree with the summary's count.
		assertEquals(1, ((ListView) host.findViewById(R.id.records_lv)).getAdapter().getCount());
		((FragmentTabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		// Back on the first tab, the idle lets the summary settle before the filter is opened
		// again.
		idle(1100);

		// reopened, it shows the stored filter; none of: the first location, the same dates
		filter = openFilter(host);
		assertTrue(((RadioButton) filter.findViewById(R.id.filter_all_rb)).isChecked());
		// The reopened screen restores the stored mode and the ticked location.
		assertTrue(((CheckBox) item(open(filter, LOCATION), locations.get(0).name).findViewById(R.id.field_name_cb)).isChecked());
		filter.findViewById(R.id.filter_none_rb).performClick();
		apply(filter, host);
		// In none mode a record passes only if it matches no condition. Every record either holds
		// location 0 or lies in the range (the day 3 record), so none is left.
		assertTrue(host.findViewById(R.id.no_record_found_tv).isShown());
		assertEquals(0, app.getRecordList().size());

		// a restart fetches through the stored filter
		resetProcessState();
		// Clearing the in-memory filter and list means startApp can only rebuild them from
		// storage, so the next assertions show that the filter persisted.
		app.setCurrentFilter(null);
		app.setRecordList(null);
		home = startApp();
		assertTrue(app.isFilterApplied());
		assertEquals(0, app.getRecordList().size());

		host = openSummary();
		// The options menu is built into a RoboMenu so the remove-filter item exists to be
		// selected.
		RoboMenu menu = new RoboMenu(host);
		host.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.remove_filter_mi));
		idle(1100);
		assertEquals("Number of records: 4", text(host, R.id.number_of_records_tv));
		assertEquals(app.getString(R.string.filter_no_record_label), text(host, R.id.view_record_filter_tv));
		assertFalse(app.isFilterApplied());
	}

	/** The filter's conditions, "field operator value" each. */
	private String conditions() {
		String all = "";
		for (FilterOperatorValues condition : app.getCurrentFilter().searchCriteria.filterOperatorValues)
			all += condition.fieldName + " " + condition.filterOperator + " " + condition.operatorValue + "\n";
		return all;
	}

	@Test
	public void timingConditionsAreTheOnesShown() throws Exception {
		app = ManageMyPainHelper.getInstance();
		// Set before startApp so the app starts with this order.
		app.currentSortOrder = "Ascending"; // oldest first
		home = startApp();
		locations = DataBaseHelper.getHelper(home).getObjectList(Location.class);
		create(0, 0);
		create(9, 1);
		FilterRecordActivity filter = Robolectric.buildActivity(FilterRecordActivity.class).setup().get();
		View timing = open(filter, TIMING);
		Spinner date = (Spinner) timing.findViewById(R.id.date_operator_sp);
		// Switching the date operator away and back checks that only the choice last shown becomes
		// a condition.
		for (int position : new int[] { 1, 0, 1 }) { // equal to, all, equal to
			date.setSelection(position);
			idle(50);
		}
		((Spinner) timing.findViewById(R.id.pain_length_operator_sp)).setSelection(2);
		idle(50);
		((EditText) timing.findViewById(R.id.record_pain_duration_value_et)).setText("30");
		((Spinner) timing.findViewById(R.id.time_operator_sp)).setSelection(2);
		idle(50);
		timing.findViewById(R.id.timeDisplay).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(3, 15);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		// Picking a time must not clear the duration already typed.
		assertEquals("30", ((EditText) timing.findViewById(R.id.record_pain_duration_value_et)).getText().toString());
		timing.findViewById(R.id.length_pain_intermittent_cb).performClick();
		timing.findViewById(R.id.length_pain_breakthrough_cb).performClick();
		filter.findViewById(R.id.save_btn).performClick();
		String time = "recordTime > " + filter.filter.getRecordTime().getTime();
		// 3:15 is (3 * 60 + 15) * 60000 = 11700000 ms after midnight.
		assertEquals((3 * 60 + 15) * 60000L, Util.getHoursMinutesInMillisFromMidnight(filter.filter.getRecordTime().getTime()));
		// The duration of 30 becomes 1800 in the length condition, and the date and time
		// conditions both use the filter's record time.
		assertEquals("recordDate == " + filter.filter.getRecordTime().getTime() + "\n" + time + "\nlengthOfPainValue > 1800\n"
				+ "lengthOfPainType IN Intermittent,Breakthrough\n", conditions());

		// "in between" starts at the earliest record's day and ends after the latest's
		filter = Robolectric.buildActivity(FilterRecordActivity.class).setup().get();
		((Spinner) open(filter, TIMING).findViewById(R.id.date_operator_sp)).setSelection(4);
		idle(50);
		filter.findViewById(R.id.save_btn).performClick();
		// The first condition is "recordDate >< start,end", so stripping the prefix and splitting
		// on the comma gives the two bounds.
		String[] range = conditions().split("\n")[0].replace("recordDate >< ", "").split(",");
		// Start must reach back to the day 0 record and end must pass the day 9 record.
		assertTrue(conditions(), Long.parseLong(range[0]) <= NOON && Long.parseLong(range[1]) > NOON + 9 * DAY);
	}

	@Test
	public void appliedFilterIsSentToTheServer() throws Exception {
		// startServer comes from the harness, and its server object is read at the end.
		startServer(true);
		app = ManageMyPainHelper.getInstance();
		home = startApp();
		FilterRecordActivity filter = Robolectric.buildActivity(FilterRecordActivity.class).setup().get();
		filter.findViewById(R.id.filter_any_rb).performClick();
		View first = ((ListView) open(filter, LOCATION).findViewById(R.id.accordion_panel_lv)).getChildAt(0);
		first.findViewById(R.id.field_name_cb).performClick();
		String name = ((TextView) first.findViewById(R.id.field_name_tv)).getText().toString();
		filter.findViewById(R.id.save_btn).performClick();
		// Polls for up to about ten seconds of real time, sleeping and then running main-thread
		// tasks, until the save finishes the screen.
		for (int i = 0; i < 1000 && !filter.isFinishing(); i++) {
			Thread.sleep(10);
			idle(0);
		}
		assertTrue(filter.isFinishing());
		// The stored preference must show any mode and the ticked location's name.
		JsonObject sent = server.getPreferences("ann", "filter_settings");
		assertEquals("any", sent.get("filter_mode").getAsString());
		assertEquals(name, sent.getAsJsonArray("location").get(0).getAsString());
	}
}
