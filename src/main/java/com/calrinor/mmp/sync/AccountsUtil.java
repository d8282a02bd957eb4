package com.calrinor.mmp.sync;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Static helpers over the user's account and the sync state kept with it.
 */
public class AccountsUtil {

	public static final String ACCOUNT_TYPE = "com.calrinor.mmp.account";

	private static final String KEY_LAST_UPDATED_CUSTOM_LISTS = "last_updated_custom_lists";

	/**
	 * When the custom lists last changed (ms), so a sync knows to send them.
	 */
	public static long getLastUpdatedCustomLists(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_UPDATED_CUSTOM_LISTS, 0);
	}

	public static void setLastUpdatedCustomLists(Context context, long time) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_LAST_UPDATED_CUSTOM_LISTS, time).commit();
	}
}
