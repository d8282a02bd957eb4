/*
 * Drives the app against a local server: records made before and after signing in, the sign-in
 * screen's failure and success paths, and records that are pulled down from the server. A small
 * SyncableActivity subclass counts finished syncs. The tests wait on that count because syncs and
 * logins finish on other threads. The second test calls the network worker directly for profiles,
 * report credits, medication search and token checks. Both tests rely on the harness having
 * started the app and the server before they run.
 */
package com.calrinor.mmp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.calrinor.mmp.AppHarness;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.ReportData;
import com.calrinor.mmp.main.MainActivity;
import com.calrinor.mmp.main.MainFacade;
import com.calrinor.mmp.main.entity.Medication;
import com.calrinor.mmp.sync.network.NetworkWorker;
import com.calrinor.mmp.util.DosageTypes;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLDecoder;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app against the server stand-in: sign-in, sync on changes and the server calls.
 */
public class ServerTest extends AppHarness {

	/** A screen that syncs on changes, as the app's editing screens do. */
	public static class EditScreen extends SyncableActivity {
		/**
		 * Goes up by one for each finished sync. syncAndWait compares it with an exact running
		 * total, so every sync call in a test must add exactly one.
		 */
		int syncs;

		@Override
		public void onAfterSync() {
			syncs++;
		}
	}

	@Before
	public void server() throws Exception {
		// Runs before each test, so the server answers by the time the app starts its first sync.
		startServer(false);
	}

