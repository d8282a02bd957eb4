/*
 * Drives the pain-record screen under Robolectric the way a user would: it opens accordion
 * sections by index, ticks list rows by their shown name, sets times through the picker dialogs
 * and presses save. Each test first stores a medication factor and starts the app. It then checks
 * what was stored through PainManagementProxy, what the helper's record list holds, which toasts
 * were shown and, when signed in, what the test server received. The mediator's static newRecord
 * and the default time zone are process-wide, so they are reset around each test.
 */
package com.calrinor.mmp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrinor.mmp.AppHarness;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.sectionadapter.AbstractSectionAdapter;
import com.calrinor.mmp.component.sectionadapter.ComponentType;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.User;
import com.calrinor.mmp.main.entity.Dosage;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.main.view.CreatePainRecordActivityMediator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class CreatePainRecordTest extends AppHarness {

	/**
	 * These are the child positions of the sections in accordion_ll, as open uses them.
	 */
	private static final int SEVERITY = 0, TIMING = 1, LOCATION = 2, ALLEVIATING = 6;
	/**
	 * Captured when the test object is created, before any test changes the default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private ManageMyPainHelper app;
	private MainActivity home;

	@Before
	public void noDraft() {
		// newRecord is static, so without this a draft left by an earlier test would fill this
		// test's new-record screen.
		CreatePainRecordActivityMediator.newRecord = null;
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
		// Only the length test sets this property; it is cleared here so the other tests keep
		// Robolectric's default spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** A medication among the alleviating factors, with dosages of the amounts given, then the app. */
	private void startWithMedication(String... amounts) throws Exception {
		app = ManageMyPainHelper.getInstance();
		AlleviatingFactor medication = new AlleviatingFactor();
		medication.name = "Ibuprofen";
		medication.isMedication = true;
		medication.medicationUnits = 8;
		ArrayList<Dosage> dosages = new ArrayList<Dosage>();
		for (int i = 0; i < amounts.length; i++) {
			Dosage dosage = new Dosage();
			dosage.setValue(amounts[i]);
			dosage.frequency = "Daily";
			// Dosage i is at i hours: 0, 3600000, 7200000 ms and so on.
			dosage.time = i * 3600000;
			dosages.add(dosage);
		}
		medication.setDosagesList(dosages);
		// Stored before startApp, so the start loads it among the alleviating factors.
		DataBaseHelper.getHelper(app).getGenericDao(AlleviatingFactor.class).create(medication);
		home = startApp();
	}

	private CreatePainRecordActivity openNewRecord() {
		home.findViewById(R.id.new_record_btn).performClick();
		// The click only records the started intent, so the screen is built from that intent here.
		return Robolectric.buildActivity(CreatePainRecordActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private static void idle() {
		// Runs the main-looper tasks that come due within the next 50 ms of its clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Opens the section's row of the accordion and returns the row. */
	private static View open(Activity screen, int section) {
		View row = ((LinearLayout) screen.findViewById(R.id.accordion_ll)).getChildAt(section);
		row.findViewById(R.id.pain_record_section_background_white_ll).performClick();
		idle();
		return row;
	}

	/** The list row of the item named name. */
	private static View item(View section, String name) {
		ListView list = (ListView) section.findViewById(R.id.accordion_panel_lv);
		// Only the rows the list has laid out are searched, so an item must be on screen to be
		// found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.field_name_tv)).getText().toString().equals(name))
				return list.getChildAt(i);
		}
		throw new AssertionError(name + " not listed");
	}

	private static void tick(View section, String... names) {
		for (String name : names)
			item(section, name).findViewById(R.id.field_name_cb).performClick();
		// A single idle after all the clicks lets their posted work run together.
		idle();
	}

	private static void save(Activity screen) {
		screen.findViewById(R.id.save_btn).performClick();
		idle();
	}

	private PainRecord stored(int id) {
		// Reads the record back through the main module's proxy instead of from the list the
		// screen updated.
		return ((PainManagementProxy) MainFacade.getInst("main_module").retrieveProxy(PainManagementProxy.class.getName()))
				.getRecord(id);
	}

	private static void setTime(View timing, int hour, int minute) {
		timing.findViewById(R.id.timeDisplay).performClick();
		// The click opens a TimePickerDialog, so the latest dialog is that picker.
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String locations(PainRecord record) {
		ArrayList<String> names = new ArrayList<String>();
		for (Location location : record.locationList.values())
			names.add(location.name);
		// Sorting makes the check independent of the map's iteration order.
		java.util.Collections.sort(names);
		return names.toString();
	}

	/**
	 * Signed in, the record screen's save syncs before the screen closes: a new record and then its
	 * edit are on the server.
	 */
	@Test
	public void savedRecordAndItsEditReachTheServer() throws Exception {
		// The server and the account come first, so the app starts signed in.
		startServer(true);
		startWithMedication();
		CreatePainRecordActivity screen = openNewRecord();
		tick(open(screen, LOCATION), "Head");
		((SeekBar) open(screen, SEVERITY).findViewById(R.id.severity_sb)).setProgress(6);
		save(screen);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the looper until the screen finishes; by then the server already holds severity 6.
		waitFor(screen::isFinishing);
		assertEquals(6, server.getRecords("ann").get(0).get("severity").getAsInt());

		// Reloads the helper's record list so the edit below starts from the stored record.
		MainFacade.getInst("main_module").sendNotification("fetch_pain_record_notification", home);
		app.currentRecord = app.getRecordList().get(0);
		CreatePainRecordActivity edit = Robolectric.buildActivity(CreatePainRecordActivity.class,
				new Intent(app, CreatePainRecordActivity.class).putExtra("isUpdate", true)).setup().get();
		((SeekBar) open(edit, SEVERITY).findViewById(R.id.severity_sb)).setProgress(3);
		save(edit);
		// Leaving while the stored edit syncs asks nothing; the sync goes on.
		edit.onBackPressed();
		assertTrue(edit.isFinishing());
		// The edit reaches the server after the screen has closed, so this waits for it.
		waitFor(() -> server.getRecords("ann").get(0).get("severity").getAsInt() == 3);
		// The server still holds one record, so the edit replaced the record instead of adding
		// one.
		assertEquals(1, server.getRecords("ann").size());
		assertEquals(3, server.getRecords("ann").get(0).get("severity").getAsInt());
	}

	@Test
	public void newRecordIsStoredEditedAndAnEmptyOneIsRefused() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
		startWithMedication("1", "2");
		CreatePainRecordActivity screen = openNewRecord();

		View timing = open(screen, TIMING);
		setTime(timing, 9, 30);
		Calendar picked = Calendar.getInstance();
		picked.set(Calendar.HOUR_OF_DAY, 9);
		picked.set(Calendar.MINUTE, 30);
		// The expected text uses the screen's own time format, so the check holds for either a 12-
		// or a 24-hour style.
		assertEquals(android.text.format.DateFormat.getTimeFormat(screen).format(picked.getTime()),
				((TextView) timing.findViewById(R.id.timeDisplay)).getText().toString());
		((EditText) timing.findViewById(R.id.record_pain_duration_value_et)).setText("90");
		tick(open(screen, LOCATION), "Head", "Neck");
		View alleviating = open(screen, ALLEVIATING);
		tick(alleviating, "Ibuprofen");
		Spinner dose = (Spinner) item(alleviating, "Ibuprofen").findViewById(R.id.medication_dosage_spinner);
		// Position 1 shows the first dosage's amount together with its unit.
		assertEquals("1 tablet", dose.getItemAtPosition(1).toString());
		dose.setSelection(1);
		idle();
		((SeekBar) open(screen, SEVERITY).findViewById(R.id.severity_sb)).setProgress(7);
		save(screen);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		PainRecord listed = app.getRecordList().get(0);
		PainRecord record = stored(listed.id);
		assertEquals(1, app.getRecordList().size());
		assertEquals(7, record.severity);
		// The 90 typed into the length field is stored as 5400, that is 90 × 60.
		assertEquals(5400, record.lengthOfPainValue);
		Calendar start = Calendar.getInstance();
		start.setTime(record.getRecordTime());
		// Compared as minutes of the day: 9 × 60 + 30 = 570.
		assertEquals(9 * 60 + 30, start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE));
		assertEquals("[Head, Neck]", locations(record));
		AlleviatingFactor taken = record.alleviatingFactorList.values().iterator().next();
		// Checks the name, the chosen dose value and isEffective together in one string.
		assertEquals("Ibuprofen 1 true", taken.name + " " + taken.medicationDoseValue + " " + taken.isEffective);
		// The helper's list entry holds the same values as the stored copy.
		assertEquals(7, listed.severity);
		assertEquals("[Head, Neck]", locations(listed));

		// The view screen's edit: the record in the helper's list, isUpdate
		app.currentRecord = listed;
		CreatePainRecordActivity edit = Robolectric.buildActivity(CreatePainRecordActivity.class,
				new Intent(app, CreatePainRecordActivity.class).putExtra("isUpdate", true)).setup().get();
		((SeekBar) open(edit, SEVERITY).findViewById(R.id.severity_sb)).setProgress(4);
		save(edit);
		// An edit's save closes the screen without the confirmation that a new record needed.
		assertTrue(edit.isFinishing());
		record = stored(listed.id);
		assertEquals(4, record.severity);
		assertEquals("[Head, Neck]", locations(record));
		// The dose chosen at creation survives the edit.
		assertEquals("1", record.alleviatingFactorList.values().iterator().next().medicationDoseValue);

		CreatePainRecordActivity empty = openNewRecord();
		save(empty);
		assertEquals(app.getString(R.string.nothing_to_save_confirmation), ShadowToast.getTextOfLatestToast());
		assertEquals(1, DataBaseHelper.getHelper(app).getObjectList(PainRecord.class).size());
	}

	@Test
	public void leavingAnEditUnsavedLeavesTheNextNewRecordEmpty() throws Exception {
		startWithMedication();
		PainRecord record = new PainRecord();
		record.type = "PainRecord";
		record.severity = 5;
		record.setRecordTime(new java.util.Date());
		assertTrue(DataBaseHelper.getHelper(app).createRecord(record));
		app.currentRecord = record;
		// The edit screen is built and then left with back before any save.
		Robolectric.buildActivity(CreatePainRecordActivity.class,
				new Intent(app, CreatePainRecordActivity.class).putExtra("isUpdate", true)).setup().get().onBackPressed();

		CreatePainRecordActivity screen = openNewRecord();
		// The new-record screen shows no severity, so the abandoned edit did not carry over into
		// newRecord.
		assertEquals(app.getString(R.string.severity_not_set),
				((TextView) screen.findViewById(R.id.severity_tv)).getText().toString());
		save(screen);
		assertEquals(app.getString(R.string.nothing_to_save_confirmation), ShadowToast.getTextOfLatestToast());
	}

	/** A new record joins the loaded list in its place: by time of day, descending (the first one too). */
	@Test
	public void newRecordJoinsTheLoadedListInItsPlace() throws Exception {
		startWithMedication();
		// The records are created after the start, so each one is placed into a list that is
		// already loaded.
		app.currentSortBy = "Time of day";
		// The records are inserted out of order, 9, 7, 8; only the hour is set, so all of them
		// fall on the current day.
		for (int hour : new int[] { 9, 7, 8 }) {
			PainRecord record = new PainRecord();
			record.type = "PainRecord";
			Calendar time = Calendar.getInstance();
			time.set(Calendar.HOUR_OF_DAY, hour);
			record.setRecordTime(time.getTime());
			assertTrue(DataBaseHelper.getHelper(app).createRecord(record));
		}
		ArrayList<Integer> hours = new ArrayList<Integer>();
		for (PainRecord record : app.getRecordList())
			hours.add(record.getRecordTime().getHours());
		// Descending time of day gives 9, 8, 7.
		assertEquals("[9, 8, 7]", hours.toString());
	}

	@Test
	public void otherDoseIsStoredWhenTwoDosagesReadAlike() throws Exception {
		startWithMedication("1", "1");
		CreatePainRecordActivity screen = openNewRecord();
		View alleviating = open(screen, ALLEVIATING);
		// The rows are drawn again (as on a refresh): the second drawing lists "1 tablet" once.
		((BaseAdapter) ((ListView) alleviating.findViewById(R.id.accordion_panel_lv)).getAdapter()).notifyDataSetChanged();
		idle();
		tick(alleviating, "Ibuprofen");
		View row = item(alleviating, "Ibuprofen");
		Spinner dose = (Spinner) row.findViewById(R.id.medication_dosage_spinner);
		// There are two entries even though two dosages exist; the last one is chosen and 3 is
		// typed into the other-dose field, and 3 is what gets stored.
		assertEquals(2, dose.getCount());
		dose.setSelection(dose.getCount() - 1);
		idle();
		((EditText) row.findViewById(R.id.medication_dosage_other_et)).setText("3");
		save(screen);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		PainRecord record = stored(app.getRecordList().get(0).id);
		assertEquals("3", record.alleviatingFactorList.values().iterator().next().medicationDoseValue);
	}

	@Test
	public void filterStartAfterTheLastDayIsRefused() throws Exception {
		startWithMedication();
		PainRecord filter = new PainRecord();
		filter.type = "Filter";
		// The timing adapter is built and given a filter record directly, without the record
		// screen.
		AbstractSectionAdapter timing = AbstractSectionAdapter.createAdapterByType(ComponentType.Timing, home, null);
		timing.setNewRecord(filter);
		timing.setFilter(true);
		// getView receives this list as its parent.
		timing.accordion_panel_lv = new ListView(home);
		View view = timing.getView(0, null, timing.accordion_panel_lv);
		// updateDate is read as the range's end, while the start that the picker sets is kept in
		// createDate and checked at the end of the test.
		long lastDayEnd = filter.getUpdateDate();

		((ViewGroup) view.findViewById(R.id.start_date)).findViewById(R.id.dateDisplay).performClick();
		Calendar dayAfter = Calendar.getInstance();
		dayAfter.setTimeInMillis(lastDayEnd);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker gets the year, month and day on which lastDayEnd falls.
		dialog.updateDate(dayAfter.get(Calendar.YEAR), dayAfter.get(Calendar.MONTH), dayAfter.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(home.getString(R.string.error_start_end_time), ShadowToast.getTextOfLatestToast());
		assertTrue(filter.getCreateDate() < lastDayEnd);
	}

	@Test
	public void recordIsKeptForAnotherSaveWhenStoringItFails() throws Exception {
		startWithMedication();
		List<User> users = DataBaseHelper.getHelper(app).getObjectList(User.class);
		// With no user rows the save's store fails and shows the processing error.
		DataBaseHelper.getHelper(app).getGenericDao(User.class).delete(users);
		CreatePainRecordActivity screen = openNewRecord();
		tick(open(screen, LOCATION), "Head");
		save(screen);
		assertEquals(app.getString(R.string.error_during_process), ShadowToast.getTextOfLatestToast());
		// Putting the first user back lets the same screen save again, with Head still ticked.
		DataBaseHelper.getHelper(app).getGenericDao(User.class).create(users.get(0));
		save(screen);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
		assertEquals("[Head]", locations(stored(app.getRecordList().get(0).id)));
	}

	/**
	 * A start moved back so that the pain lasts over a day shows the length in hours; hours picked
	 * in the unit dialog keep that length.
	 */
	@Test
	public void lengthOverADayKeepsItsHoursThroughTheUnitDialog() throws Exception {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // as on a device
		startWithMedication();
		View timing = open(openNewRecord(), TIMING);
		setTime(timing, 10, 0);
		((EditText) timing.findViewById(R.id.record_pain_duration_value_et)).setText("1430");
		setTime(timing, 8, 0);
		Spinner unit = (Spinner) timing.findViewById(R.id.timeUnit_sp);
		// Moving the start switched the unit spinner to position 2.
		assertEquals(2, unit.getSelectedItemPosition());
		int length = CreatePainRecordActivityMediator.newRecord.lengthOfPainValue;
		// A touch down and up on the spinner opens its choice dialog, as a real tap would.
		unit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		unit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Choosing position 2 again must leave the stored length unchanged.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		assertEquals(length, CreatePainRecordActivityMediator.newRecord.lengthOfPainValue);
	}
}
