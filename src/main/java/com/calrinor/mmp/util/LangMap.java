/*
 * Converts between stored English values and shown labels, and reports the device's language and
 * country.
 */
package com.calrinor.mmp.util;

import java.util.Locale;

/**
 * Maps stored (English) values to the labels shown and back. The app ships English labels only,
 * so both directions give the value itself.
 */
public class LangMap {

	public static String getMap(String value) {
		return value;
	}

	public static String getReverseMap(String label) {
		return label;
	}

	public static String getAppLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The device's country code, or null when none is set.
	 */
	public static String getCountryCode() {
		String country = Locale.getDefault().getCountry();
		// Locale gives an empty string, not null, when no country is set. That is turned into null
		// here so it can be stored as absent.
		return country.length() == 0 ? null : country;
	}
}
