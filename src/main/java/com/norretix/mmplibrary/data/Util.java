/*
 * Static helpers used across the library: typed getters and setters for flags kept in default
 * shared preferences, permission and version queries, height unit conversions, stream and date
 * utilities, and an app restart. Most preference getters pass a default that decides behaviour on
 * a fresh install, for example showing the daily reflection or treating the 4.1 upgrade as broken.
 * The "until" timestamps hide a prompt until the current time reaches them. Time checks use
 * System.currentTimeMillis or a default-zone Calendar.
 */
package com.norretix.mmplibrary.data;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Patterns;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Util {
	
	private static final String TAG = "Util";
	/**
	 * 86,400,000 ms; the int product fits without overflow before widening to long.
	 */
	public static final long MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;

    public static boolean isDbEncryptionEnabled() {
        return true;
    }
	
	public static boolean isHaveWritePermission(Context context){
		// Before Android M, permissions are granted at install time, so no runtime check is
		// needed.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return true;
		}
		int result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);	
		return (result == PackageManager.PERMISSION_GRANTED);
	}
	
	public static int getAppVersion(Context context){
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package yields Integer.MAX_VALUE rather than an exception, so a version
			// comparison against it treats the app as newest.
			return Integer.MAX_VALUE;
		}
	}
	
	public static int getRateMeRecordsAdded(Context context){
		// -1 means the counter was never set.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("rate_me_records", -1);
	}
	public static void setRateMeRecordsAdded(Context context, int value){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("rate_me_records", value).apply();
	}
	
	public static boolean getRateMeLiteRated(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lite_rated", false);
	}
	
	public static boolean getRateMeProRated(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro_rated", false);
	}
	
	/**
	 * Only true is written, so a stored rated flag cannot be reset to false through this setter.
	 */
	public static void setRateMeProRated(Context context, boolean value){
		if(!value) return;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pro_rated", value).apply();
	}
	
	public static void setRateMeLiteRated(Context context, boolean value){
		if(!value) return;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("lite_rated", value).apply();
	}
	
	public static int getRateMeAskLaterClicked(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("ask_later_clicked", 0);
	}
	public static void setRateMeAskLaterClicked(Context context, int value){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ask_later_clicked", value).apply();
	}
	
	public static void setSkipPermissionCheck(Activity context, boolean skip) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("skip_permissions", skip).apply();
	}
	
	public static boolean getSkipPermissionCheck(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("skip_permissions", false);
	}
	
	public static boolean isShouldFullResyncOnStartup(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("full_resync_on_startup", false);
	}
	
	public static void setShouldFullResyncOnStartUp(Context context, Boolean value){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("full_resync_on_startup", value).apply();
	}
	
	public static boolean isDatabaseUpgrade41Broken(Context context){
		// Defaults to true when never set, so a fresh install is treated as broken until a caller
		// stores false.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dupgrade_41_broken", true);
	}
	
	public static void setDatabaseUpgrade41Broken(Context context, Boolean broken){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dupgrade_41_broken", broken).apply();
	}
	
	public static boolean isDailyReflectionEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("daily_reflection_enabled", true);
	}

	public static void setDailyReflectionEnabled(Context context, Boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("daily_reflection_enabled", enabled).apply();
	}

	public static boolean isDailyReflectionFirstLaunched(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("daily_reflection_first_launched", true);
	}

	public static void setDailyReflectionFirstLaunched(Context context, Boolean firstLaunched) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("daily_reflection_first_launched", firstLaunched).apply();
	}
	
	/**
	 * True once the current time reaches the stored time; the default 0 means it is shown when
	 * nothing was stored.
	 */
	public static boolean isShouldShowDailyReflectionToday(Context context) {
		long dontShowUntilTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("dont_show_reflection_until", 0);
		return !(Calendar.getInstance().getTimeInMillis() < dontShowUntilTime);
	}
	
	public static void setDontShowDailyReflectionUntilTime(Context context, long dontShowUntil) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("dont_show_reflection_until", dontShowUntil).apply();
	}
	
	public static boolean isShouldShowKeepGoodWork(Context context) {
		long dontShowUntilTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("keep_good_work_until", 0);
		long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
		return !(currentTimeMillis < dontShowUntilTime);
	}
	
	public static void setDontShowKeepGoodWorkUntilTime(Context context, long dontShowUntil){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("keep_good_work_until", dontShowUntil).apply();
	}
	
	/**
	 * With no first launch stored, -1 plus a day is long past, so this returns true. Otherwise it
	 * is true once a full day has passed since the stored time.
	 */
	public static boolean is24HoursPassedFromFirstLaunch(Context context) {
		long firstLaunchMillis = PreferenceManager.getDefaultSharedPreferences(context).getLong("app_first_launch_at", -1);
		return System.currentTimeMillis() >= firstLaunchMillis + MILLISECONDS_IN_DAY;
	}

	/**
	 * Stores the time only on the first call; later calls leave it unchanged. With existing
	 * records the stored time is a day earlier, so is24HoursPassedFromFirstLaunch returns true at
	 * once.
	 */
	public static void setAppLaunched(Context context){
		long firstLaunchMillis = PreferenceManager.getDefaultSharedPreferences(context).getLong("app_first_launch_at", -1);
		if(firstLaunchMillis == -1){
			long value = System.currentTimeMillis();
			// with existing records, the first launch is backdated by one day
			if(DataBaseHelper.getHelper(context).getTotalResultCount()>0){
				value = value - MILLISECONDS_IN_DAY;
			}
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("app_first_launch_at", value).apply();
		}
	}
	
	public static boolean isTemporaryFix1935AlreadyLaunched(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tempfix_1935", false);
	}

	public static void setTemporaryFix1935AlreadyLaunched(Context context, Boolean alreadyLaunched) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tempfix_1935", alreadyLaunched).apply();
	}

	public static int converFromBooleanToInt(boolean value) {
        int ret = 0;
        if (value) {
                ret = 1;
        }
        return ret;
	}
    
	/**
	 * 0.39370079 is 1 / 2.54; 10 cm gives about 3.937 in.
	 */
	public static double cmToInches(double theCMValue) {
        return theCMValue * 0.39370079;
	}
    
	/**
	 * Feet times 30.48 plus inches times 2.54; 5 ft 10 in gives 152.4 + 25.4 = 177.8 cm.
	 */
	public static double inchesToCm(double theFeetValue, double theInchesValue) {
        return (theFeetValue * 30.48) + (theInchesValue * 2.54);
	}
    
	/**
	 * 0.0328084 feet per cm, truncated toward zero; 177.8 cm gives 5.833, so 5.
	 */
	public static int getFeetFromCmHeight(double theCMValue) {
        return (int) (theCMValue * 0.0328084);
	}
    
	/**
	 * Subtracts the whole feet, converted back to cm, and turns the rest into inches rounded to
	 * one decimal. For 177.8 cm this gives 5 ft, about 152.4 cm, leaving 25.4 cm, which is 10.0
	 * in.
	 */
	public static double getInchesFromCmHeight(double theCmValue){
        int currFeet = (int) (theCmValue * 0.0328084);
        double inches = (theCmValue - (currFeet / 0.0328084)) * 0.39370079;
        return Math.round(inches * 10.0) / 10.0f;
	}
    
	/**
	 * 5 ft 10 in gives 60 + 10 = 70.
	 */
	public static double feetToInches(double theFeetValue, double theInchesValue){
        return (theFeetValue * 12) + theInchesValue;
	}
    
	/**
	 * Uses the root of external storage when its state is "mounted"; otherwise it uses the app's
	 * internal files directory.
	 */
	public static String getWritableStorage(Context context) {
		String path;

		if (Environment.getExternalStorageState().equals("mounted")) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			path = context.getFilesDir().getAbsolutePath();
		}

		return path;
	}
	
	/**
	 * Schedules the package's launch intent through AlarmManager 4 seconds ahead, then finishes
	 * the activity and ends the process. The alarm, which outlives the process, starts the app
	 * again.
	 */
	public static void launchRestartApplication(Activity activity){
		Intent mStartActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent mPendingIntent = PendingIntent.getActivity(activity, 0,
		mStartActivity, 0);
		AlarmManager mgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 4000, mPendingIntent);
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
		System.exit(0);
	}
	
	/**
	 * Returns the text of the first child node of the first descendant with the given tag. Returns
	 * null if there is no such element.
	 */
	private String getTextValue(Element ele, String tagName) {
		String textVal = null;
		NodeList nl = ele.getElementsByTagName(tagName);
		if (nl != null && nl.getLength() > 0) {
			Element el = (Element) nl.item(0);
			textVal = el.getFirstChild().getNodeValue();
		}
		return textVal;
	}
	
	/**
	 * Reads with the platform default charset and adds "\n" after each line, so CRLF line ends
	 * become LF and non-empty input always ends with a newline. The input stream is closed even if
	 * reading fails.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} finally {
			is.close();
		}
		return sb.toString();
	}
	
	public static boolean isValidEmailAddress(String str) {
		// Requires the whole string to match the platform email pattern, not just part of it.
		return Patterns.EMAIL_ADDRESS.matcher(str).matches();
	}
	
	/**
	 * Local midnight, in the default time zone, of the day that contains millis.
	 */
	public static long getStartofDate(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();

	}
	
	/**
	 * The last millisecond, 23:59:59.999 local time, of the day that contains millis.
	 */
	public static long getEndofDate(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTimeInMillis();

	}
	
	/**
	 * Formats "v" + versionName + "." + versionCode. For example, name "2.1" with code 45 gives
	 * "v2.1.45". Returns "N/A" if the package is not found.
	 */
	public static String getFullAppVersion(Context context){
		String version = "N/A";
		try {
			version = "v" + context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;

			version = version + "." +  context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	public static void copyStream(InputStream is, OutputStream os) throws Exception {
		BufferedInputStream bis = new BufferedInputStream(is);
		BufferedOutputStream bos = new BufferedOutputStream(os);
		byte[] buff = new byte[8 * 1024];

		int size = 0;
		// Copies in 8 KiB chunks until read returns 0 or -1. Closes both streams, which flushes
		// the output, also when the copy fails.
		try {
			while ((size = bis.read(buff)) > 0) {
				bos.write(buff, 0, size);
			}
		} finally {
			bis.close();
			bos.close();
		}
	}
	
	/**
	 * Opens the file named packageName + "_preferences", the same file PreferenceManager's default
	 * preferences use. From Honeycomb on, multi-process mode is added so values written by another
	 * process are reloaded.
	 */
	public static SharedPreferences getSharedPreferences(Context c) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return c.getSharedPreferences(c.getPackageName() + "_preferences",
					Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		} else {
			return c.getSharedPreferences(c.getPackageName() + "_preferences",
					Context.MODE_PRIVATE);
		}
	}
	
	/**
	 * Dosage choices as display strings, in ascending order after the first entry.
	 */
	private static final String[] DOSAGES_LIST = new String[] {"", "0.5", "1", "1.5", "2", "3", "4", "5"};
	
	/**
	 * Ascending duration choices, from 30 up to 36 * 60 * 60.
	 */
	private static final Integer[] DURATION_LIST = new Integer[] {
		30, 1 * 60, 5 * 60, 10 * 60, 30 * 60, 1 * 60 * 60, 2 * 60 * 60, 4 * 60 * 60, 8 * 60 * 60, 12 * 60 * 60, 24 * 60 * 60, 36 * 60 * 60
	};
}
