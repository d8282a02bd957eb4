/*
 * Gathers what a sync parser hands over; nothing is written until save runs. save matches pain
 * records to local rows by server id, the filter and overlay settings by type, and custom lists by
 * a last-update time kept in the account. It then sets the app's flag to reload the record list.
 */
package com.calrinor.mmp.db.dao;

import android.content.Context;
import android.util.Log;

import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.sync.UserProfile;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * What a sync brought from the server (JSONParser.jsonToAllRecords): pain records, the filter,
 * overlay and custom-list settings, the user's profile and user record. save() stores them.
 */
public class AllRecords {

	private static final String TAG = "AllRecords";

	private final Context context;

	/**
	 * Never holds null, because addRecord skips null records.
	 */
	private final List<PainRecord> records = new ArrayList<PainRecord>();

	private PainRecord overlaySettings;

	private PainRecord filterSettings;

	private PainRecord customLists;

	private UserProfile userProfile;

	private User userRecord;

	public AllRecords(Context context) {
		this.context = context;
	}

	/**
	 * Adds a pain record; a record that could not be read (null) is left out.
	 */
	public void addRecord(PainRecord record) {
		if (record != null)
			records.add(record);
	}

	public void setOverlaySettings(PainRecord overlaySettings) {
		this.overlaySettings = overlaySettings;
	}

	public void setFilterSettings(PainRecord filterSettings) {
		this.filterSettings = filterSettings;
	}

	public void setCustomLists(PainRecord customLists) {
		this.customLists = customLists;
	}

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	public void setUserRecord(User userRecord) {
		this.userRecord = userRecord;
	}

	/**
	 * Stores what came from the server where it is newer than what the app holds: a record new to
	 * the app is added, a known one (same server id) replaced or, when deleted there, deleted; the
	 * settings replace the app's; the profile and the user's e-mail go to the account. The record
	 * list is reloaded on its next fetch.
	 */
	public void save() {
		DataBaseHelper dbHelper = DataBaseHelper.getHelper(context);
		ManageMyPainHelper appHelper = ManageMyPainHelper.getInstance();
		try {
			List<PainRecord> newRecords = new ArrayList<PainRecord>();
			for (PainRecord record : records) {
				// Each record is looked up on its own, and only the first local match is used.
				List<PainRecord> local = dbHelper.getGenericDao(PainRecord.class).queryForEq("idOnServer", record.idOnServer);
				if (local.isEmpty()) {
					// A record deleted on the server that the app never had is dropped rather than
					// created.
					if (!record.deletedFlag)
						newRecords.add(record);
				} else if (record.getUpdateDate() > local.get(0).getUpdateDate()) {
					// Only a strictly newer server copy wins. With a local update time of 1000, a
					// server time of 2000 replaces the row, while 1000 or 500 leave it alone. The
					// local id, owner and device id are copied over so that the update or delete
					// hits the existing row.
					record.id = local.get(0).id;
					record.user = local.get(0).user;
					record.deviceId = local.get(0).deviceId;
					if (record.deletedFlag) {
						dbHelper.getGenericDao(PainRecord.class).delete(record);
						dbHelper.deleteMappingRecords(record);
					} else {
						dbHelper.updateRecord(record);
					}
				}
			}
			// Records new to the app are committed together in one call after the loop.
			if (!newRecords.isEmpty())
				dbHelper.fastCommitRecords(newRecords);
			// Custom lists are compared with the time saved in the account, and that time is
			// advanced only after the update succeeds.
			if (customLists != null && customLists.getUpdateDate() > AccountsUtil.getLastUpdatedCustomLists(context)) {
				dbHelper.updateCustomLists(customLists, true);
				AccountsUtil.setLastUpdatedCustomLists(context, customLists.getUpdateDate());
			}
			// Replacing the stored filter drops the app's current filter. Replacing the overlay
			// likewise drops the cached calendarRecord.
			if (filterSettings != null && saveSetting(dbHelper, filterSettings) && appHelper.getCurrentFilter() != null)
				appHelper.setCurrentFilter(null);
			if (overlaySettings != null && saveSetting(dbHelper, overlaySettings))
				appHelper.calendarRecord = null;
		} catch (SQLException e) {
			// An SQL failure stops the database merge part-way, but the profile, the e-mail and
			// the reload flag below are still applied.
			Log.e(TAG, "cannot store the server's records", e);
		}
		if (userProfile != null)
			AccountsUtil.setUserProfile(context, userProfile);
		if (userRecord != null && userRecord.email != null)
			AccountsUtil.setAccountEmail(context, userRecord.email);
		appHelper.forceUpdateRecordList = true;
	}

	/**
	 * Replaces the stored filter or overlay (the one row of its type) when the server's is newer;
	 * answers whether it did.
	 */
	private boolean saveSetting(DataBaseHelper dbHelper, PainRecord setting) throws SQLException {
		// Only the first row of the type is compared, and an equal update time counts as not
		// newer. An overlay always goes through saveOverlayRecord, whether or not one is stored.
		List<PainRecord> local = dbHelper.getGenericDao(PainRecord.class).queryForEq("type", setting.type);
		if (!local.isEmpty() && local.get(0).getUpdateDate() >= setting.getUpdateDate())
			return false;
		if ("Overlay".equals(setting.type)) {
			dbHelper.saveOverlayRecord(setting);
		} else if (local.isEmpty()) {
			dbHelper.createRecord(setting, setting.getUpdateDate());
		} else {
			setting.id = local.get(0).id;
			setting.user = local.get(0).user;
			dbHelper.updateRecord(setting);
		}
		return true;
	}
}
