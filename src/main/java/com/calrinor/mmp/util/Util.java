/*
 * Holds the app's helpers on top of the library's Util. An instance builds, in its public lists,
 * the default settings, module rows and custom-list entries of a new database from resource
 * arrays. Static helpers convert times and durations, copy files, and open a support e-mail.
 */
package com.calrinor.mmp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.AggravatingFactor;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.Character;
import com.calrinor.mmp.db.dao.Environment;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.Symptom;
import com.calrinor.mmp.db.dao.User;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.dao.ExpandedFields;
import com.norretix.mmplibrary.data.dao.ModuleAccess;
import com.norretix.mmplibrary.data.dao.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.BufferedReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The app's helpers: the default data of a new database, duration units and file copies.
 */
public class Util extends com.norretix.mmplibrary.data.Util {

	/**
	 * The user the default data belongs to; set before populateDefaultData.
	 */
	public static User defaultUser;

	/**
	 * Filled by populateDefaultData, along with the lists below. Until then it is null and the
	 * lists are empty.
	 */
	public Settings defaultSettings;
	public List<ExpandedFields> defaultExpandedFields = new ArrayList<ExpandedFields>();
	public List<ModuleAccess> moduleAccessList = new ArrayList<ModuleAccess>();
	public List<Location> defaultLocations = new ArrayList<Location>();
	public List<Symptom> defaultSymptoms = new ArrayList<Symptom>();
	public List<Character> defaultCharacters = new ArrayList<Character>();
	public List<Environment> defaultEnvironments = new ArrayList<Environment>();
	public List<AlleviatingFactor> defaultAlleviatingFactors = new ArrayList<AlleviatingFactor>();
	public List<AggravatingFactor> defaultAggravatingFactors = new ArrayList<AggravatingFactor>();

	/**
	 * Builds the default settings, module rows and custom lists (from the default_* arrays) of a
	 * new database.
	 */
	public void populateDefaultData() {
		Context context = ManageMyPainHelper.getAppContext();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Creation and update dates share one timestamp, so the settings start out unmodified.
		defaultSettings = new Settings();
		defaultSettings.createDate = now;
		defaultSettings.updateDate = now;
		// The record limit comes from a resource, so it can change without code changes.
		defaultSettings.noOfRecords = context.getResources().getInteger(R.integer.lite_number_of_records);
		defaultSettings.noOfFilter = 1;
		defaultSettings.appVersion = String.valueOf(getAppVersion(context));
		// Each module row points at the same settings object and carries the same version string.
		for (String name : context.getResources().getStringArray(R.array.default_modules)) {
			ModuleAccess module = new ModuleAccess();
			module.settings = defaultSettings;
			module.name = name;
			module.appVersion = defaultSettings.appVersion;
			moduleAccessList.add(module);
		}
		fill(defaultLocations, Location.class, R.array.default_locations);
		fill(defaultSymptoms, Symptom.class, R.array.default_symptoms);
		fill(defaultCharacters, Character.class, R.array.default_characters);
		fill(defaultEnvironments, Environment.class, R.array.default_environments);
		fill(defaultAlleviatingFactors, AlleviatingFactor.class, R.array.default_alleviating_factors);
		fill(defaultAggravatingFactors, AggravatingFactor.class, R.array.default_aggravating_factors);
	}

	/**
	 * Builds one item per name in the array, all marked shown and system default and owned by
	 * defaultUser. If defaultUser is still null, the items have no owner.
	 */
	private <T extends IBaseDataAware> void fill(List<T> list, Class<T> type, int names) {
		for (String name : ManageMyPainHelper.getAppContext().getResources().getStringArray(names)) {
			try {
				// Reflection needs an accessible no-argument constructor. Any failure stops the
				// whole build as an IllegalStateException, since the default data would otherwise
				// be partial.
				T item = type.newInstance();
				item.name = name;
				item.show = true;
				item.systemDefault = true;
				// Each item reads the clock separately, so items of one call can differ by a few
				// milliseconds.
				item.createDate = System.currentTimeMillis();
				item.user = defaultUser;
				list.add(item);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Milliseconds since local midnight of the time given.
	 */
	public static long getHoursMinutesInMillisFromMidnight(long time) {
		// Uses the device's time zone, so the result follows local wall time. For example,
		// 01:30:15.250 gives ((1*60+30)*60+15)*1000+250 = 5,415,250.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// The 60L forces long arithmetic before the product grows.
		return ((calendar.get(Calendar.HOUR_OF_DAY) * 60L + calendar.get(Calendar.MINUTE)) * 60
				+ calendar.get(Calendar.SECOND)) * 1000 + calendar.get(Calendar.MILLISECOND);
	}

	/**
	 * Seconds in value of the unit (a database_duration_units_* value); a null or unknown unit is
	 * taken as seconds.
	 */
	public static int convertDuration(int value, String unit) {
		return value * secondsIn(unit);
	}

	/**
	 * The value in the unit of a duration in seconds.
	 */
	public static int convertDurationReverse(int seconds, String unit) {
		// Integer division drops the remainder: 7260 seconds in minutes gives 121, and 90 seconds
		// gives 1.
		return seconds / secondsIn(unit);
	}

	private static int secondsIn(String unit) {
		Context context = ManageMyPainHelper.getAppContext();
		// Hours and minutes are matched against their stored English values, ignoring case.
		// Anything else, null included, counts as 1 second per unit.
		if (context.getString(R.string.database_duration_units_hours).equalsIgnoreCase(unit))
			return 3600;
		if (context.getString(R.string.database_duration_units_minutes).equalsIgnoreCase(unit))
			return 60;
		return 1;
	}

	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			// Opened inside the outer try, so the source is closed even if the destination cannot
			// be opened. FileOutputStream replaces any existing content of dst.
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Opens the user's mail app on a message to support with the app's version and the device's
	 * details, the medication the search did not find (when given) and, withLogs, the app's log.
	 */
	public static void sendMessage(boolean withLogs, Activity activity, Context context, String medication) {
		// The missing medication's name comes first, followed by a blank line, so support sees it
		// before the version details.
		StringBuilder body = new StringBuilder(medication == null ? "" : medication + "\n\n");
		body.append(getFullAppVersion(context)).append('\n').append(GeneralUtils.getDeviceDetails()).append('\n');
		if (withLogs) {
			try {
				// Runs logcat with -d, so it dumps and exits instead of following the log, and
				// with -t 500 it keeps only the last 500 lines. Reading it blocks the calling
				// thread until the dump ends.
				BufferedReader log = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("logcat -d -t 500").getInputStream()));
				for (String line; (line = log.readLine()) != null;)
					body.append('\n').append(line);
			} catch (IOException e) {
				// If the log cannot be read, the error text goes into the body and the message is
				// still sent.
				body.append('\n').append(e);
			}
		}
		// A mailto: URI with SENDTO limits the choice to e-mail apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
		// The subject switches to the medication subject only when a medication was given.
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(medication == null ? R.string.app_name : R.string.support_medication_subject));
		intent.putExtra(Intent.EXTRA_TEXT, body.toString());
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
