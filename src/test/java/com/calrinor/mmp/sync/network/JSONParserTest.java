/*
 * Round-trips data through the JSON parser the sync uses: a filter saved as user preferences, pain
 * records with medication factors, a user record and a user profile. Data goes out through the
 * parser's to-JSON methods. Where needed it is wrapped in the result envelope, then read back and
 * saved through jsonToAllRecords, or read directly with jsonToRecord. The checks then read the
 * stored result through the proxy, the database or the account.
 */
package com.calrinor.mmp.sync.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calrinor.mmp.AppHarness;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.application.bin.SearchCriteria;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.AggravatingFactor;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.FilterOperatorValues;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.User;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.sync.UserProfile;
import com.calrinor.mmp.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The rules the sync rests on: what the app sends reads back as it was.
 */
public class JSONParserTest extends AppHarness {

	@Test
	public void filterSettingsReadBackAsSent() throws Exception {
		ManageMyPainHelper app = ManageMyPainHelper.getInstance();
		JSONParser parser = new JSONParser(app);
		TimeZone zone = TimeZone.getDefault();
		// Sets a zone with daylight saving time for the whole filter check. The finally block
		// restores the old default, so later tests see the usual zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
		try {
			sendAndReadFilter(app, parser);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void sendAndReadFilter(ManageMyPainHelper app, JSONParser parser) throws Exception {
		Calendar afternoon = Calendar.getInstance();
		// This time is set in local time, so its milliseconds depend on the zone chosen above.
		afternoon.set(2023, Calendar.MARCH, 5, 14, 30, 0);
		PainRecord filter = new PainRecord();
		filter.type = "Filter";
		filter.searchCriteria = new SearchCriteria();
		// Holds one list-valued criterion using IN, and one time criterion using greater-than
		// whose value is milliseconds stored as text.
		filter.searchCriteria.filterOperatorValues = Arrays.asList(value("lengthOfPainType", "IN", "Constant,Intermittent"),
				value("recordTime", ">", String.valueOf(afternoon.getTimeInMillis())));
		// The record type and update stamp are added so that jsonToAllRecords reads this the way
		// it reads a user preferences record from the server.
		JSONObject sent = parser.filterSettingToJSON(filter, "token", JSONParser.MODE_USER_PREFERENCES);
		sent.put("record_type", "user_preferences_record").put("updated", 5);

		parser.jsonToAllRecords(result(sent), app).save();
		// A fresh proxy reads the filter back from what save stored.
		List<FilterOperatorValues> values = new PainManagementProxy("proxy", app).getFilter().searchCriteria.filterOperatorValues;
		assertEquals("Constant,Intermittent", values.get(0).operatorValue);
		assertEquals(">", values.get(1).filterOperator);
		// Only the time of day is compared, as hours and minutes from midnight, so the check holds
		// whatever date the stored value carries.
		assertEquals(Util.getHoursMinutesInMillisFromMidnight(afternoon.getTimeInMillis()),
				Util.getHoursMinutesInMillisFromMidnight(Long.parseLong(values.get(1).operatorValue)));
	}

	@Test
	public void recordsAndUserReadBackWhole() throws Exception {
		ManageMyPainHelper app = ManageMyPainHelper.getInstance();
		JSONParser parser = new JSONParser(app);
		DataBaseHelper db = DataBaseHelper.getHelper(app);
		PainRecord record = new PainRecord();
		record.type = "PainRecord";
		// These factors are flagged as medication but have no dose, and the first read-back checks
		// that the dose stays null.
		AlleviatingFactor pill = new AlleviatingFactor();
		pill.name = "Pill";
		pill.isMedication = true;
		record.alleviatingFactorList.put(1, pill);
		AggravatingFactor coffee = new AggravatingFactor();
		coffee.name = "Coffee";
		coffee.isMedication = true;
		record.aggravatingFactorList.put(1, coffee);
		// recordsToJSON keys each record by its list index, so the only record sits under "0".
		JSONObject sent = parser.recordsToJSON(Arrays.asList(record), "token").getJSONObject("0");
		// The first stored location is removed and the record names "Elbow" instead. The parsed
		// location must still point to a stored row with that name.
		db.getGenericDao(Location.class).delete(db.getObjectList(Location.class).get(0));
		sent.put("location", new JSONArray().put("Elbow"));

		PainRecord back = parser.jsonToRecord(sent.toString(), "pain_record");
		// Although the factors were put under key 1, the read-back record holds them at 0.
		assertNull(back.alleviatingFactorList.get(0).medicationDoseValue);
		assertNull(back.aggravatingFactorList.get(0).medicationDoseValue);
		Location elbow = (Location) db.getGenericDao(Location.class).queryForId(back.locationList.get(0).id);
		assertEquals("Elbow", elbow.name);
		// the single-record form keeps the flag and the doses too
		pill.isEffective = false;
		pill.medicationDoseValue = "2";
		coffee.medicationDoseValue = "3";
		// The same record is sent again through recordToJSON, now with the pill marked not
		// effective and both doses set.
		back = parser.jsonToRecord(parser.recordToJSON(record, "token").toString(), "pain_record");
		AlleviatingFactor taken = back.alleviatingFactorList.get(0);
		assertEquals("Pill false 2 3", taken.name + " " + taken.isEffective + " " + taken.medicationDoseValue + " " + back.aggravatingFactorList.get(0).medicationDoseValue);

		User user = new User();
		user.username = "ann";
		user.token = "token";
		// The account is created first, so the user record below has a stored account to set the
		// email on.
		AccountsUtil.createAccount(app, user);
		JSONObject userRecord = new JSONObject().put("record_type", "user_record").put("username", "ann").put("email", "ann@example.com");
		parser.jsonToAllRecords(result(userRecord), app).save();
		assertEquals("ann@example.com", AccountsUtil.getAccountEmail(app));
		// a profile's activation flag sent as a number
		UserProfile profile = JSONParser.userProfileFromJson(new JSONObject().put(JSONParser.SERVER_STRING_ACTIVATION_REQUIRED, 1)
				.put(JSONParser.SERVER_STRING_EMAIL, "ann@example.com").toString());
		assertEquals("true ann@example.com", profile.isActivationRequired() + " " + profile.getEmail());
	}

	/**
	 * Builds one filter criterion from a field name, an operator and the value as text.
	 */
	private static FilterOperatorValues value(String field, String operator, String value) {
		FilterOperatorValues values = new FilterOperatorValues();
		values.fieldName = field;
		values.filterOperator = operator;
		values.operatorValue = value;
		return values;
	}

	/**
	 * Wraps one record in the result envelope, with num_records set to 1 and the record under key
	 * "0".
	 */
	private static String result(JSONObject record) throws Exception {
		return new JSONObject().put("result", new JSONObject().put("num_records", 1).put("0", record)).toString();
	}
}
