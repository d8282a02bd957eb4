/*
 * Drives the profile screen and the screens it opens, then checks what ends up in the local
 * account, in the server's copy of the profile and in the factor tables. Each test starts the app
 * through the inherited harness and builds each child screen from the intent the previous screen
 * started. Results are handed back to the profile by the tests themselves. The helpers started and
 * back share one IntentForResult slot, so a child's result returns under the request that opened
 * it. openProfile and saveAndWait surround every edit: first a wait for the four sections, then a
 * wait for the screen to close.
 */
package com.calrinor.mmp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrinor.mmp.AppHarness;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.AggravatingFactor;
import com.calrinor.mmp.db.dao.AggravatingFactorHasRecord;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.AlleviatingFactorHasRecord;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.User;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.entity.Dosage;
import com.calrinor.mmp.main.entity.Medication;
import com.calrinor.mmp.main.entity.PainCondition;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.sync.UserProfile;
import com.calrinor.mmp.sync.network.NetworkWorker;
import com.calrinor.mmp.util.DosageTypes;
import com.norretix.mmplibrary.data.entity.PlainDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

public class MyProfileTest extends AppHarness {

	/**
	 * Child indexes within content_ll, which openProfile waits to hold four sections. Index 1 is
	 * the pain conditions section and index 2 the medications section, each with its own add
	 * button and list.
	 */
	private static final int CONDITIONS = 1, MEDICATIONS = 2;
	/**
	 * Assigned at the start of every test. openProfile and factors read it, so calling them before
	 * that assignment fails.
	 */
	private ManageMyPainHelper app;

	/**
	 * Takes the activity the screen last started for a result and stores its request in
	 * request[0], so the caller can later hand the result back to it. Then builds and sets up that
	 * activity from the same intent. The array is a single out slot, reused for each child screen.
	 */
	private static <T extends Activity> ActivityController<T> started(Activity screen, Class<T> cls, IntentForResult[] request) {
		request[0] = shadowOf(screen).getNextStartedActivityForResult();
		return Robolectric.buildActivity(cls, request[0].intent).setup();
	}

