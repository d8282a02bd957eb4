/*
 * Robolectric tests for the summary and records tabs of the results host, reached from the home
 * screen as a user would. Records are created through the main facade's create notification at
 * noon on a fixed day plus whole-day offsets. openResults() walks home button, popup and host,
 * then idles the main looper so the summary load finishes. text() returns an empty string for
 * hidden views, so one assertion covers both the text and its visibility. Several checks compare
 * the stored row count with the helper's in-memory record list to show that both change together.
 */
package com.calrinor.mmp.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrinor.mmp.AppHarness;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.main.CreatePainRecordActivity;
import com.calrinor.mmp.main.MainActivity;
import com.calrinor.mmp.main.MainFacade;
import com.calrinor.mmp.main.ResultsPopUpActivity;
import com.norretix.mmplibrary.data.GeneralUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.List;

public class ResultsTest extends AppHarness {

	/**
	 * Whole days are added to the noon base so that a local day boundary never splits the records.
	 */
	private static final long DAY = 86400000L, NOON = 1699963200000L; // 2023-11-14 12:00 UTC

	private MainActivity home;
	private List<Location> locations;

	/** Makes a record as the record screen does: through the main facade's create command. */
	private PainRecord create(int severity, int location, int day, int durationSeconds) {
		PainRecord record = new PainRecord();
		record.type = "PainRecord";
		record.severity = severity;
		// Duration in seconds; 0 is taken as not recorded, and the summary's average duration
		// skips it.
		record.lengthOfPainValue = durationSeconds;
		record.setRecordTime(new Date(NOON + day * DAY));
		record.locationList.put(locations.get(location).id, locations.get(location));
		MainFacade.getInst("main_module").sendNotification("create_pain_record_notification", record);
		// One test edits the returned record after creating it and expects the summary to count
		// those edits, so it relies on the record list holding this same instance.
		return record;
	}

	private void start() throws Exception {
		home = startApp();
		locations = DataBaseHelper.getHelper(home).getObjectList(Location.class);
	}

