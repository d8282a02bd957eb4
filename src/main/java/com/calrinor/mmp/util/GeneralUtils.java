/*
 * Formats dates and times for display with the device's locale and time zone. It takes the display
 * format from the platform settings, and for long dates from the screen size.
 */
package com.calrinor.mmp.util;

import android.content.Context;
import android.content.res.Configuration;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Date;

/**
 * The app's dates and times as shown: in the device's time zone. The library's GeneralUtils (the
 * rest of this class) formats in UTC, as its records carry their own time offset.
 */
public class GeneralUtils extends com.norretix.mmplibrary.data.GeneralUtils {

	public static String formatDateLong(Context context, Date date) {
		// Only the screen-size bits of screenLayout are kept, so they can be compared with the
		// SCREENLAYOUT_SIZE constants.
		int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Small screens get the shorter LONG style and all other sizes get FULL; both use the
		// default locale.
		return DateFormat.getDateInstance(screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL ? DateFormat.LONG : DateFormat.FULL)
				.format(date);
	}

	public static String formatDate(Context context, Date date) {
		return android.text.format.DateFormat.getMediumDateFormat(context).format(date);
	}

	public static String formatTime(Context context, Date date) {
		return android.text.format.DateFormat.getTimeFormat(context).format(date);
	}

	/**
	 * The day (month from 0) in English, as "Mar 5, 2020".
	 */
	public static String getEngFormatDate(int year, int month, int day) {
		// GregorianCalendar counts months from 0, so month 2 is March. The English locale fixes
		// the text no matter what the device language is.
		return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH).format(new GregorianCalendar(year, month, day).getTime());
	}
}
