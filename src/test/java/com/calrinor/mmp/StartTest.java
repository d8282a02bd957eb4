/*
 * Checks two starts of the app. A fresh start must create the defaults (locations, one reminder, a
 * default user, the records module access) and reach home with no records. A start with records
 * already stored must load them newest first, together with their locations.
 */
package com.calrinor.mmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.Reminder;
import com.calrinor.mmp.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

public class StartTest extends AppHarness {

	@Test
	public void freshStartCreatesDefaultsAndReachesHome() throws Exception {
		MainActivity home = startApp();
		ManageMyPainHelper app = ManageMyPainHelper.getInstance();
		assertTrue(home.getWindow().getDecorView().isShown() || !home.isFinishing());
		assertEquals(0, app.getRecordList().size());
		DataBaseHelper db = DataBaseHelper.getHelper(app);
		assertTrue(db.getObjectList(Location.class).size() > 0);
		assertEquals(1, db.getObjectList(Reminder.class).size());
		assertNotNull(app.getDefaultUser());
		assertNotNull(app.moduleAccessTable.get("records"));
	}

	@Test
	public void startLoadsStoredRecordsNewestFirst() throws Exception {
		DataBaseHelper db = DataBaseHelper.getHelper(RuntimeEnvironment.getApplication());
		List<Location> locations = db.getObjectList(Location.class);
		ManageMyPainHelper.getInstance().setRecordList(new java.util.ArrayList<PainRecord>());
		for (int i = 0; i < 2; i++) {
			PainRecord record = new PainRecord();
			record.type = "PainRecord";
			record.severity = 3 + i;
			// Record 0 gets the base time and severity 3, and record 1 gets a time one day
			// (86400000 ms) later and severity 4.
			record.setRecordTime(new Date(1700000000000L + i * 86400000L));
			record.locationList.put(locations.get(i).id, locations.get(i));
			assertTrue(db.createRecord(record));
		}
		// Dropping the cores and the cached helper and clearing the record list makes the start
		// below read the records from the database instead of reusing memory.
		resetProcessState();
		ManageMyPainHelper.getInstance().setRecordList(null);

		startApp();
		List<PainRecord> loaded = ManageMyPainHelper.getInstance().getRecordList();
		assertEquals(2, loaded.size());
		// The later record, with severity 4, comes first, and its location is found under the id
		// it was stored with.
		assertEquals(4, loaded.get(0).severity);
		assertEquals(locations.get(1).name, loaded.get(0).locationList.get(locations.get(1).id).name);
		assertEquals(3, loaded.get(1).severity);
	}
}