	/** Home screen's results button, then the popup button of the tab; the summary has loaded. */
	private ResultsFragmentHostActivity openResults(int popupButton) throws Exception {
		home.findViewById(R.id.results_btn).performClick();
		Activity popup = Robolectric.buildActivity(ResultsPopUpActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		popup.findViewById(popupButton).performClick();
		// The popup must close itself once a tab button is chosen.
		assertTrue(popup.isFinishing());
		ResultsFragmentHostActivity host = Robolectric.buildActivity(ResultsFragmentHostActivity.class,
				shadowOf(popup).getNextStartedActivity()).setup().get();
		// 1100 ms of looper time lets the delayed summary load run before the host is returned.
		idle(1100);
		return host;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Hidden views read as "", so an absent summary line compares equal to the empty string.
		return view.isShown() ? ((TextView) view).getText().toString() : "";
	}

	private static int recordsStored(Activity activity) throws Exception {
		return DataBaseHelper.getHelper(activity).getObjectList(PainRecord.class).size();
	}

	@Test
	public void summaryRecordsViewDuplicateDeleteFromHome() throws Exception {
		start();
		ResultsFragmentHostActivity host = openResults(R.id.clipboard_button_summary_iv);
		assertTrue(host.findViewById(R.id.no_record_found_tv).isShown());
		assertFalse(host.findViewById(R.id.pain_summary_view).isShown());

		create(2, 0, 3, 0);
		// Creation order differs from time order: the first record by time is created second and
		// the last by time third, so the summary must sort by time.
		create(6, 0, 0, 0);
		create(2, 1, 9, 0);
		create(6, 0, 5, 0);
		host = openResults(R.id.clipboard_button_summary_iv);
		assertEquals("Number of records: 4", text(host, R.id.number_of_records_tv));
		assertEquals(GeneralUtils.formatDate(host, new Date(NOON)), text(host, R.id.date_of_first_record_tv));
		assertEquals(GeneralUtils.formatDate(host, new Date(NOON + 9 * DAY)), text(host, R.id.date_of_last_record_tv));
		assertEquals("Most common location: " + locations.get(0).name, text(host, R.id.common_location_value_tv));
		// Severities 2, 6, 2 and 6 average 4.0; location 0 appears three times against one, so it
		// is the most common.
		assertEquals("Average severity: 4.0", text(host, R.id.average_severity_value_tv));
		assertFalse(host.findViewById(R.id.no_record_found_tv).isShown());

		((FragmentTabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(4); // the records tab
		idle(0);
		ListView list = (ListView) host.findViewById(R.id.records_lv);
		assertEquals(4, list.getAdapter().getCount());
		// The newest record comes first in the list, so item 0 is the day 9 record with severity 2
		// at location 1.
		list.performItemClick(null, 0, 0); // newest first: severity 2 at day 9, second location
		ViewPainRecordActivity view = Robolectric.buildActivity(ViewPainRecordActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		idle(200);
		String details = "";
		LinearLayout lines = (LinearLayout) view.findViewById(R.id.view_record_details_ll);
		for (int i = 0; i < lines.getChildCount(); i++)
			details += ((TextView) lines.getChildAt(i)).getText() + "\n";
		assertTrue(details, details.contains("Severity: 2\n") && details.contains("Location: " + locations.get(1).name + "\n"));
		assertFalse(view.progressDialog.isShowing());

		PainRecord shown = ManageMyPainHelper.getInstance().currentRecord;
		int shownId = shown.id;
		shadowOf(view).clickMenuItem(R.id.duplicate_record_mi);
		// The duplicate finishes away from the immediate looper run, so the test polls, with real
		// sleeps and looper idles, up to about five seconds for the success toast.
		for (int i = 0; i < 500 && !view.getString(R.string.duplicate_record_success_message).equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(10);
			idle(0);
		}
		assertEquals(5, recordsStored(view));
		assertEquals(5, ManageMyPainHelper.getInstance().getRecordList().size());
		// The copy is stored as a new record, while the shown object keeps its id and time.
		assertEquals(shownId, shown.id); // the shown record keeps its identity
		assertEquals(NOON + 9 * DAY, shown.getRecordTime().getTime());

		shadowOf(view).clickMenuItem(R.id.delete_record_mi);
		// Confirming the delete dialog must remove the record from both the store and the
		// in-memory list and close the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(view.isFinishing());
		assertEquals(4, recordsStored(view));
		assertEquals(4, ManageMyPainHelper.getInstance().getRecordList().size());
		assertFalse(ManageMyPainHelper.getInstance().getRecordList().contains(shown));

		// Up from a record goes back to the results on the records tab
		ManageMyPainHelper.getInstance().targetTabIndex = 0;
		view = Robolectric.buildActivity(ViewPainRecordActivity.class).setup().get();
		shadowOf(view).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(view).getNextStartedActivity();
		host = Robolectric.buildActivity(ResultsFragmentHostActivity.class, up).setup().get();
		idle(0);
		assertEquals(4, ((FragmentTabHost) host.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals(4, ((ListView) host.findViewById(R.id.records_lv)).getAdapter().getCount());
	}

	@Test
	public void summaryTakesTimesNotListPlacesAndCountsOnlyRecordedValues() throws Exception {
		// Set before start() so the list loads oldest first and list order agrees with time order,
		// which the first and last dates must not depend on.
		ManageMyPainHelper.getInstance().currentSortOrder = "Ascending"; // oldest first
		start();
		List<AlleviatingFactor> factors = DataBaseHelper.getHelper(home).getObjectList(AlleviatingFactor.class);
		PainRecord first = create(4, 0, 0, 60);
		create(0, 1, 2, 0); // no severity, no duration
		create(8, 0, 1, 120);
		AlleviatingFactor effective = factors.get(0).clone(), ineffective = factors.get(1).clone();
		effective.isEffective = true;
		// Factor 0 is marked effective, and factor 1 keeps isEffective as the clone gives it; the
		// summary must list them as effective and ineffective.
		first.alleviatingFactorList.put(effective.id, effective);
		first.alleviatingFactorList.put(ineffective.id, ineffective);
		ResultsFragmentHostActivity host = openResults(R.id.clipboard_button_summary_iv);

		assertEquals(GeneralUtils.formatDate(host, new Date(NOON)), text(host, R.id.date_of_first_record_tv));
		assertEquals(GeneralUtils.formatDate(host, new Date(NOON + 2 * DAY)), text(host, R.id.date_of_last_record_tv));
		// Three records over days 0 to 2, counting both end days, make 3 days and so 1.0 a day; a
		// 2-day span would give 1.5.
		assertEquals("Frequency: 1.0 a day, 7.0 a week, 30.4 a month", text(host, R.id.average_frequency_value_tv));
		assertEquals("Average severity: 6.0", text(host, R.id.average_severity_value_tv));
		// Only the 60 s and 120 s records count: 90 s is 1.5 minutes, and 2 of 3 records is 67%.
		assertEquals("Average duration: 1.5 Minutes (2 records, 67% of all)", text(host, R.id.average_duration_value_tv));
		assertEquals("Most common effective alleviating factor: " + factors.get(0).name, text(host, R.id.common_all_eff_factor_value_tv));
		assertEquals("Most common ineffective alleviating factor: " + factors.get(1).name, text(host, R.id.common_all_ineff_factor_value_tv));
		// No record has a symptom, so that line is hidden.
		assertEquals("", text(host, R.id.common_symptom_value_tv));
	}

	@Test
	public void liteVersionNotesTheCappedList() throws Exception {
		start();
		for (int i = 0; i < 11; i++)
			create(3, 0, i, 0);
		ResultsFragmentHostActivity host = openResults(R.id.clipboard_button_summary_iv);
		// Eleven records are created, and the lite cap of 10 is shown next to the full count.
		assertEquals("Number of records: 10 (upgrade to see all 11)", text(host, R.id.number_of_records_tv));
		assertTrue(host.findViewById(R.id.view_record_lite_warning_tv).isShown());
	}

	@Test
	public void summaryMenuAddsRecordAndRemovesFilter() throws Exception {
		start();
		PainRecord record = create(5, 0, 0, 0);
		// An empty record as the filter is enough to make isFilterApplied true, which shows the
		// remove-filter item.
		ManageMyPainHelper.getInstance().setCurrentFilter(new PainRecord());
		ResultsFragmentHostActivity host = openResults(R.id.clipboard_button_summary_iv);
		RoboMenu menu = new RoboMenu(host);
		// The panel callbacks are called by hand so the menu can be built and prepared without a
		// real window.
		host.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		host.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.remove_filter_mi).isVisible());

		host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.remove_filter_mi));
		idle(1100);
		assertFalse(ManageMyPainHelper.getInstance().isFilterApplied());
		host.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertFalse(menu.findItem(R.id.remove_filter_mi).isVisible());

		host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.add_new_record_mi));
		Intent add = shadowOf(host).getNextStartedActivity();
		assertEquals(CreatePainRecordActivity.class.getName(), add.getComponent().getClassName());
		// The default passed is true, so reading false means the extra was sent as false.
		assertFalse(add.getBooleanExtra("isUpdate", true));
		// the record screen saved (here: the record went meanwhile): the summary reloads
		DataBaseHelper.getHelper(host).getGenericDao(PainRecord.class).delete(record);
		// Delivering RESULT_OK as the record screen would triggers the summary reload.
		shadowOf(host).receiveResult(add, Activity.RESULT_OK, null);
		idle(1100);
		assertTrue(host.findViewById(R.id.no_record_found_tv).isShown());
		assertEquals(0, ManageMyPainHelper.getInstance().getRecordList().size());
	}

	@Test
	public void filterRemovedBeforeTheSummaryHasLoaded() throws Exception {
		start();
		create(5, 0, 0, 0);
		ManageMyPainHelper.getInstance().setCurrentFilter(new PainRecord());
		// The host is built directly, and the menu item is chosen before any idling, so the filter
		// is removed while the first load is still pending.
		ResultsFragmentHostActivity host = Robolectric.buildActivity(ResultsFragmentHostActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(host);
		host.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		host.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.remove_filter_mi));
		// 2100 ms covers both the pending load and the one the removal starts; the final count
		// must show the unfiltered single record.
		idle(2100);
		assertFalse(ManageMyPainHelper.getInstance().isFilterApplied());
		assertEquals("Number of records: 1", text(host, R.id.number_of_records_tv));
	}
}