	@Test
	public void signInThenRecordsSyncBothWays() throws Exception {
		MainActivity home = startApp();
		ManageMyPainHelper app = ManageMyPainHelper.getInstance();
		// The screen is built once and reused, so its sync counter keeps growing through the test:
		// 1, then 2, then 3.
		final EditScreen screen = Robolectric.buildActivity(EditScreen.class).setup().get();
		createRecord(4, "Back pain");
		// No one is signed in yet, so the sync completes and counts but the server still holds
		// nothing for the user.
		screen.doSyncOnChanges();
		assertEquals(1, screen.syncs);
		assertTrue(server.getRecords("ann").isEmpty());

		AccountsUtil.showLoginScreen(home);
		// Under Robolectric, showLoginScreen only records the started intent, so the login screen
		// is built from that intent by hand. Request code 1 is the code the home screen receives
		// its result under.
		ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(1, login.requestCode);
		final LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
		final TextView message = (TextView) loginScreen.findViewById(R.id.login_message_tv);
		// A wrong password leaves the login screen open with the login error text, and no account
		// is stored.
		signIn(loginScreen, "ann", "wrong");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loginScreen.getString(R.string.server_error_login).equals(message.getText().toString());
			}
		});
		assertFalse(AccountsUtil.isUserExist(app));
		// The right password finishes the screen with RESULT_OK and stores the account email and a
		// token.
		signIn(loginScreen, "ann", "secret");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loginScreen.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());
		assertEquals("ann@example.com", AccountsUtil.getAccountEmail(app));
		assertNotNull(app.getToken());

		createRecord(7, "Left leg pain");
		// The record made before sign-in goes up too, in creation order: index 0 has severity 4
		// and index 1 has severity 7. Text fields arrive URL-encoded, so they are decoded before
		// comparing.
		syncAndWait(screen, 2);
		List<JsonObject> sent = server.getRecords("ann");
		assertEquals(2, sent.size());
		assertEquals(4, sent.get(0).get("severity").getAsInt());
		assertEquals("Back pain", decode(sent.get(0).get("notes").getAsString()));
		assertEquals(7, sent.get(1).get("severity").getAsInt());
		assertEquals("Left leg pain", decode(sent.get(1).get("notes").getAsString()));
		assertEquals(location(0).name, decode(sent.get(1).getAsJsonArray("location").get(0).getAsString()));

		// A record added only on the server, encoded the same way, with plus signs in place of
		// spaces.
		JsonObject other = new JsonObject();
		other.addProperty("severity", 9);
		other.addProperty("timing", 1700000000000L);
		other.addProperty("notes", "From+the+web");
		JsonArray locations = new JsonArray();
		locations.add("Left+knee");
		other.add("location", locations);
		int otherId = server.addRecord("ann", other).get("record_id").getAsInt();
		// The third sync downloads it. addRecord returned its server id, and the downloaded
		// record's idOnServer must match that id.
		syncAndWait(screen, 3);
		// Reloads the app's record list so that getRecordList sees the downloaded record.
		MainFacade.getInst("main_module").sendNotification("fetch_pain_record_notification", home);
		List<PainRecord> records = app.getRecordList();
		assertEquals(3, records.size());
		PainRecord fromServer = null;
		for (PainRecord record : records) {
			if (record.idOnServer == otherId)
				fromServer = record;
		}
		// The record is stored decoded: "From+the+web" becomes "From the web", and the location
		// name gets its space back.
		assertEquals(9, fromServer.severity);
		assertEquals("From the web", fromServer.note);
		assertEquals("Left knee", fromServer.locationList.values().iterator().next().name);
		// The server still holds three, so the downloaded record is not sent back as a new one.
		assertEquals(3, server.getRecords("ann").size());
	}

	@Test
	public void serverCallsForProfileCreditsReportsAndMedications() throws Exception {
		// Only the app and its network worker take part here; no screen is used.
		startApp();
		ManageMyPainHelper app = ManageMyPainHelper.getInstance();
		NetworkWorker worker = NetworkWorker.getInstance(app);
		String token = worker.login("ann", "secret").token;

		UserProfile profile = new UserProfile();
		profile.setName("Ann Lee");
		Medication medication = new Medication();
		medication.setGenericName("IBUPROFEN");
		medication.setBrandName("ADVIL");
		medication.setDIN("02242345");
		medication.setUnitsDose("mg");
		medication.setForm(DosageTypes.TABLETS);
		// The plus and percent signs would change under URL decoding, so the check below shows
		// they come back exactly as typed.
		medication.setInstructions("1+1 with 50% water");
		profile.addorEditMedication(medication);
		assertTrue(worker.updateUserProfile(token, profile));
		UserProfile back = worker.getUserProfile(token);
		assertEquals("Ann Lee", back.getName());
		assertEquals("1+1 with 50% water", back.getCurrentMedications().get(0).getInstructions());

		// A new account holds no credits, so the advanced report below, which asks for a chart, is
		// refused.
		assertEquals(0, worker.getAvailableCredits(token));
		ReportData advanced = new ReportData();
		advanced.setChart(true);
		advanced.setChart(new JSONArray().put("severity"));
		try {
			worker.getReportGenerate(token, advanced, null);
			throw new AssertionError("an unpaid advanced report was accepted");
		} catch (ServerResponseException e) {
			// The refusal comes as a ServerResponseException, and the worker keeps the message for
			// it, here the credits error string.
			assertEquals(app.getString(R.string.server_error_credits), worker.getError());
		}
		// With one credit the same report is accepted and the credit is spent, leaving zero. The
		// server keeps the chart list as a JSON array.
		server.setCredits("ann", 1);
		assertNotNull(worker.getReportGenerate(token, advanced, null));
		assertEquals(0, worker.getAvailableCredits(token));
		assertEquals("[\"severity\"]", server.getReports("ann").get(0).get("charts_view").toString());

		// The search URL is built from three string resources, page 1 and the query "ibu". The
		// page must list the two brands that match the query and not the unrelated one.
		String page = worker.getHtml(String.format(app.getString(R.string.medication_url_first_part), 1)
				+ app.getString(R.string.medication_url_last_part) + String.format(app.getString(R.string.medication_url_query), "ibu"));
		assertTrue(page.contains("ADVIL") && page.contains("MOTRIN") && !page.contains("TYLENOL"));
		try {
			// An unknown token is refused with the INVALID_TOKEN code instead of giving a result.
			worker.getAvailableCredits("expired");
			throw new AssertionError("an unknown token was accepted");
		} catch (ServerResponseException e) {
			assertEquals(ServerResponseException.INVALID_TOKEN, e.getErrorCode());
		}
	}

	/**
	 * Builds a record stamped with the current time at the first stored location, and stores it
	 * through the main module's create notification. The location is keyed by its id in
	 * locationList.
	 */
	private void createRecord(int severity, String note) throws Exception {
		PainRecord record = new PainRecord();
		record.type = "PainRecord";
		record.severity = severity;
		record.note = note;
		record.setRecordTime(new Date());
		record.locationList.put(location(0).id, location(0));
		MainFacade.getInst("main_module").sendNotification("create_pain_record_notification", record);
	}

	/**
	 * URL decoding turns plus signs back into spaces and percent escapes back into UTF-8
	 * characters.
	 */
	private static String decode(String text) throws Exception {
		return URLDecoder.decode(text, "UTF-8");
	}

	/**
	 * Indexes the stored locations in the order getObjectList returns them. At least one location
	 * must be stored, or get throws.
	 */
	private Location location(int index) throws Exception {
		return (Location) DataBaseHelper.getHelper(ManageMyPainHelper.getInstance()).getObjectList(Location.class).get(index);
	}

	/**
	 * Types into both fields and presses the button. The login answer arrives later, so callers
	 * must wait for its effect.
	 */
	private void signIn(LoginActivity screen, String username, String password) {
		((EditText) screen.findViewById(R.id.login_username_et)).setText(username);
		((EditText) screen.findViewById(R.id.login_password_et)).setText(password);
		screen.findViewById(R.id.login_btn).performClick();
	}

	/**
	 * The count passed in is the expected running total, not an increment, and waitFor polls until
	 * the counter equals it.
	 */
	private void syncAndWait(final EditScreen screen, final int syncs) throws Exception {
		screen.doSyncOnChanges();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.syncs == syncs;
			}
		});
	}
}
