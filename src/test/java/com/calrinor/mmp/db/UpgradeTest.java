/*
 * Builds databases the way older app versions left them, using plain SQL with the schema version
 * set in user_version, then starts the app so that its helper upgrades them. oldDatabase writes
 * the tables of the given version and two linked records, and optional changes edit rows before
 * the version is set. assertStartShowsRecords then checks what the upgraded start lists.
 */
package com.calrinor.mmp.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrinor.mmp.AppHarness;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.Reminder;
import com.calrinor.mmp.sync.AccountsUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Older databases, written with plain SQL in the shape their version had, open at version 29 and
 * the app's start shows their records.
 */
public class UpgradeTest extends AppHarness {

	static final String ITEM = "id INTEGER PRIMARY KEY AUTOINCREMENT, name, show, systemDefault, createDate, imageUrl, user_id";
	/**
	 * The factor tables get these medication columns from version 20 on; below 20 both med and
	 * hasMed stay empty.
	 */
	static final String MED = ", isMedication, medicationDose, medicationUnits, medicationDoseValue, isCurrent, endDate";
	static final String REC = "(id INTEGER PRIMARY KEY AUTOINCREMENT, type, user_id, severity, lengthOfPainType, lengthOfPainUnit,"
			+ " lengthOfPainValue, deviceId, note, deletedFlag, idOnServer, createDate, updateDate, recordDate, recordTime)";
	/**
	 * The fixed values are user_id 1, deletedFlag 0, deviceId 7 and idOnServer 0; the placeholders
	 * take id, type, severity, createDate, updateDate and recordTime in that order.
	 */
	static final String ADD = " (id, type, user_id, severity, deletedFlag, deviceId, idOnServer, createDate, updateDate, recordTime)"
			+ " VALUES (?, ?, 1, ?, 0, 7, 0, ?, ?, ?)";
	/**
	 * DAY is one day in milliseconds, and record n is dated T0 + n * DAY.
	 */
	static final long DAY = 86400000L, T0 = 1700000000000L;

