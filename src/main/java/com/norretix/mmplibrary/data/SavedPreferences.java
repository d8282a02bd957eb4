/*
 * Persists the last sync time and the pro flag as user data on the first device account of the
 * app's account type, not in shared preferences. Each key has the package name appended, so
 * different packages using the same account keep separate values. Without such an account the
 * getters return 0 or false and the setters write nothing.
 */
package com.norretix.mmplibrary.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class SavedPreferences {
    private static String TAG = SavedPreferences.class.getSimpleName();
    private static final String KEY_LASTSYNC = "last_synced";
    private static final String KEY_PRO_ENABLED = "enable_pro";

    /* returns long value to last updated. returns 0 if not set*/
    public static long getLastUpdated(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accArr = am.getAccountsByType("com.calrinor.mmp.account");

        if (accArr.length > 0 && accArr[0].type.equals("com.calrinor.mmp.account")) {
            String lastsyncdate = am.getUserData(accArr[0], KEY_LASTSYNC + context.getPackageName());
            if (lastsyncdate != null && !lastsyncdate.equals("")) {
                return Long.parseLong(lastsyncdate);
            }
        }
        return 0;
    }

    public static void setLastUpdated(Context context, long timestamp) {
        AccountManager am = AccountManager.get(context);
        Account[] accArr = am.getAccountsByType("com.calrinor.mmp.account");
        if (accArr.length > 0 && accArr[0].type.equals("com.calrinor.mmp.account")) {
            am.setUserData(accArr[0], KEY_LASTSYNC + context.getPackageName(), String.valueOf(timestamp));
        }
    }

    /**
     * The value is stored as "1" or "0"; only "1" reads as true, and a missing value reads as
     * false.
     */
    public static boolean getProEnabled(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accArr = am.getAccountsByType("com.calrinor.mmp.account");

        if (accArr.length > 0 && accArr[0].type.equals("com.calrinor.mmp.account")) {
            String proenabled = am.getUserData(accArr[0], KEY_PRO_ENABLED + context.getPackageName());
            if (proenabled != null) {
                return proenabled.equals("1");
            }
        }
        return false;
    }

    public static void setProEnabled(Context context, boolean enabled) {
        AccountManager am = AccountManager.get(context);
        Account[] accArr = am.getAccountsByType("com.calrinor.mmp.account");
        if (accArr.length > 0 && accArr[0].type.equals("com.calrinor.mmp.account")) {
            am.setUserData(accArr[0], KEY_PRO_ENABLED + context.getPackageName(), enabled?"1":"0");
        }
    }
}
