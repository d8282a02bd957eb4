/*
 * Walks the settings screen into its child screens. It also exercises backup, restore and the file
 * picker's copy, cut, paste and delete on real files under external storage. Each screen is built
 * from the intent the previous one started, and tapRow finds a row by its label text. Pain records
 * are created through the main module's notifications and counted straight from the database. That
 * lets the stored rows and the app's in-memory list be compared after a restore.
 */
package com.calrinor.mmp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrinor.mmp.AppHarness;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.exim.ExImPopUpActivity;
import com.calrinor.mmp.filepicker.FilePickerActivity;
import com.calrinor.mmp.results.OverlayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;

public class SettingsTest extends AppHarness {

	/**
	 * Set by the tests that go through the home screen; openSettings clicks its settings button.
	 */
	private MainActivity home;

	private ActivityController<SettingsActivity> openSettings() throws Exception {
		home.findViewById(R.id.settings_btn).performClick();
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
	}

	/** Taps the settings row with the label and returns the intent it started. */
	private static Intent tapRow(Activity settings, int label) {
		// Clicks every row whose text equals the label, not just the first. With no match nothing
		// is clicked, and the returned intent is whatever was started last and not yet taken, or
		// null.
		LinearLayout rows = (LinearLayout) settings.findViewById(R.id.accordion_ll);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView row = (TextView) rows.getChildAt(i).findViewById(R.id.settings_row_tv);
			if (row.getText().toString().equals(settings.getString(label)))
				row.performClick();
		}
		return shadowOf(settings).getNextStartedActivity();
	}

	private static File backupDir() {
		// Built from the external storage path. Backups and the picker tests' folders a and b live
		// here.
		return new File(Environment.getExternalStorageDirectory() + "/ManageMyPain/backup");
	}

	private static int recordsStored() throws Exception {
		return DataBaseHelper.getHelper(ManageMyPainHelper.getInstance()).getObjectList(PainRecord.class).size();
	}

	private static void idle() {
		// Runs the main looper's pending tasks, used after dialog buttons whose effect is posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsOpensAboutWhoseContactHandsOnMailAndDrawsAgainOnASecondVisit() throws Exception {
		home = startApp();
		ActivityController<SettingsActivity> settings = openSettings();
		int rows = ((LinearLayout) settings.get().findViewById(R.id.accordion_ll)).getChildCount();
		// Four rows: profile, default overlays, backup and about. Each is checked below by the
		// class its intent starts.
		assertEquals(4, rows);
		assertEquals(MyProfileActivity.class.getName(), tapRow(settings.get(), R.string.settings_my_profile_label).getComponent().getClassName());
		assertEquals(OverlayActivity.class.getName(), tapRow(settings.get(), R.string.settings_default_overlays_label).getComponent().getClassName());
		assertEquals(ExImPopUpActivity.class.getName(), tapRow(settings.get(), R.string.settings_backup_label).getComponent().getClassName());
		Intent aboutIntent = tapRow(settings.get(), R.string.settings_about_label);
		AboutThisAppActivity about = Robolectric.buildActivity(AboutThisAppActivity.class, aboutIntent).setup().get();
		assertEquals("Version 2.9", ((TextView) about.findViewById(R.id.version_tv)).getText().toString());

		about.findViewById(R.id.faq_iv).performClick();
		Intent faq = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals(about.getString(R.string.faq_url), faq.getDataString());
		about.findViewById(R.id.rate_this_app_iv).performClick();
		assertEquals("market://details?id=com.calrinor.mmp", shadowOf(about).getNextStartedActivity().getDataString());

		about.findViewById(R.id.contact_us_iv).performClick();
		// The contact dialog's negative button leads to mail, and idle lets the posted start
		// happen. The started intent carries the mail intent in EXTRA_INTENT.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + about.getString(R.string.support_email), mail.getDataString());
		// The mail body carries device details, recognised by the MODEL: label.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("MODEL:"));

		// Leaving settings and coming back draws its rows again.
		settings.pause().stop().destroy();
		// A new settings screen, opened after the old one was destroyed, must add the same number
		// of rows, neither none nor twice as many.
		assertEquals(rows, ((LinearLayout) openSettings().get().findViewById(R.id.accordion_ll)).getChildCount());
	}

	@Test
	public void backUpDeleteARecordRestoreAndRefuseAFileThatIsNoDatabase() throws Exception {
		home = startApp();
		List<Location> locations = DataBaseHelper.getHelper(home).getObjectList(Location.class);
		// Three records on consecutive days with severities 2, 3 and 4, each at a different stored
		// location. locations must therefore hold at least three entries.
		for (int i = 0; i < 3; i++) {
			PainRecord record = new PainRecord();
			record.type = "PainRecord";
			record.severity = 2 + i;
			record.setRecordTime(new Date(1700000000000L + i * 86400000L));
			record.locationList.put(locations.get(i).id, locations.get(i));
			MainFacade.getInst("main_module").sendNotification("create_pain_record_notification", record);
		}
		Activity settings = openSettings().get();
		ExImPopUpActivity popup = Robolectric.buildActivity(ExImPopUpActivity.class,
				tapRow(settings, R.string.settings_backup_label)).setup().get();
		// Backup closes the popup and writes exactly one file, and the toast names that file's
		// path.
		popup.findViewById(R.id.clipboard_button_backup_iv).performClick();
		assertTrue(popup.isFinishing());
		File[] backups = backupDir().listFiles();
		assertEquals(1, backups.length);
		assertEquals(popup.getString(R.string.exim_backup_success, backups[0].getPath()), ShadowToast.getTextOfLatestToast());

		ManageMyPainHelper app = ManageMyPainHelper.getInstance();
		// Deleting works on currentRecord, so the first record of the in-memory list is chosen
		// before the notification. The stored count goes from 3 to 2.
		app.currentRecord = app.getRecordList().get(0);
		MainFacade.getInst("main_module").sendNotification("delete_pain_record_notification");
		assertEquals(2, recordsStored());

		popup = Robolectric.buildActivity(ExImPopUpActivity.class, tapRow(settings, R.string.settings_backup_label)).setup().get();
		popup.findViewById(R.id.clipboard_button_restore_iv).performClick();
		// Restore starts the file picker for a result. The picker, built from that intent, lists
		// one entry, and clicking it closes the picker.
		Intent pick = shadowOf(popup).getNextStartedActivityForResult().intent;
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertTrue(picker.isFinishing());
		// Hands the picker's result back under the original request intent. Restoring brings the
		// deleted record back, giving 3 both in the database and in the app's list.
		shadowOf(popup).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(popup.getString(R.string.exim_restore_success), ShadowToast.getTextOfLatestToast());
		assertEquals(3, recordsStored());
		assertEquals(3, app.getRecordList().size());

		// A file that is not a database changes nothing; the popup stays with its message.
		File notes = new File(backupDir(), "notes.db");
		FileWriter writer = new FileWriter(notes);
		writer.write("not a database");
		writer.close();
		popup = Robolectric.buildActivity(ExImPopUpActivity.class, tapRow(settings, R.string.settings_backup_label)).setup().get();
		popup.findViewById(R.id.clipboard_button_restore_iv).performClick();
		shadowOf(popup).receiveResult(shadowOf(popup).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(FilePickerActivity.EXTRA_FILE_PATH, notes.getPath()));
		assertEquals(popup.getString(R.string.exim_restore_not_database), ShadowToast.getTextOfLatestToast());
		// A refused restore keeps the popup open and leaves both counts at 3.
		assertFalse(popup.isFinishing());
		assertEquals(3, recordsStored());
		assertEquals(3, app.getRecordList().size());
	}

	@Test
	public void filePickerCopiesThePressedRowIntoAnotherFolderAndDeletesItThere() throws Exception {
		File a = new File(backupDir(), "a"), b = new File(backupDir(), "b");
		// mkdirs also creates the backup folder. Both folders must be new, so one already on disk
		// fails here.
		assertTrue(a.mkdirs() && b.mkdirs());
		new File(a, "one.db").createNewFile();
		// two.db holds the 3 bytes of "two", so the copy's length shows its contents came along;
		// one.db is empty.
		new FileWriter(new File(a, "two.db")).append("two").close();
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class,
				new Intent().putExtra("isReport", false)).setup().get();
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		list.performItemClick(null, 0, 0); // folder a
		assertEquals(2, list.getAdapter().getCount());
		// Long-pressing a file opens the clipboard dialog with copy offered, and copying closes
		// it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1); // two.db
		Dialog clipboard = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, clipboard.findViewById(R.id.clipboard_button_copy).getVisibility());
		clipboard.findViewById(R.id.clipboard_button_copy).performClick();
		assertFalse(clipboard.isShowing());

		picker.findViewById(R.id.back_button_tv).performClick();
		list.performItemClick(null, 1, 1); // folder b
		assertEquals(0, list.getAdapter().getCount());
		((View) list.getParent()).performLongClick();
		clipboard = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, clipboard.findViewById(R.id.clipboard_button_copy).getVisibility());
		clipboard.findViewById(R.id.clipboard_button_paste).performClick();
		File copy = new File(b, "two.db");
		assertTrue(copy.exists());
		assertEquals(3, copy.length());
		assertEquals(1, list.getAdapter().getCount());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.clipboard_button_delete).performClick();
		// Delete asks for confirmation. The file is gone only after the positive button and the
		// pending tasks have run, and the original in a stays.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(copy.exists());
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(new File(a, "two.db").exists());

		// A folder is not copied, so the paste lists nothing.
		picker.findViewById(R.id.back_button_tv).performClick();
		// Back in the backup folder, index 0 is folder a and index 1 is folder b.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.clipboard_button_copy).performClick();
		list.performItemClick(null, 1, 1);
		((View) list.getParent()).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.clipboard_button_paste).performClick();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void filePickerSaysWhenAPasteFailsAndKeepsWhatIsThere() throws Exception {
		// a/x.db holds 1 byte and b/x.db holds 2, so the lengths show which file survived. b/full
		// holds y.db, so it is not empty.
		File a = new File(backupDir(), "a"), b = new File(backupDir(), "b"), full = new File(b, "full");
		assertTrue(a.mkdirs() && full.mkdirs());
		new FileWriter(new File(a, "x.db")).append("a").close();
		new FileWriter(new File(b, "x.db")).append("bb").close();
		new File(full, "y.db").createNewFile();
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class,
				new Intent().putExtra("isReport", false)).setup().get();
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		list.performItemClick(null, 1, 1); // folder b: full, x.db
		// A folder is not copied, and the paste says so.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Copies folder full, at index 0 in b, then pastes into b itself.
		ShadowDialog.getLatestDialog().findViewById(R.id.clipboard_button_copy).performClick();
		((View) list.getParent()).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.clipboard_button_paste).performClick();
		assertEquals(picker.getString(R.string.filepicker_paste_error), ShadowToast.getTextOfLatestToast());
		// A failed paste shows the error toast and leaves b with its two entries.
		assertEquals(2, list.getAdapter().getCount());
		// A folder that holds a file is not deleted and stays listed.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.clipboard_button_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(full.exists());
		assertEquals(2, list.getAdapter().getCount());
		// A file cut in a does not replace the file of its name in b.
		picker.findViewById(R.id.back_button_tv).performClick();
		list.performItemClick(null, 0, 0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Cuts a/x.db and pastes it into b, which already has an x.db. b's file keeps its 2 bytes
		// and a's file is not removed, so a cut whose paste fails loses nothing.
		ShadowDialog.getLatestDialog().findViewById(R.id.clipboard_button_cut).performClick();
		picker.findViewById(R.id.back_button_tv).performClick();
		list.performItemClick(null, 1, 1);
		((View) list.getParent()).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.clipboard_button_paste).performClick();
		assertEquals(2, new File(b, "x.db").length());
		assertTrue(new File(a, "x.db").exists());
		assertEquals(2, list.getAdapter().getCount());
	}
}
