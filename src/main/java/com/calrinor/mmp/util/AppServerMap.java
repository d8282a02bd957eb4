/*
 * Translates filter comparison operators between the app's form and the server's through one fixed
 * pair table, searched in order in either direction.
 */
package com.calrinor.mmp.util;

/**
 * Filter operators as the app stores them and as the server reads them.
 */
public class AppServerMap {

	/**
	 * Each pair is app form, then server form. Only equality differs: "==" in the app is "=" on
	 * the server.
	 */
	private static final String[][] OPERATORS = { { "==", "=" }, { ">", ">" }, { "<", "<" }, { ">=", ">=" }, { "<=", "<=" },
			{ "><", "><" } };

	/**
	 * The server's form of an app operator, or null when it has none.
	 */
	public static String getServerValue(String appOperator) {
		for (String[] pair : OPERATORS) {
			if (pair[0].equals(appOperator))
				return pair[1];
		}
		return null;
	}

	/**
	 * The app's form of a server operator, or null when the app does not know it.
	 */
	public static String getAppValue(String serverOperator) {
		// Example: "=" gives "==". A null input matches no pair and gives null.
		for (String[] pair : OPERATORS) {
			if (pair[1].equals(serverOperator))
				return pair[0];
		}
		return null;
	}
}
