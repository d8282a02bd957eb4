/*
 * Static helpers shared across the library: joining and splitting lists around a marker string,
 * checking connectivity and screen size, formatting dates and times in UTC, converting between
 * PlainDate and a day-month-year text form, and describing the device. The methods keep no state
 * of their own apart from tempGlobalObject, a static slot that any caller can set and read.
 */
package com.norretix.mmplibrary.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.norretix.mmplibrary.data.dao.PainRecord;
import com.norretix.mmplibrary.data.entity.PlainDate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

@SuppressLint("NewApi")
public class GeneralUtils {

	public static final String sepSymbol = "SEPSYMBOL";

	public static boolean isVectorString(final String objectData) {
		return objectData.contains(sepSymbol);
	}

	/**
	 * Each element's toString is followed by the marker, so the elements "a" and "b" give "a",
	 * marker, "b", marker, ending with a marker; an empty vector gives an empty string.
	 */
	public static String convertVectorToString(final Vector<Object> medList) {
		String medicationsList = "";
		for (int i = 0; i < medList.size(); i++) {
			medicationsList += medList.get(i) + sepSymbol;
		}
		return medicationsList;
	}

	/**
	 * String.split drops trailing empty pieces, so the trailing marker left by
	 * convertVectorToString adds no extra element. The list returned by Arrays.asList is
	 * fixed-size, so add and remove throw.
	 */
	public static List<String> convertStringToVector(final String medicationsList) {
		return Arrays.asList(medicationsList.split(sepSymbol));
	}

	public static boolean isInternet(final Context context) {
		final ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as no
		// connection.
		return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}

	public static Point getScreenSize(Context context) {

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		// Display.getSize needs API 13 or later, so older devices read the width and height
		// directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			size.x = display.getWidth();
			size.y = display.getHeight();
		} else {
			Point tempPoint = new Point();
			display.getSize(tempPoint);
			size.x = tempPoint.x;
			size.y = tempPoint.y;
		}
		return size;
	}

	public static String formatDateLong(Context context, Date date) {
		int style = DateFormat.FULL;
		// Get screen size
		int screenLayout = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		// Full style is used on most screens; small screen layouts fall back to the shorter LONG
		// style.
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL)
			style = DateFormat.LONG;

		DateFormat format = SimpleDateFormat.getDateInstance(style);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/**
	 * Formats a Date to JSON acceptable date, separated with word month
	 */
	public static String formatDateToJson(PlainDate date) {
		if (date == null)
			return "";

		// A PlainDate with all three fields zero counts as no date and gives the same empty result
		// as null.
		if (date.day == 0 && date.month == 0 && date.year == 0)
			return "";

		// month is a zero-based index into MONTHS, so day 5 with month 2 gives "5-Mar-" followed
		// by the year; a month outside 0 to 11 throws.
		return date.day + "-" + MONTHS[date.month] + "-" + date.year;

	}

	public static String formatDate(Context context, int year, int month, int date) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Calendar months are zero-based, and set keeps the current time of day, so the date is
		// built at the present hour in UTC.
		c.set(year, month, date);
		return formatDate(context, c.getTime());
	}

	public static String formatDate(Context context, PainRecord record) {
		// The offset is added to the stored instant before formatting in UTC, so an offset that
		// pushes the time past midnight prints the following day.
		long recordTime = record.getRecordTime().getTime() + record.getTimeOffset();
		return formatDate(context, new Date(recordTime));
	}

	public static String formatDate(Context context, Date date) {
		DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public static String formatTime(Context context, Date date) {
		DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public static String formatTimeToString(final int hour, final int minute) {
		int hours = hour;

		// Hours 0 to 11 are AM and 12 to 23 are PM; 13 becomes 1 and 0 becomes 12, so (0, 5) gives
		// "12:05 AM" and (12, 30) gives "12:30 PM".
		final String amPm = hours < 12 ? "AM" : "PM";

		if (hours > 12) {
			/* PM case */

			hours = hours - 12;
		}
		if (hours == 0) {
			hours = 12;
		}

		return hours + ":" + pad(minute) + " " + amPm;
	}

	public static String pad(final int val) {
		// Values under 10 get one leading zero, so 7 gives "07" while 12 stays "12".
		return val >= 10 ? String.valueOf(val) : "0" + String.valueOf(val);
	}

	/**
	 * Convert a string to a PlainDate object
	 */
	public static PlainDate convertToDate(String dateString) {
		if (dateString == null)
			return null;
		if (dateString.length() == 0)
			return new PlainDate();

		// Day, month and year are expected in that order, separated by hyphens; fewer than three
		// parts throws ArrayIndexOutOfBoundsException, and a non-numeric day or year throws
		// NumberFormatException.
		String[] dates = dateString.split("-");
		PlainDate date = new PlainDate();
		date.year = Integer.parseInt(dates[2]);
		try {
			// A numeric month is kept as written, while a name such as "mar" maps
			// case-insensitively to its MONTHS index 2, matching formatDateToJson; an unknown name
			// leaves the month as PlainDate sets it.
			date.month = Integer.parseInt(dates[1]);
		} catch (Exception e) {
			for (int i = 0; i < MONTHS.length; i++) {
				if (dates[1].equalsIgnoreCase(MONTHS[i])) {
					date.month = i;
					break;
				}
			}
		}
		date.day = Integer.parseInt(dates[0]);
		return date;
	}

	private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
			"Nov", "Dec" };

	/**
	 * A temporary object which can be transferred between 2 activities
	 */
	public static Object tempGlobalObject = null;

	public static String getDeviceDetails() {
		StringBuilder sb = new StringBuilder();
		sb.append("BRAND:" + Build.BRAND);
		sb.append(",DEVICE:" + Build.DEVICE);
		// Build.HARDWARE only exists from API 8.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			sb.append(",HARDWARE:" + Build.HARDWARE);
		}
		sb.append(",MANUFACTURER:" + Build.MANUFACTURER);
		sb.append(",MODEL:" + Build.MODEL);
		sb.append(",PRODUCT:" + Build.PRODUCT);
		sb.append(",API:" + Build.VERSION.SDK_INT);
		return sb.toString();
	}
}
