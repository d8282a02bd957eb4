/*
 * Builds reports from records created through the main module. Offline, an HTML file is written
 * and handed on through the app's file provider. Against the harness's server, an account and
 * credits decide whether enhanced and advanced reports are made. Each test opens the report screen
 * from the home button and advances the main looper so the delayed layout runs, then ticks
 * sections and spinners and reads the results. Static state survives between tests: the mediator's
 * isDrawn flag, ReportDrawer's section maps and FileProvider's cache. The @Before step resets the
 * flag and the cache, so every test depends on it running first.
 */
package com.calrinor.mmp.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrinor.mmp.AppHarness;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.sectiondrawer.ReportDrawer;
import com.calrinor.mmp.component.sectiondrawer.ReportDrawer.ReportSection;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.main.MainActivity;
import com.calrinor.mmp.main.MainFacade;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.report.billing.PlayOrderCreditsActivity;
import com.calrinor.mmp.report.view.ReportCreatorActivityMediator;
import com.calrinor.mmp.results.OverlayActivity;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.sync.network.NetworkWorker;
import com.calrinor.mmp.util.GeneralUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReportTest extends AppHarness {

	/**
	 * DAY is one day in milliseconds. Record times are NOON plus whole days, so records differ by
	 * date but share a clock time.
	 */
	private static final long DAY = 86400000L, NOON = 1699963200000L; // 2023-11-14 12:00 UTC

	private MainActivity home;
	/**
	 * The current report screen's controller. openReport destroys the previous one before opening
	 * another.
	 */
	private ActivityController<ReportCreatorActivity> report;
	private List<Location> locations;

	/**
	 * Spinners tell their listener of a selection at their next layout, as on a device. Process
	 * state: the report is not drawn, the file provider knows no storage yet.
	 */
	@Before
	public void realSpinnerSelection() throws Exception {
		// Set before any activity is built, so spinner listeners fire only at the next layout.
		// That is why tests idle after every setSelection.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// A static flag that outlives a single test. Clearing it makes the next report screen draw
		// its sections again.
		ReportCreatorActivityMediator.isDrawn = false;
		// FileProvider caches its path roots in a static map. Clearing it makes the provider read
		// the storage location of this test's environment again.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	@After
	public void fakeSpinnerSelection() {
		// Removed so that other test classes get Robolectric's default spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private void start() throws Exception {
		home = startApp();
		// The stored locations; create indexes into this list.
		locations = DataBaseHelper.getHelper(home).getObjectList(Location.class);
	}

	private void create(int severity, int location, int day) {
		PainRecord record = new PainRecord();
		record.type = "PainRecord";
		record.severity = severity;
		record.setRecordTime(new Date(NOON + day * DAY));
		record.locationList.put(locations.get(location).id, locations.get(location));
		MainFacade.getInst("main_module").sendNotification("create_pain_record_notification", record);
	}

	/** A record's time as the report shows it. */
	private String time(int day) {
		Date time = new Date(NOON + day * DAY);
		return GeneralUtils.formatDate(home, time) + " " + GeneralUtils.formatTime(home, time);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static <T extends Activity> T build(Class<T> screen, Intent intent) {
		// visible() attaches the window, so views are laid out and measured.
		return Robolectric.buildActivity(screen, intent).setup().visible().get();
	}

	/**
	 * The home screen's report button (the screen it opened before is closed first); the screen is
	 * laid out once its 500 ms have passed.
	 */
	private ReportCreatorActivity openReport() {
		if (report != null)
			report.pause().stop().destroy();
		home.findViewById(R.id.report_btn).performClick();
		report = Robolectric.buildActivity(ReportCreatorActivity.class, shadowOf(home).getNextStartedActivity()).setup().visible();
		// 600 ms passes the screen's 500 ms layout delay.
		idle(600);
		return report.get();
	}

	/** Opens the panel of a row (its category bar). */
	private static View open(View row) {
		row.findViewById(R.id.pain_record_section_background_white_ll).performClick();
		// 50 ms lets the panel's opening take effect.
		idle(50);
		return row;
	}

	private static CheckBox box(ReportSection section) {
		// Reads the section's row from ReportDrawer's static map, which is filled when the screen
		// draws.
		return (CheckBox) ReportDrawer.mapViewSelection.get(section).findViewById(R.id.check_box);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Generates an offline report; returns the report's options screen. */
	private ReportOptionDialogActivity generateOffline(ReportCreatorActivity report) throws Exception {
		report.findViewById(R.id.generate_btn).performClick();
		idle(200); // the report is made 100 ms after the dialog shows
		Intent next = waitForStartedActivity(report);
		// Generating offline closes the report screen and starts the options screen, which is
		// built from that started intent.
		assertTrue(report.isFinishing());
		return build(ReportOptionDialogActivity.class, next);
	}

	/** The file a view or send intent hands on (through the app's file provider). */
	private static String handedOn(Uri uri) throws Exception {
		// The URI must come from the app's file provider. Its last segment names a file in the
		// reports folder, which is read back as UTF-8.
		assertEquals("com.calrinor.mmp.fileprovider", uri.getAuthority());
		File file = new File(Environment.getExternalStorageDirectory() + "/ManageMyPain/reports", uri.getLastPathSegment());
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void offlineReportListsTheRecordsInTheChosenOrderWithTheChosenDetails() throws Exception {
		start();
		ReportOptionDialogActivity option = generateOffline(openReport());
		option.findViewById(R.id.report_view_btn).performClick();
		// With no records a report is still made, and it says so.
		assertTrue(handedOn(shadowOf(option).getNextStartedActivity().getData()).contains("<p>No records found.</p>"));

		create(3, 0, 0);
		create(8, 1, 1);
		create(5, 2, 2);
		ReportCreatorActivity report = openReport();
		assertEquals("3 records found", text(report, R.id.view_record_count_tv));
		open(ReportDrawer.mapViewSelection.get(ReportSection.PAIN_DETAILS));
		// Ticks six extra detail sections, then sorts by severity at spinner position 2. The idle
		// afterwards lets the selection reach its listener.
		for (int id : new int[] { R.id.symptoms_cb, R.id.character_cb, R.id.aggravating_cb, R.id.environment_cb, R.id.alleviating_cb,
				R.id.notes_cb })
			report.findViewById(id).performClick();
		((Spinner) report.findViewById(R.id.create_report_spinner_pain_details_sort_by)).setSelection(2); // severity
		idle(50);
		option = generateOffline(report);

		option.findViewById(R.id.report_view_btn).performClick();
		Intent view = shadowOf(option).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/html", view.getType());
		String html = handedOn(view.getData());
		// Rows sorted by severity from high to low: 8 (day 1), 5 (day 2), 3 (day 0). This differs
		// from the order the records were created in.
		assertTrue(html, html.contains("<tr><th>Date</th><th>Severity</th><th>Location</th></tr><tr><td>" + time(1) + "</td><td>8</td><td>"
				+ locations.get(1).name + "</td></tr><tr><td>" + time(2) + "</td><td>5</td><td>" + locations.get(2).name
				+ "</td></tr><tr><td>" + time(0) + "</td><td>3</td><td>" + locations.get(0).name + "</td></tr></table>"));
		// The average of 3, 8 and 5 is 16/3 = 5.33, shown with one decimal as 5.3.
		assertTrue(html, html.contains("<h2>Pain summary</h2><p>Number of records: 3</p><p>Average severity: 5.3</p>"));

		option.findViewById(R.id.report_send_btn).performClick();
		Intent send = shadowOf(option).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Send hands on the same file URI as view, and it must grant read permission so the
		// receiving app can open it.
		assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void serverReportsNeedAnAccountAndAdvancedOnesACredit() throws Exception {
		startServer(false);
		start();
		create(4, 0, 0);
		ReportCreatorActivity report = openReport();
		((Spinner) report.findViewById(R.id.spinner_report_type)).setSelection(1); // basic enhanced
		idle(50);
		report.findViewById(R.id.generate_btn).performClick();
		// Without an account, an enhanced report first starts sign-in with REQUEST_LOGIN as its
		// request code.
		assertEquals(AccountsUtil.REQUEST_LOGIN, shadowOf(report).getNextStartedActivityForResult().requestCode);

		AccountsUtil.createAccount(home, NetworkWorker.getInstance(home).login("ann", "secret"));
		final ReportCreatorActivity enhanced = openReport();
		// The credit count arrives after the screen opens, so the test waits for the text.
		waitFor(() -> "0 credits available".equals(text(enhanced, R.id.available)));
		((Spinner) enhanced.findViewById(R.id.spinner_report_type)).setSelection(1);
		idle(50);
		// The enhanced type needs 0 credits, so it is sent even with none available.
		assertEquals("0", text(enhanced, R.id.credit_required));
		enhanced.findViewById(R.id.generate_btn).performClick();
		waitFor(() -> enhanced.isFinishing());
		assertEquals(enhanced.getString(R.string.report_generate_ok), ShadowToast.getTextOfLatestToast());
		// The server received the chosen sections as JSON: pain_summary "1", six patient profile
		// fields and pain details starting with location and symptom. No chart, timeline or
		// calendar key is present.
		JsonObject sent = server.getReports("ann").get(0);
		assertEquals("1", sent.get("pain_summary").getAsString());
		assertEquals("[\"gender\",\"birth_date\",\"height\",\"weight\",\"condition\",\"medications\"]", sent.get("patient_profile").toString());
		assertTrue(sent.get("pain_details").toString(), sent.get("pain_details").toString().startsWith("[\"location\",\"symptom\","));
		assertFalse(sent.has("charts_view") || sent.has("timeline_view") || sent.has("calendar_view"));

		final ReportCreatorActivity advanced = openReport();
		waitFor(() -> "0 credits available".equals(text(advanced, R.id.available)));
		// Without any spinner change this new screen asks for 1 credit. With 0 available,
		// generating is refused with a toast, the screen stays open and the server still holds one
		// report.
		assertEquals("1", text(advanced, R.id.credit_required));
		advanced.findViewById(R.id.generate_btn).performClick();
		waitFor(() -> advanced.getString(R.string.server_error_credits).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(advanced.isFinishing());
		assertEquals(1, server.getReports("ann").size());

		advanced.findViewById(R.id.btn_order_more).performClick();
		IntentForResult order = shadowOf(advanced).getNextStartedActivityForResult();
		// Ordering more starts the store for a result with request code 3. The store closes at
		// once as cancelled, and handing that back leaves 0 credits on screen and in the account.
		assertEquals(3, order.requestCode);
		PlayOrderCreditsActivity store = build(PlayOrderCreditsActivity.class, order.intent);
		assertTrue(store.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());
		shadowOf(advanced).receiveResult(order.intent, Activity.RESULT_CANCELED, null);
		idle(50);
		assertEquals("0 credits available", text(advanced, R.id.available));
		assertEquals(0, AccountsUtil.getCreditsCount(home));
	}

	@Test
	public void calendarOverlaySetAndResetFromTheReportsCalendarSection() throws Exception {
		start();
		// The proxy holds the stored overlay. After every set or reset it must agree with the
		// helper's calendarRecord.
		PainManagementProxy proxy = (PainManagementProxy) MainFacade.getInst("main_module").retrieveProxy(PainManagementProxy.class.getName());
		ReportCreatorActivity report = openReport();
		open(ReportDrawer.mapViewSelection.get(ReportSection.CALENDAR_VIEW));
		assertEquals("The calendar marks no items.", text(report, R.id.calendar_overlay_tv));
		report.findViewById(R.id.calendar_overlay_btn).performClick();
		IntentForResult pick = shadowOf(report).getNextStartedActivityForResult();
		assertEquals(0, pick.requestCode);

		OverlayActivity overlay = build(OverlayActivity.class, pick.intent);
		ListView items = (ListView) open(((ViewGroup) overlay.findViewById(R.id.accordion_ll)).getChildAt(0)).findViewById(R.id.accordion_panel_lv);
		// Ticks rows 0 and 2 of the first category; the check below shows both end up in the
		// location list.
		items.getChildAt(0).findViewById(R.id.field_name_cb).performClick();
		items.getChildAt(2).findViewById(R.id.field_name_cb).performClick();
		overlay.findViewById(R.id.set_btn).performClick();
		// 1100 ms lets the set action finish and close the overlay screen.
		idle(1100);
		assertTrue(overlay.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(overlay).getResultCode());
		PainRecord calendar = ManageMyPainHelper.getInstance().calendarRecord;
		assertEquals(2, calendar.locationList.size());
		assertEquals(calendar.locationList.keySet(), proxy.getOverlay().locationList.keySet());
		// Delivering the result rewrites the calendar text with both ticked names, and the pain
		// details section stays ticked and selected.
		shadowOf(report).receiveResult(pick.intent, Activity.RESULT_OK, null);
		String marked = text(report, R.id.calendar_overlay_tv);
		assertTrue(marked, marked.startsWith("The calendar marks the days with: ")
				&& marked.contains(((TextView) items.getChildAt(0).findViewById(R.id.field_name_tv)).getText())
				&& marked.contains(((TextView) items.getChildAt(2).findViewById(R.id.field_name_tv)).getText()));
		assertTrue(box(ReportSection.PAIN_DETAILS).isChecked() && ReportDrawer.mapSelectSection.get(ReportSection.PAIN_DETAILS));

		// Select all in another list ticks only up to the limit of 5 items in all; a screen turned
		// while it sets them still closes once they are stored
		ActivityController<OverlayActivity> turned = Robolectric.buildActivity(OverlayActivity.class, pick.intent).setup().visible();
		// The third category holds symptoms. Five items are allowed in all and two locations are
		// already stored, so select all ticks only 5 - 2 = 3.
		ViewGroup symptoms = (ViewGroup) open(((ViewGroup) turned.get().findViewById(R.id.accordion_ll)).getChildAt(2));
		symptoms.findViewById(R.id.select_all_btn).performClick();
		ListView symptomItems = (ListView) symptoms.findViewById(R.id.accordion_panel_lv);
		int ticked = 0;
		for (int i = 0; i < symptomItems.getChildCount(); i++)
			ticked += ((CheckBox) symptomItems.getChildAt(i).findViewById(R.id.field_name_cb)).isChecked() ? 1 : 0;
		assertEquals(3, ticked);
		turned.get().findViewById(R.id.set_btn).performClick();
		// Recreated after set was pressed. The set still finishes, closes the new instance and
		// stores the 3 symptoms.
		turned.recreate();
		idle(1100);
		assertTrue(turned.get().isFinishing());
		assertEquals(3, proxy.getOverlay().symptomList.size());

		overlay = build(OverlayActivity.class, pick.intent);
		// Reset empties both the helper's calendarRecord and the proxy's overlay.
		overlay.findViewById(R.id.reset_btn).performClick();
		idle(1100);
		assertTrue(overlay.isFinishing());
		assertTrue(ManageMyPainHelper.getInstance().calendarRecord.locationList.isEmpty());
		assertTrue(proxy.getOverlay().locationList.isEmpty() && proxy.getOverlay().symptomList.isEmpty());
	}

	@Test
	public void sectionChoicesAndASecondInitKeepTheScreenWorking() throws Exception {
		start();
		create(6, 0, 0);
		// Ticking charts on a basic report makes it advanced without ticking the other sections
		ReportCreatorActivity report = openReport();
		// Ticking charts on a basic report moves the type spinner to position 2, while timeline
		// and calendar stay unticked.
		box(ReportSection.CHART_VIEW).performClick();
		idle(50);
		assertEquals(2, ((Spinner) report.findViewById(R.id.spinner_report_type)).getSelectedItemPosition());
		assertFalse(box(ReportSection.TIMELINE_VIEW).isChecked() || box(ReportSection.CALENDAR_VIEW).isChecked());
		assertTrue(ReportDrawer.mapSelectSection.get(ReportSection.CHART_VIEW));
		assertFalse(ReportDrawer.mapSelectSection.get(ReportSection.TIMELINE_VIEW));
		report.finish();

		// Removing the filter sets the screen up again: its new mediator still generates
		ManageMyPainHelper.getInstance().setCurrentFilter(new PainRecord());
		report = openReport();
		RoboMenu menu = new RoboMenu(report);
		// Builds the options menu into a RoboMenu and selects remove_filter_mi, as a tap on that
		// item would. The 1100 ms idle covers the screen setting itself up again.
		report.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		report.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.remove_filter_mi));
		idle(1100);
		assertFalse(ManageMyPainHelper.getInstance().isFilterApplied());
		// With the filter gone, the single stored record is counted.
		assertEquals("1 record found", text(report, R.id.view_record_count_tv));
		report.onActivityResult(0, Activity.RESULT_OK, null); // back from the overlays
		ReportOptionDialogActivity option = generateOffline(report);
		option.findViewById(R.id.report_view_btn).performClick();
		// The report made by the new setup still contains the one record's severity, 6.
		assertTrue(handedOn(shadowOf(option).getNextStartedActivity().getData()).contains("<td>6</td>"));
	}

	@Test
	public void resultsArrivingBeforeTheScreenIsLaidOutAreTaken() throws Exception {
		start();
		home.findViewById(R.id.report_btn).performClick();
		ReportCreatorActivity early = build(ReportCreatorActivity.class, shadowOf(home).getNextStartedActivity());
		// The screen is built visible but not idled, so both results arrive before its 500 ms
		// layout. After the layout the type spinner is still at 0.
		early.onActivityResult(AccountsUtil.REQUEST_LOGIN, Activity.RESULT_CANCELED, null); // sign-in left
		early.onActivityResult(3, Activity.RESULT_OK, null); // credits ordered
		idle(600);
		assertEquals(0, ((Spinner) early.findViewById(R.id.spinner_report_type)).getSelectedItemPosition());
	}

	@Test
	public void turningTheScreenWhileAReportIsMadeKeepsItsDialog() throws Exception {
		startServer(true);
		start();
		openReport();
		((Spinner) report.get().findViewById(R.id.spinner_report_type)).setSelection(1); // basic enhanced
		idle(50);
		// A no-op executor keeps every AsyncTask from running, so generation stays pending through
		// the recreate.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the server has not answered yet
		report.get().findViewById(R.id.generate_btn).performClick();
		// The new instance must show the report's own progress dialog, not the general one.
		report.recreate();
		idle(600);
		assertTrue(report.get().progressDialogReport.isShowing());
		assertFalse(report.get().progressDialog.isShowing());
	}

	/** The overlay screen keeps an alleviating factor's stored effectiveness. */
	@Test
	public void overlayKeepsTheStoredEffectiveness() throws Exception {
		start();
		AlleviatingFactor factor = (AlleviatingFactor) DataBaseHelper.getHelper(home).getObjectList(AlleviatingFactor.class).get(0);
		factor.mode = 1; // effective
		PainRecord stored = new PainRecord();
		stored.type = "Overlay";
		stored.alleviatingFactorList.put(factor.id, factor);
		// Stored as the overlay through the main module. The overlay screen is then opened fresh,
		// and setting it with the fifth category open must keep mode 1.
		MainFacade.getInst("main_module").sendNotification("create_overlay_notification", stored);
		OverlayActivity overlay = build(OverlayActivity.class, new Intent(home, OverlayActivity.class));
		open(((ViewGroup) overlay.findViewById(R.id.accordion_ll)).getChildAt(4));
		overlay.findViewById(R.id.set_btn).performClick();
		idle(1100);
		PainRecord kept = ((PainManagementProxy) MainFacade.getInst("main_module").retrieveProxy(PainManagementProxy.class.getName())).getOverlay();
		assertEquals(1, kept.alleviatingFactorList.get(factor.id).mode);
	}

	/** A section opened for the first time unrolls over the time its own height asks. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text takes its real size
	public void sectionOpenedTheFirstTimeUnrollsForItsHeight() throws Exception {
		start();
		openReport();
		View row = ReportDrawer.mapViewSelection.get(ReportSection.PAIN_DETAILS);
		View panel = row.findViewById(R.id.accordion_panel_ll);
		row.findViewById(R.id.pain_record_section_background_white_ll).performClick();
		// Read straight after the click, before the animation has run. Idling then lets the panel
		// report its height.
		long duration = panel.getAnimation().getDuration();
		idle(50);
		int speed = panel.getResources().getInteger(R.integer.animation_speed);
		// The expected duration is speed*2 plus speed times the natural log of height/speed, with
		// integer division, and never below speed*2. For speed 100 and height 800: 8, log 2.08, so
		// 200 + 208 = 408. A height below speed gives log(0), negative infinity, whose long cast
		// is the minimum long, so max yields 200.
		assertEquals(Math.max(speed * 2, (long) (speed * 2 + speed * Math.log(panel.getHeight() / speed))), duration);
	}
}
