package com.calrinor.mmp.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The library's general helpers, with the app's dates and times shown in the device's time zone:
 * the app keeps real instants, where the library formats times it has already shifted to UTC.
 */
public class GeneralUtils extends com.norretix.mmplibrary.data.GeneralUtils {

	public static String formatDate(Context context, Date date) {
		return android.text.format.DateFormat.getMediumDateFormat(context).format(date);
	}

	public static String formatDateLong(Context context, Date date) {
		return SimpleDateFormat.getDateInstance(DateFormat.FULL).format(date);
	}

	public static String formatTime(Context context, Date date) {
		return android.text.format.DateFormat.getTimeFormat(context).format(date);
	}
}