	/**
	 * Writes a database of this version: before 14 one factor table, from 16 on the records also in
	 * painrecord, from 27 on the medication columns. Records 1 (Head, Rest) and 2 (Back, Walking).
	 */
	private void oldDatabase(int version, boolean records, String... changes) throws Exception {
		// The file is written under the app's own database path and name, so the app's start opens
		// this file.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("Manage_My_Pain.db"), null);
		db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY AUTOINCREMENT, username, password, email, token)");
		// The first row of an AUTOINCREMENT table gets id 1, which is the user_id the records
		// refer to.
		db.execSQL("INSERT INTO user (username, password) VALUES ('default_1', 'password')");
		db.execSQL("CREATE TABLE settings (id INTEGER PRIMARY KEY AUTOINCREMENT, createDate, updateDate, defaultFilter, noOfFilter, noOfRecords, appVersion)");
		db.execSQL("INSERT INTO settings (noOfRecords) VALUES (10)");
		db.execSQL("CREATE TABLE moduleaccess (id INTEGER PRIMARY KEY AUTOINCREMENT, settings_id, name, message, appVersion)");
		for (String t : new String[] { "location", "character", "symptom", "environment" }) {
			db.execSQL("CREATE TABLE `" + t + "` (" + ITEM + ")");
			db.execSQL("CREATE TABLE " + t + "hasrecord (record_id, " + t + "_id)");
		}
		// Location ids 1 and 2 equal the record ids, so record n links to location n.
		db.execSQL("INSERT INTO location (id, name, show) VALUES (1, 'Head', 1), (2, 'Back', 1)");
		String med = version >= 20 ? MED : "", hasMed = version >= 20 ? ", medicationName, medicationDose" : "";
		if (version < 14) {
			db.execSQL("CREATE TABLE factor (" + ITEM + ", type)");
			db.execSQL("CREATE TABLE factorhasrecord (record_id, factor_id)");
			// The type column tells Rest (id 1, Alleviating) apart from Walking (id 2,
			// Aggravating).
			db.execSQL("INSERT INTO factor (id, name, show, type) VALUES (1, 'Rest', 1, 'Alleviating'), (2, 'Walking', 1, 'Aggravating')");
		} else {
			// From 14 on the two kinds have separate tables with the same ids, Rest 1 and Walking
			// 2, so the record links keep pointing at the right factor.
			db.execSQL("CREATE TABLE alleviatingfactor (" + ITEM + ", isEffective, mode" + med + ")");
			db.execSQL("CREATE TABLE aggravatingfactor (" + ITEM + med + ")");
			db.execSQL("CREATE TABLE alleviatingfactorhasrecord (record_id INTEGER, factor_id INTEGER, isEffective, mode" + hasMed + ")");
			db.execSQL("CREATE TABLE aggravatingfactorhasrecord (record_id INTEGER, factor_id INTEGER" + hasMed + ")");
			db.execSQL("INSERT INTO alleviatingfactor (id, name, show) VALUES (1, 'Rest', 1)");
			db.execSQL("INSERT INTO aggravatingfactor (id, name, show) VALUES (2, 'Walking', 1)");
		}
		db.execSQL("CREATE TABLE record " + REC);
		if (version >= 16)
			db.execSQL("CREATE TABLE painrecord " + REC);
		for (int id = 1; records && id <= 2; id++) {
			// Record 1 is at T0 + DAY and record 2 at T0 + 2 * DAY, so record 2 is the newest.
			long time = T0 + id * DAY;
			// In `record` both dates are serialized Timestamps and recordTime is null below 12;
			// severity 3 + id gives 4 and 5.
			db.execSQL("INSERT INTO record" + ADD, new Object[] { id, "Record", 3 + id, bytes(new Timestamp(time)), bytes(new Timestamp(time)), version < 12 ? null : time });
			if (version >= 16)
				db.execSQL("INSERT INTO painrecord" + ADD, new Object[] { id, "PainRecord", 3 + id, time, time, time });
			db.execSQL("INSERT INTO locationhasrecord VALUES (?, ?)", new Object[] { id, id });
			// Below 14 the link goes into factorhasrecord; from 14 on, record 1 links to Rest in
			// the alleviating table and record 2 links to Walking in the aggravating table.
			db.execSQL("INSERT INTO " + (version < 14 ? "" : id == 1 ? "alleviating" : "aggravating") + "factorhasrecord (record_id, factor_id) VALUES (?, ?)",
					new Object[] { id, id });
		}
		// Changes run after the base rows exist and before the version is set, so they can rewrite
		// those rows.
		for (String change : changes)
			db.execSQL(change);
		// SQLiteOpenHelper reads user_version as the schema version, so the app's helper upgrades
		// from this number.
		db.execSQL("PRAGMA user_version = " + version);
		db.close();
	}

	/**
	 * Serializes the value with Java object serialization, which is the form the old `record` date
	 * columns hold here.
	 */
	private static byte[] bytes(Object value) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream objects = new ObjectOutputStream(out);
		objects.writeObject(value);
		objects.close();
		return out.toByteArray();
	}

	/**
	 * Starts the app and checks it shows both records, newest first, with their location and factor.
	 */
	private void assertStartShowsRecords() throws Exception {
		startApp();
		List<PainRecord> list = ManageMyPainHelper.getInstance().getRecordList();
		assertEquals(2, list.size());
		// Record 2 (severity 5, Back, Walking) comes first and record 1 (severity 4, Head, Rest)
		// second; the item maps are keyed by the ids written above.
		assertEquals(5, list.get(0).severity);
		assertEquals("Back", list.get(0).locationList.get(2).name);
		assertEquals("Walking", list.get(0).aggravatingFactorList.get(2).name);
		assertEquals(4, list.get(1).severity);
		assertEquals("Head", list.get(1).locationList.get(1).name);
		assertEquals("Rest", list.get(1).alleviatingFactorList.get(1).name);
		assertEquals(T0 + DAY, list.get(1).getRecordTime().getTime());
		assertEquals(1, DataBaseHelper.getHelper(RuntimeEnvironment.getApplication()).getObjectList(Reminder.class).size());
	}

	@Test
	public void version17OpensWithItsRecords() throws Exception {
		oldDatabase(17, true);
		assertStartShowsRecords();
	}

	/**
	 * A painrecord row missing from `record` at 17 (max(id) != count) is made again with its items.
	 */
	@Test
	public void version17RemakesRecordMissingFromOldTable() throws Exception {
		// After this change `record` holds ids 1 and 3 while painrecord holds 1 and 2, which gives
		// a max(id) of 3 against a count of 2.
		oldDatabase(17, true, "UPDATE record SET id = 3, createDate = NULL WHERE id = 2");
		assertStartShowsRecords();
	}

	@Test
	public void version27OpensWithItsRecords() throws Exception {
		oldDatabase(27, true);
		assertStartShowsRecords();
	}

	/**
	 * From 11 the records move out of `record` and the factors split into two tables.
	 */
	@Test
	public void version11MovesRecordsAndSplitsFactors() throws Exception {
		// At 11 recordTime is null and the time exists only in the serialized dates, yet the start
		// must still show T0 + DAY.
		oldDatabase(11, true);
		assertStartShowsRecords();
	}

	/**
	 * Before 10 a record's time is its day plus the time of day; the later steps run too.
	 */
	@Test
	public void version9MovesRecordsAndSplitsFactors() throws Exception {
		// recordDate holds the day, id * DAY + T0 - T0 % DAY, and recordTime holds the rest, T0 %
		// DAY; their sum is T0 + id * DAY, the time the assertions expect.
		oldDatabase(9, true, "UPDATE record SET recordDate = id * " + DAY + " + " + (T0 - T0 % DAY) + ", recordTime = " + T0 % DAY);
		assertStartShowsRecords();
	}

	@Test
	public void version9WithoutRecordsGetsLaterTables() throws Exception {
		oldDatabase(9, false);
		startApp();
		assertEquals(1, DataBaseHelper.getHelper(RuntimeEnvironment.getApplication()).getObjectList(Reminder.class).size());
	}

	/**
	 * An old factor without a type is copied as alleviating, as its mappings are.
	 */
	@Test
	public void version11FactorWithoutTypeIsKept() throws Exception {
		// Rest loses its type, but the start must still list it as record 1's alleviating factor.
		oldDatabase(11, true, "UPDATE factor SET type = NULL WHERE id = 1");
		assertStartShowsRecords();
	}

	/**
	 * Version 16 may hold the painrecord table already: the move is skipped, the later steps run.
	 */
	@Test
	public void version16WithPainRecordTableRunsLaterSteps() throws Exception {
		oldDatabase(16, true);
		assertStartShowsRecords();
	}

	/**
	 * Before 26 the stored doses keep only their first word; a dose without a space is unchanged.
	 */
	@Test
	public void version22KeepsFirstWordOfDoses() throws Exception {
		// Every alleviating link gets '2 tablets' and every aggravating link gets '400 mg', and a
		// third link on record 2 has a dose without a space.
		oldDatabase(22, true, "UPDATE alleviatingfactorhasrecord SET medicationDose = '2 tablets'",
				"UPDATE aggravatingfactorhasrecord SET medicationDose = '400 mg'",
				"INSERT INTO alleviatingfactorhasrecord (record_id, factor_id, medicationDose) VALUES (2, 1, '5')");
		assertStartShowsRecords();
		// Opened read-only after the start, so the query sees the doses as the upgrade stored
		// them.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("Manage_My_Pain.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor doses = db.rawQuery("SELECT medicationDose FROM alleviatingfactorhasrecord UNION ALL SELECT medicationDose FROM aggravatingfactorhasrecord", null);
		List<String> values = new ArrayList<String>();
		while (doses.moveToNext())
			values.add(doses.getString(0));
		doses.close();
		db.close();
		assertEquals(Arrays.asList("2", "5", "400"), values);
	}

	/**
	 * With an account, the upgrade's sync request syncs: the server receives the custom lists.
	 */
	@Test
	public void upgradeWithAnAccountSendsTheCustomLists() throws Exception {
		// The server and the account are set up first, so they already exist when the start runs
		// the upgrade.
		startServer(true);
		oldDatabase(27, true);
		startApp();
		waitFor(() -> AccountsUtil.getLastSynced(RuntimeEnvironment.getApplication()) > 0);
		assertEquals("[\"Back:1\",\"Head:1\"]", server.getPreferences("ann", "lcs_fields").getAsJsonArray("location").toString());
	}

	/**
	 * An empty `record` table at 11 still gets the later tables.
	 */
	@Test
	public void version11WithoutRecordsGetsLaterTables() throws Exception {
		oldDatabase(11, false);
		startApp();
		assertEquals(0, ManageMyPainHelper.getInstance().getRecordList().size());
		DataBaseHelper helper = DataBaseHelper.getHelper(RuntimeEnvironment.getApplication());
		// With no records to move, the old factor table still yields Rest as the first alleviating
		// factor.
		assertEquals("Rest", ((AlleviatingFactor) helper.getObjectList(AlleviatingFactor.class).get(0)).name);
		assertEquals(1, helper.getObjectList(Reminder.class).size());
	}
}
