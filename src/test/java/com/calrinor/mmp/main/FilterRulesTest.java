/*
 * Tests the proxy's record fetch directly, with no screens. Four records are written straight to
 * the database before each test. found builds a filter record whose locations are the items, plus
 * search criteria holding a mode and field conditions, and returns the matching records' numbers
 * in sorted order. The default zone is forced to UTC before each test and restored after it, so
 * times of day sit on fixed days.
 */
package com.calrinor.mmp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrinor.mmp.AppHarness;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.application.bin.SearchCriteria;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.FilterOperatorValues;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.norretix.mmplibrary.data.dao.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The record list fetched through a filter: its items and its date and time conditions. */
public class FilterRulesTest extends AppHarness {

	/**
	 * HOUR only moves record 3 later in its day.
	 */
	private static final long DAY = 86400000L, HOUR = 3600000L, NOON = 1699963200000L; // 2023-11-14 12:00 UTC

	private PainManagementProxy proxy;
	private Location a, b;
	private final List<PainRecord> records = new ArrayList<PainRecord>();
	/**
	 * Captured at construction, before fourRecords changes the default, so restoreZone can put it
	 * back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Records 0-3 at days 0, 3, 6 and 9 (the last 3 hours later in the day) with locations a, b,
	 * a+b, none, severity 1-4, intermittent and constant pain in turn.
	 */
	@Before
	public void fourRecords() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // times of day stay on their day
		ManageMyPainHelper app = ManageMyPainHelper.getInstance();
		DataBaseHelper db = DataBaseHelper.getHelper(app);
		proxy = new PainManagementProxy(PainManagementProxy.class.getName(), app);
		List<Location> locations = db.getObjectList(Location.class);
		a = locations.get(0);
		b = locations.get(1);
		// held[i] lists the locations of record i.
		Location[][] held = { { a }, { b }, { a, b }, {} };
		for (int i = 0; i < 4; i++) {
			PainRecord record = new PainRecord();
			record.type = "PainRecord";
			// Record i lies at NOON + 3i days; for example, record 3 lies at NOON + 9 * DAY + 3 *
			// HOUR.
			record.setRecordTime(new Date(NOON + 3 * i * DAY + (i == 3 ? 3 * HOUR : 0)));
			record.severity = i + 1;
			record.lengthOfPainType = i % 2 == 0 ? "Intermittent" : "Constant";
			for (Location location : held[i])
				record.locationList.put(location.id, location);
			// Written straight to the database, not through the notification path.
			db.createRecord(record);
			records.add(record);
		}
	}

	private static FilterOperatorValues condition(String field, String operator, Object value) {
		FilterOperatorValues condition = new FilterOperatorValues();
		condition.fieldName = field;
		condition.filterOperator = operator;
		// Values are stored as strings, so numbers and ranges are passed as their text.
		condition.operatorValue = String.valueOf(value);
		return condition;
	}

	/** The numbers of the records the filter (these locations, criteria and conditions) lets through. */
	private String found(String criteria, Location[] locations, FilterOperatorValues... conditions) {
		PainRecord filter = new PainRecord();
		filter.type = "Filter";
		for (Location location : locations)
			filter.locationList.put(location.id, location);
		SearchCriteria search = new SearchCriteria();
		search.filterCriteria = criteria;
		for (FilterOperatorValues condition : conditions)
			search.filterOperatorValues.add(condition);
		List<Integer> found = new ArrayList<Integer>();
		for (PainRecord record : proxy.getRecordList(filter, search))
			found.add(record.id - records.get(0).id);
		Collections.sort(found);
		return found.toString();
	}

	@Test
	public void itemsAnyAllNoneOnly() {
		Location[] both = { a, b }, none = {};
		// Any of a or b matches records 0, 1 and 2; all of them matches only record 2; none
		// matches only record 3, which holds no location.
		assertEquals("[0, 1, 2]", found("any", both));
		assertEquals("[2]", found("all", both));
		assertEquals("[3]", found("none", both));
		assertEquals("[0, 2]", found("all", new Location[] { a }));
		// Only a excludes record 2, because record 2 also holds b.
		assertEquals("[0]", found("only", new Location[] { a }));
		assertEquals("[2]", found("only", both));
		// field conditions count as one criterion each
		assertEquals("[0, 2]", found("all", none, condition("lengthOfPainType", "IN", "Intermittent,Breakthrough")));
		assertEquals("[1, 3]", found("none", none, condition("lengthOfPainType", "IN", "Intermittent,Breakthrough")));
		// Record 0 holds a but has severity 1, and record 2 holds a with severity 3, so only
		// record 2 passes.
		assertEquals("[2]", found("all", new Location[] { a }, condition("severity", ">", 2)));
		// Location a takes records 0 and 2, severity 2 takes record 1 and severity above 3 takes
		// record 3, so any mode passes all four.
		assertEquals("[0, 1, 2, 3]", found("any", new Location[] { a }, condition("severity", "==", 2), condition("severity", ">", 3)));
	}

	@Test
	public void dateAndTimeOfDayConditions() {
		Location[] none = {};
		long day3 = NOON + 3 * DAY;
		assertEquals("[1]", found("all", none, condition("recordDate", "==", day3)));
		assertEquals("[0, 2, 3]", found("none", none, condition("recordDate", "==", day3)));
		// The range from day 2 to day 7 holds the records on day 3 and day 6.
		assertEquals("[1, 2]", found("all", none, condition("recordDate", "><", (day3 - DAY) + "," + (day3 + 4 * DAY))));
		// two date conditions: both hold ("all"), either holds ("any")
		assertEquals("[1, 2]", found("all", none, condition("recordDate", ">", NOON + DAY), condition("recordDate", "<", NOON + 7 * DAY)));
		assertEquals("[0, 3]", found("any", none, condition("recordDate", "<", NOON + DAY), condition("recordDate", ">", NOON + 7 * DAY)));
		// time of day, alone and with an item
		assertEquals("[3]", found("all", none, condition("recordTime", ">", NOON + HOUR)));
		assertEquals("[3]", found("any", none, condition("recordTime", ">", NOON + HOUR)));
		assertEquals("[0, 1, 2]", found("none", none, condition("recordTime", ">", NOON + HOUR)));
		assertEquals("[]", found("all", none, condition("recordTime", "==", NOON + HOUR)));
		// Location b brings in records 1 and 2, and the time brings in record 3.
		assertEquals("[1, 2, 3]", found("any", new Location[] { b }, condition("recordTime", ">", NOON + HOUR)));
		// Record 0 holds only a but sits at noon, so nothing passes.
		assertEquals("[]", found("only", new Location[] { a }, condition("recordTime", ">", NOON + HOUR)));
	}

	/**
	 * No list loaded yet: a missing name or record reads as null, an updated record keeps its
	 * items, and the list is fetched without a settings row.
	 */
	@Test
	public void missingRowsAndNoLoadedList() throws Exception {
		DataBaseHelper db = DataBaseHelper.getHelper(ManageMyPainHelper.getInstance());
		assertNull(proxy.getObjectByName(Location.class, "Nowhere"));
		assertNull(proxy.getRecord(records.get(3).id + 1));
		// updateRecord reports success for an existing record.
		assertTrue(db.updateRecord(records.get(0)));
		// Deletes every Settings row before the fetch.
		db.getGenericDao(Settings.class).deleteBuilder().delete();
		assertEquals("[0, 2]", found("all", new Location[] { a }));
	}
}
