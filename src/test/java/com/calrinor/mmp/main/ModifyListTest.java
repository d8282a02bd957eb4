/*
 * Tests the modify-list screen reached from a section's modify button on the new-record screen.
 * Screens are chained through startActivityForResult: started builds the next screen and keeps its
 * request, and back delivers the finished screen's result to the screen that started it. Results
 * are checked through list names, a toast, database rows and a restart.
 */
package com.calrinor.mmp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.view.CreatePainRecordActivityMediator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ModifyListTest extends AppHarness {

	/**
	 * Index of the location section in accordion_ll.
	 */
	private static final int LOCATION = 2;

	/**
	 * Every step here advances virtual time by 1100 ms so delayed list reloads finish.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	/** The activity the screen started for a result, and that request. */
	private static <T extends Activity> T started(Activity screen, Class<T> cls, IntentForResult[] request) {
		// The one-slot array returns the request to the caller, which needs it later for back.
		request[0] = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(cls.getName(), request[0].intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, request[0].intent).setup().get();
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private static void back(Activity screen, IntentForResult request, Activity done) {
		assertTrue(done.isFinishing());
		// The result intent is passed along with the result code.
		shadowOf(screen).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	/**
	 * Only laid-out rows are searched, and a missing name fails with an AssertionError.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.field_name_tv)).getText().toString().equals(name))
				return list.getChildAt(i);
		}
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Returns the same screen, so after a rejected name it can be given another.
	 */
	private static AddOrModifyListItemActivity enter(AddOrModifyListItemActivity item, String name) {
		((EditText) item.findViewById(R.id.list_item_name_et)).setText(name);
		item.findViewById(R.id.save_btn).performClick();
		return item;
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// Reads every adapter item, not just the visible rows, through their getName.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((IBaseDataAware) list.getAdapter().getItem(i)).getName());
		return names;
	}

	private ListView openLocations() throws Exception {
		MainActivity home = startApp();
		home.findViewById(R.id.new_record_btn).performClick();
		// Sets the record field that the tests use afterwards.
		record = Robolectric.buildActivity(CreatePainRecordActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		return (ListView) ((LinearLayout) record.findViewById(R.id.accordion_ll)).getChildAt(LOCATION).findViewById(R.id.accordion_panel_lv);
	}

	private CreatePainRecordActivity record;

	@Test
	public void locationsAreAddedRenamedHiddenAndDeleted() throws Exception {
		// Cleared so no record object carries over from another test through this static field.
		CreatePainRecordActivityMediator.newRecord = null;
		ManageMyPainHelper app = ManageMyPainHelper.getInstance();
		// Neck is linked to a stored record first, so it is already in use when it is hidden.
		Location neck = (Location) DataBaseHelper.getHelper(app).getGenericDao(Location.class).queryForEq("name", "Neck").get(0);
		PainRecord used = new PainRecord();
		used.type = "PainRecord";
		used.setRecordTime(new Date());
		used.locationList.put(neck.id, neck);
		assertTrue(DataBaseHelper.getHelper(app).createRecord(used));
		List<String> expected = names(openLocations());
		IntentForResult[] modifyRequest = new IntentForResult[1], itemRequest = new IntentForResult[1];
		((LinearLayout) record.findViewById(R.id.accordion_ll)).getChildAt(LOCATION).findViewById(R.id.modify_btn).performClick();
		ModifyListActivity modify = started(record, ModifyListActivity.class, modifyRequest);

		modify.findViewById(R.id.add_new_btn).performClick();
		// A blank name is rejected with a toast and the screen stays open, so the same screen then
		// takes "Left knee".
		AddOrModifyListItemActivity item = enter(started(modify, AddOrModifyListItemActivity.class, itemRequest), " ");
		assertEquals(app.getString(R.string.list_item_name_empty), ShadowToast.getTextOfLatestToast());
		back(modify, itemRequest[0], enter(item, "Left knee"));
		modify.findViewById(R.id.add_new_btn).performClick();
		back(modify, itemRequest[0], enter(started(modify, AddOrModifyListItemActivity.class, itemRequest), "Elbow"));
		ListView custom = (ListView) modify.findViewById(R.id.modify_screen_2_lv);
		// Clicking a custom row's name opens it for editing, and the edit renames Left knee to
		// Right knee.
		row(custom, "Left knee").findViewById(R.id.field_name_tv).performClick();
		back(modify, itemRequest[0], enter(started(modify, AddOrModifyListItemActivity.class, itemRequest), "Right knee"));
		// Elbow is deleted from the custom list.
		row(custom, "Elbow").findViewById(R.id.remove_btn_iv).performClick();
		idle();
		View neckBox = row((ListView) modify.findViewById(R.id.modify_screen_lv), "Neck").findViewById(R.id.field_name_cb);
		neckBox.performClick(); // hidden, shown again and hidden again: the last hide is saved
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		neckBox.performClick();
		neckBox.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the modify screen's save applies the changes.
		modify.findViewById(R.id.save_btn).performClick();
		idle();
		back(record, modifyRequest[0], modify);

		// The expected list is the starting list minus Neck plus Right knee. Both lists are sorted
		// because order is not under test.
		expected.remove("Neck");
		expected.add("Right knee");
		java.util.Collections.sort(expected);
		ListView locations = (ListView) ((LinearLayout) record.findViewById(R.id.accordion_ll)).getChildAt(LOCATION)
				.findViewById(R.id.accordion_panel_lv);
		List<String> shown = names(locations);
		java.util.Collections.sort(shown);
		assertEquals(expected, shown);
		// After a process reset the list is read back from storage and must match.
		resetProcessState();
		shown = names(openLocations());
		java.util.Collections.sort(shown);
		assertEquals(expected, shown);
		assertFalse(shown.contains("Elbow"));
	}

	/**
	 * Of two custom locations ticked on the record screen, the one deleted on its modify-list screen
	 * leaves the record; the saved record links only the other.
	 */
	@Test
	public void deletedItemLeavesTheOpenRecord() throws Exception {
		CreatePainRecordActivityMediator.newRecord = null;
		ManageMyPainHelper app = ManageMyPainHelper.getInstance();
		// Two custom locations are created straight through the DAO.
		for (String name : new String[] { "Left knee", "Elbow" }) {
			Location location = new Location();
			location.name = name;
			DataBaseHelper.getHelper(app).getGenericDao(Location.class).create(location);
		}
		ListView locations = openLocations();
		View section = ((LinearLayout) record.findViewById(R.id.accordion_ll)).getChildAt(LOCATION);
		// The section is expanded so its rows are laid out for row to find.
		section.findViewById(R.id.pain_record_section_background_white_ll).performClick();
		idle();
		row(locations, "Left knee").findViewById(R.id.field_name_cb).performClick();
		row(locations, "Elbow").findViewById(R.id.field_name_cb).performClick();
		IntentForResult[] modifyRequest = new IntentForResult[1];
		section.findViewById(R.id.modify_btn).performClick();
		ModifyListActivity modify = started(record, ModifyListActivity.class, modifyRequest);
		row((ListView) modify.findViewById(R.id.modify_screen_2_lv), "Elbow").findViewById(R.id.remove_btn_iv).performClick();
		idle();
		modify.findViewById(R.id.save_btn).performClick();
		idle();
		back(record, modifyRequest[0], modify);
		// Saving the record asks for confirmation, which is accepted.
		record.findViewById(R.id.save_btn).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The first entry of the app's list is read back from the database by its id.
		PainRecord saved = DataBaseHelper.getHelper(app).getRecord(app.getRecordList().get(0).id);
		assertEquals(1, saved.locationList.size());
		assertEquals("Left knee", saved.locationList.values().iterator().next().name);
	}

	@Test
	public void renamingAndDeletingWhereMedicationsAreListed() throws Exception {
		// A used non-medication factor and a medication are set up, and the section at index 6
		// lists them.
		ManageMyPainHelper app = ManageMyPainHelper.getInstance();
		AlleviatingFactor yoga = new AlleviatingFactor(), medication = new AlleviatingFactor();
		yoga.name = "Yoga";
		medication.name = "IBUPROFEN (ADVIL)";
		medication.isMedication = true;
		DataBaseHelper.getHelper(app).getGenericDao(AlleviatingFactor.class).create(yoga);
		DataBaseHelper.getHelper(app).getGenericDao(AlleviatingFactor.class).create(medication);
		PainRecord used = new PainRecord();
		used.type = "PainRecord";
		used.setRecordTime(new Date());
		used.alleviatingFactorList.put(yoga.id, yoga);
		assertTrue(DataBaseHelper.getHelper(app).createRecord(used));
		openLocations();
		IntentForResult[] modifyRequest = new IntentForResult[1], itemRequest = new IntentForResult[1];
		((LinearLayout) record.findViewById(R.id.accordion_ll)).getChildAt(6).findViewById(R.id.modify_btn).performClick();
		ModifyListActivity modify = started(record, ModifyListActivity.class, modifyRequest);
		ListView custom = (ListView) modify.findViewById(R.id.modify_screen_2_lv);
		// The medication row cannot be removed, so its remove button is gone.
		assertEquals(View.GONE, row((ListView) modify.findViewById(R.id.modify_screen_cur_med_lv), "IBUPROFEN (ADVIL)")
				.findViewById(R.id.remove_btn_iv).getVisibility());

		row(custom, "Yoga").findViewById(R.id.field_name_tv).performClick();
		AddOrModifyListItemActivity item = started(modify, AddOrModifyListItemActivity.class, itemRequest);
		// Yoga is linked to a stored record, so its edit screen shows the in-use label.
		assertEquals(View.VISIBLE, item.findViewById(R.id.list_item_used_tv).getVisibility());
		back(modify, itemRequest[0], enter(item, "Pilates"));
		assertEquals("[Pilates]", names(custom).toString());
		// The record's update time is kept so a later update can be detected.
		long updated = DataBaseHelper.getHelper(app).getRecord(used.id).getUpdateDate();
		row(custom, "Pilates").findViewById(R.id.remove_btn_iv).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[]", names(custom).toString());
		// The deletion removes the row from the table as well as from the list.
		assertTrue(DataBaseHelper.getHelper(app).getGenericDao(AlleviatingFactor.class).queryForEq("name", "Pilates").isEmpty());
		// Deleting a factor the record uses updates that record, so its update time moves forward.
		assertTrue(DataBaseHelper.getHelper(app).getRecord(used.id).getUpdateDate() > updated);
	}
}