	/** Hands the closed screen's result back to the screen that started it. */
	private static void back(Activity screen, IntentForResult request, ActivityController<?> done) {
		// Checked first, so a child that refused to close fails here rather than later through a
		// missing result.
		assertTrue(done.get().isFinishing());
		// Passing the original request intent lets Robolectric match the result to its request
		// code before it delivers the child's result code and intent.
		shadowOf(screen).receiveResult(request.intent, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
		// Runs the rest of the child's lifecycle, so it does not linger beside later screens.
		done.pause().stop().destroy();
	}

	/** Types into a search field and taps the found entry named name. */
	private static void pick(final AutoCompleteTextView search, String text, String name) throws Exception {
		// Setting the text starts the search. The wait then needs more than one adapter entry
		// before the rows are read.
		search.setText(text);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return search.getAdapter().getCount() > 1;
			}
		});
		// Entries are compared to name with equals, so the adapter items must be display strings
		// such as Migraine or ADVIL (Brand). The row view is built on demand under the search
		// field's parent, and its name view is clicked, as a tap on that dropdown row would do.
		ListAdapter found = search.getAdapter();
		for (int i = 0; i < found.getCount(); i++) {
			if (found.getItem(i).equals(name)) {
				found.getView(i, null, (ViewGroup) search.getParent()).findViewById(R.id.name).performClick();
				return;
			}
		}
		// Reached only when no entry matches, so a changed label fails with the missing name
		// instead of picking nothing.
		throw new AssertionError(name + " not found");
	}

	private MyProfileActivity openProfile() throws Exception {
		// Built directly with a fresh intent on each call. The wait holds until all four sections
		// have been added to content_ll.
		final MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, new Intent(app, MyProfileActivity.class)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((LinearLayout) profile.findViewById(R.id.content_ll)).getChildCount() == 4;
			}
		});
		return profile;
	}

	private static View section(Activity profile, int index) {
		// Returns null when index is not below the child count, so callers rely on openProfile's
		// wait for four children.
		return ((LinearLayout) profile.findViewById(R.id.content_ll)).getChildAt(index);
	}

	private void saveAndWait(final MyProfileActivity profile) throws Exception {
		// Waiting on isFinishing keeps later checks of the account, the server or the database
		// from running before the screen has closed after saving.
		profile.findViewById(R.id.save_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return profile.isFinishing();
			}
		});
	}

	private long factors(String name) throws Exception {
		// Counts rows with this name in both factor tables. A medication stored as one alleviating
		// and one aggravating factor gives 2.
		DataBaseHelper db = DataBaseHelper.getHelper(app);
		return db.getGenericDao(AlleviatingFactor.class).queryForEq("name", name).size()
				+ db.getGenericDao(AggravatingFactor.class).queryForEq("name", name).size();
	}

	@Test
	public void conditionAndMedicationAreKeptOnAccountServerAndFactors() throws Exception {
		app = ManageMyPainHelper.getInstance();
		startServer(false);
		MainActivity home = startApp();
		// Logs in twice. The first login's token is kept to read the server's profile later, and
		// the second login's result creates the local account.
		String token = NetworkWorker.getInstance(app).login("ann", "secret").token;
		AccountsUtil.createAccount(app, NetworkWorker.getInstance(app).login("ann", "secret"));
		IntentForResult[] request = new IntentForResult[1];

		MyProfileActivity profile = openProfile();
		// An empty profile shows 0 in the completeness text.
		assertEquals(app.getString(R.string.progress_value, 0), ((TextView) profile.findViewById(R.id.completeness)).getText().toString());
		section(profile, CONDITIONS).findViewById(R.id.profile_section_add_btn).performClick();
		// request[0] now holds the condition screen's request, and back uses it to deliver the
		// picked condition to the profile.
		ActivityController<AddPainConditionActivity> condition = started(profile, AddPainConditionActivity.class, request);
		pick((AutoCompleteTextView) condition.get().findViewById(R.id.editPainCondition), "migr", "Migraine");
		condition.get().findViewById(R.id.save_btn).performClick();
		back(profile, request[0], condition);

		section(profile, MEDICATIONS).findViewById(R.id.profile_section_add_btn).performClick();
		ActivityController<AddMedicationalInformationActivity> screen = started(profile, AddMedicationalInformationActivity.class, request);
		AddMedicationalInformationActivity medication = screen.get();
		// Typing ibu finds the ADVIL brand entry. With strength 200 the saved display name becomes
		// the name checked further down.
		pick((AutoCompleteTextView) medication.findViewById(R.id.medication_autoCompleteTextView), "ibu", "ADVIL (Brand)");
		((EditText) medication.findViewById(R.id.et_strength)).setText("200");
		medication.findViewById(R.id.pickDate_iv).performClick(); // today, picked
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		medication.findViewById(R.id.take_as_scheduled).performClick();
		medication.findViewById(R.id.btn_add_dosage).performClick();
		// Built from the medication screen's next started intent, which is a plain start, not one
		// for a result.
		AddDosageActivity dosage = Robolectric.buildActivity(AddDosageActivity.class, shadowOf(medication).getNextStartedActivity()).setup().get();
		dosage.findViewById(R.id.save_btn).performClick();
		// Saving with no amount is refused with this toast and the screen stays open, which is why
		// an amount is typed and saved a second time.
		assertEquals(app.getString(R.string.dosage_is_empty), ShadowToast.getTextOfLatestToast());
		((EditText) dosage.findViewById(R.id.dosageDisplay)).setText("1");
		dosage.findViewById(R.id.iv_clock).performClick();
		TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Picking 8:00 gives the time 28800000 asserted below: 8 hours of 3600000 ms each.
		clock.updateTime(8, 0);
		clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dosage.findViewById(R.id.save_btn).performClick();
		// Runs pending main-looper work, so the dosage's save has taken effect before the
		// medication screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The third accordion child of the medication screen holds the condition list. Ticking its
		// first row links the medication to Migraine, which is checked later through
		// taken.getPainConditions.
		ListView conditions = (ListView) ((LinearLayout) medication.findViewById(R.id.accordion_ll)).getChildAt(2).findViewById(R.id.accordion_panel_lv);
		conditions.getChildAt(0).findViewById(R.id.field_name_cb).performClick();
		medication.findViewById(R.id.save_btn).performClick();
		back(profile, request[0], screen);
		// Sends a profile with one condition and one medication. The loop below checks both the
		// account's copy and the server's copy.
		saveAndWait(profile);

		// Generic name, the brand in parentheses, then the strength written as a decimal with its
		// unit.
		String name = "IBUPROFEN (ADVIL) - 200.0mg";
		Calendar now = Calendar.getInstance();
		// PlainDate receives Calendar's zero-based month unchanged. The date dialog's positive
		// button picked today, so the start date must equal this value.
		PlainDate today = new PlainDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		for (UserProfile kept : new UserProfile[] { AccountsUtil.getUserProfile(app), NetworkWorker.getInstance(app).getUserProfile(token) }) {
			assertEquals("Migraine", kept.getPainConditions().get(0).getCondition());
			Medication taken = kept.getCurrentMedications().get(0);
			assertEquals(name, taken.getDisplayName());
			assertEquals(today, taken.getStartDate());
			assertEquals("Migraine", taken.getPainConditions().get(0).getCondition());
			Dosage daily = taken.getDosages().get(0);
			// Joined into one string, so a mismatch shows value, frequency and time together.
			assertEquals("1 daily 28800000", daily.value + " " + daily.frequency + " " + daily.time);
		}
		// The saved medication exists as one alleviating and one aggravating factor under its
		// display name.
		assertEquals(2, factors(name));
		CreatePainRecordActivity record = Robolectric.buildActivity(CreatePainRecordActivity.class, new Intent(app, CreatePainRecordActivity.class)).setup().get();
		// Index 6 of the record screen's accordion is the alleviating list. The loop only needs
		// one row whose name matches.
		ListAdapter alleviating = ((ListView) ((LinearLayout) record.findViewById(R.id.accordion_ll)).getChildAt(6).findViewById(R.id.accordion_panel_lv)).getAdapter();
		boolean listed = false;
		for (int i = 0; i < alleviating.getCount(); i++)
			listed |= ((IBaseDataAware) alleviating.getItem(i)).getName().equals(name);
		assertTrue(listed);
		AlleviatingFactor factor = (AlleviatingFactor) DataBaseHelper.getHelper(app).getGenericDao(AlleviatingFactor.class).queryForEq("name", name).get(0);
		// A stored record that uses both factors. Removing the medication later must therefore
		// also remove the link rows checked at the end.
		PainRecord used = new PainRecord();
		used.type = "PainRecord";
		used.setRecordTime(new Date());
		used.alleviatingFactorList.put(factor.id, factor);
		AggravatingFactor worse = (AggravatingFactor) DataBaseHelper.getHelper(app).getGenericDao(AggravatingFactor.class).queryForEq("name", name).get(0);
		used.aggravatingFactorList.put(worse.id, worse);
		assertTrue(DataBaseHelper.getHelper(app).createRecord(used));

		profile = openProfile();
		// With one condition and one medication the completeness reads 25.
		assertEquals(app.getString(R.string.progress_value, 25), ((TextView) profile.findViewById(R.id.completeness)).getText().toString());
		((ListView) section(profile, MEDICATIONS).findViewById(R.id.profile_section_lv)).getChildAt(0).findViewById(R.id.profile_row_remove_iv).performClick();
		saveAndWait(profile);
		assertTrue(AccountsUtil.getUserProfile(app).getCurrentMedications().isEmpty());
		assertTrue(NetworkWorker.getInstance(app).getUserProfile(token).getCurrentMedications().isEmpty());
		// Removing the medication deletes both factors and every link row that tied a record to
		// them.
		assertEquals(0, factors(name));
		assertEquals(0, DataBaseHelper.getHelper(app).getGenericDao(AlleviatingFactorHasRecord.class).queryForEq("factor_id", factor.id).size());
		assertEquals(0, DataBaseHelper.getHelper(app).getGenericDao(AggravatingFactorHasRecord.class).queryForEq("factor_id", worse.id).size());
	}

	@Test
	public void offlineProfileConditionsOfAMedicationAndAnEditedDosage() throws Exception {
		app = ManageMyPainHelper.getInstance();
		startApp();
		User user = new User();
		user.username = "ann";
		user.token = "token";
		// The token is made up and no server is started in this test.
		AccountsUtil.createAccount(app, user);
		UserProfile stored = new UserProfile();
		stored.setCompleteness(40);
		for (String name : new String[] { "Back pain", "Migraine" }) {
			PainCondition condition = new PainCondition();
			condition.setCondition(name);
			stored.addPainCondition(condition);
		}
		AccountsUtil.setUserProfile(app, stored);
		// With no active network, the profile screen has to work from the account's stored profile
		// alone, which is why 40 shows unchanged.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MyProfileActivity profile = openProfile();
		assertEquals(app.getString(R.string.progress_value, 40), ((TextView) profile.findViewById(R.id.completeness)).getText().toString());

		// The modify-list screen in medication mode (two conditions): one is hidden and saved.
		app.currentField = app.getString(R.string.pain_conditions_label);
		// Rows follow the stored order, so row 1 is Migraine. Setting currentField to the
		// conditions label picks the condition list for this screen.
		ModifyListActivity modify = Robolectric.buildActivity(ModifyListActivity.class,
				new Intent(app, ModifyListActivity.class).putExtra("medication", new Medication())).setup().get();
		ListView conditions = (ListView) modify.findViewById(R.id.modify_screen_2_lv);
		assertEquals("Migraine", ((TextView) conditions.getChildAt(1).findViewById(R.id.field_name_tv)).getText().toString());
		// Unticking Migraine hides it. The result array then holds only the one condition still
		// shown, and the account keeps Migraine with its show flag false.
		conditions.getChildAt(1).findViewById(R.id.field_name_cb).performClick();
		modify.findViewById(R.id.save_btn).performClick();
		assertTrue(modify.isFinishing());
		assertEquals(1, ((java.util.List<?>) shadowOf(modify).getResultIntent().getSerializableExtra("array")).size());
		assertFalse(AccountsUtil.getUserProfile(app).getPainConditions().get(1).getShow());

		// An edited dosage left without an amount is refused, as a new one is.
		Dosage edited = new Dosage();
		// An existing daily dosage of 2 is opened for editing, and its amount is then cleared.
		edited.setValue("2");
		edited.frequency = app.getString(R.string.database_radio_daily);
		AddDosageActivity dosage = Robolectric.buildActivity(AddDosageActivity.class, new Intent(app, AddDosageActivity.class)
				.putExtra(AddDosageActivity.EDITED_EXTRA, 0).putExtra(AddDosageActivity.DOSAGE_EXTRA, edited)).setup().get();
		((EditText) dosage.findViewById(R.id.dosageDisplay)).setText("");
		dosage.findViewById(R.id.save_btn).performClick();
		assertEquals(app.getString(R.string.dosage_is_empty), ShadowToast.getTextOfLatestToast());
		// A refused save leaves the screen open.
		assertFalse(dosage.isFinishing());
	}

	@Test
	public void savingAgainWhileTheProfileIsSentClosesTheScreen() throws Exception {
		app = ManageMyPainHelper.getInstance();
		startServer(true);
		startApp();
		MyProfileActivity profile = openProfile();
		// The first tap starts the send. saveAndWait taps again while that send is under way, and
		// the screen must still finish.
		profile.findViewById(R.id.save_btn).performClick();
		saveAndWait(profile);
	}

	@Test
	public void medicationNamedOnOpeningHasItsEditorOpenedOnce() throws Exception {
		app = ManageMyPainHelper.getInstance();
		startApp();
		User user = new User();
		user.username = "ann";
		AccountsUtil.createAccount(app, user);
		UserProfile stored = new UserProfile();
		Medication medication = new Medication();
		medication.setGenericName("IBUPROFEN");
		medication.setBrandName("ADVIL");
		// EXTRA_MEDICATION_TO_EDIT below names this medication by its generic name with the brand
		// in parentheses.
		medication.setDIN("");
		medication.setUnitsDose("mg");
		medication.setForm(DosageTypes.TABLETS);
		stored.addorEditMedication(medication);
		AccountsUtil.setUserProfile(app, stored);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, new Intent(app, MyProfileActivity.class)
				.putExtra(MyProfileActivity.EXTRA_MEDICATION_TO_EDIT, "IBUPROFEN (ADVIL)")).setup().get();
		waitFor(() -> ((LinearLayout) profile.findViewById(R.id.content_ll)).getChildCount() == 4);
		// The profile is drawn again (a completeness result): the editor does not open again.
		MainFacade.getInst("main_module").sendNotification("fetch_completeness_result_notification", 0);
		int editors = 0;
		// Drains every activity the profile started for a result. Only request code 10 counts as
		// an editor, so an editor reopened by the second draw would give 2.
		for (IntentForResult started; (started = shadowOf(profile).getNextStartedActivityForResult()) != null;)
			editors += started.requestCode == 10 ? 1 : 0;
		assertEquals(1, editors);
	}

	/** A found row whose generic-name cell is empty still lists its brands, which can be picked. */
	@Test
	public void brandWithoutGenericNameIsFound() throws Exception {
		app = ManageMyPainHelper.getInstance();
		startServer(true);
		startApp();
		MyProfileActivity profile = openProfile();
		section(profile, MEDICATIONS).findViewById(R.id.profile_section_add_btn).performClick();
		AddMedicationalInformationActivity medication = started(profile, AddMedicationalInformationActivity.class, new IntentForResult[1]).get();
		// Typing zom finds a row whose generic name is empty. Picking its brand entry still sets
		// the brand name.
		pick((AutoCompleteTextView) medication.findViewById(R.id.medication_autoCompleteTextView), "zom", "ZOMIG (Brand)");
		assertEquals("ZOMIG", medication.getMedication().getBrandName());
	}
}
