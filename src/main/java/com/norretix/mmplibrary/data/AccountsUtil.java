/*
 * Reads and writes the app's data on its AccountManager account: auth token, username, email, user
 * id, device id, a per-package credits count and a JSON user profile. It also controls automatic
 * sync for a content authority chosen from the package name. Most methods look up accounts of
 * ACCOUNT_TYPE and act on the first one only, doing nothing or returning a fallback when there is
 * none. createAccount stores these values together, turns sync on and broadcasts a login. The
 * encryption key is kept in the shared preferences returned by Util instead.
 */
package com.norretix.mmplibrary.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norretix.mmplibrary.data.apiobject.ApiUserObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccountsUtil {

    /**
     * Every account lookup in this class filters on this type, and UpgradeModule filters on the
     * same one.
     */
    public static final String ACCOUNT_TYPE = "com.calrinor.mmp.account";
    public static final String KEY_USERNAME = "keyusername";
    public static final String KEY_USER_ID = "keyuserid";
    public static final String KEY_EMAIL = "keyemail";
    /**
     * Stored with the package name appended, so each app package keeps its own count.
     */
    public static final String KEY_CREDITS_COUNT = "creditscount";
    public static final String KEY_SURVEY_TIMESTAMP = "acceptTime";
    public static final String KEY_REMINDER_TIMESTAMP = "reminderTime";
    public static final String KEY_DEVICEID = "deviceid";
    public static final int REQUEST_CREATE_ACCOUNT = 551;

    private static final String KEY_USER_PROFILE = "key_user_profile";
    private static final String TAG = AccountsUtil.class.getSimpleName();


    public static String getAccountAuthority(Context context)
    {
        // Picks the authority by substring. A package name containing "full" anywhere gives
        // "com.calrinor.mmp.content", and any other name gives the ".lite" authority. isSynced and
        // setSynced use the result, so the two variants keep separate sync flags.
        return context.getPackageName().contains("full") ? "com.calrinor.mmp.content" : "com.calrinor.mmp.content.lite";
    }

    /**
     * Reuses the first existing account of this type, keeping its name even if u.username differs,
     * or creates one named by u.username. For an existing account addAccountExplicitly returns
     * false, and the token and user data below are still written onto it.
     */
    public static void createAccount(Context context, ApiUserObject u, String deviceId)
    {

        AccountManager mgr = AccountManager.get(context);
        Account accounts[] = mgr.getAccountsByType(ACCOUNT_TYPE);
        Account myAcct = null;
        if (accounts.length > 0) {
            myAcct = accounts[0];
        }
        else {
            myAcct = new Account(u.username, ACCOUNT_TYPE);
        }
        mgr.addAccountExplicitly(myAcct, u.password, null);
        mgr.setAuthToken(myAcct, "auth", u.token);
        mgr.setUserData(myAcct, KEY_USERNAME, u.username);
        mgr.setUserData(myAcct, KEY_EMAIL, u.email);
        mgr.setUserData(myAcct, KEY_DEVICEID, deviceId);
        // setUserData takes strings, so the id is stored as text and getAccountUserId returns it
        // as a String.
        mgr.setUserData(myAcct, KEY_USER_ID, String.valueOf(u.user_id));
        if (context == null) return;
        // Sync is enabled only after the account data is stored. The "USER_LOGGED_IN" broadcast
        // then goes to any registered receiver.
        setSynced(context, true);
        Intent userLoggedInIntent = new Intent();
        userLoggedInIntent.setAction("USER_LOGGED_IN");
        context.sendBroadcast(userLoggedInIntent);
    }

    /**
     * Only refreshes an existing account. With a null u or no account of this type it does
     * nothing. Unlike createAccount, it neither stores a device id nor touches sync.
     */
    public static void updateAccount(Context context, ApiUserObject u)
    {
        if (u == null) return;
        AccountManager mgr = AccountManager.get(context);
        Account accounts[] = mgr.getAccountsByType(ACCOUNT_TYPE);
        Account myAcct = null;
        if (accounts.length > 0) {
            myAcct = accounts[0];
            mgr.setAuthToken(myAcct, "auth", u.token);
            mgr.setUserData(myAcct, KEY_USER_ID, u.user_id);
            mgr.setUserData(myAcct, KEY_USERNAME, u.username);
            mgr.setUserData(myAcct, KEY_EMAIL, u.email);
        }
    }

    /**
     * Returns false when no account exists; otherwise returns the automatic-sync flag for the
     * authority chosen by getAccountAuthority.
     */
    public static boolean isSynced(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if(accounts.length > 0 && accounts[0].type.equals(AccountsUtil.ACCOUNT_TYPE)) {
            return ContentResolver.getSyncAutomatically(accounts[0], getAccountAuthority(context));
        }
        return false;
    }

    /**
     * Without an account the call is ignored, so calling it before createAccount has no effect.
     */
    public static void setSynced(Context context, boolean synced) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if(accounts.length > 0 && accounts[0].type.equals(AccountsUtil.ACCOUNT_TYPE)) {
            ContentResolver.setSyncAutomatically(accounts[0], getAccountAuthority(context), synced);
        }
    }

    /**
     * Returns the text "null" when no account exists, but a real null when the account has no
     * username data.
     */
    public static String getAccountName(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if(accounts.length > 0 && accounts[0].type.equals(AccountsUtil.ACCOUNT_TYPE)) {
            Account account = accounts[0]; // assuming there's just one account
            return am.getUserData(account, AccountsUtil.KEY_USERNAME);
        }
        return "null";
    }

    public static void setAccountName(Context context, String name) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if(accounts.length > 0 && accounts[0].type.equals(AccountsUtil.ACCOUNT_TYPE)) {
            Account account = accounts[0]; // assuming there's just one account
            am.setUserData(account, AccountsUtil.KEY_USERNAME, name);
        }
    }

    /**
     * Same fallbacks as getAccountName: the text "null" without an account, a real null when the
     * key is unset.
     */
    public static String getAccountUserId(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if(accounts.length > 0 && accounts[0].type.equals(AccountsUtil.ACCOUNT_TYPE)) {
            Account account = accounts[0]; // assuming there's just one account
            return am.getUserData(account, AccountsUtil.KEY_USER_ID);
        }
        return "null";
    }

    public static void setAccountEmail(Context context, String email) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if(accounts.length > 0 && accounts[0].type.equals(AccountsUtil.ACCOUNT_TYPE)) {
            Account account = accounts[0]; // assuming there's just one account
            am.setUserData(account, AccountsUtil.KEY_EMAIL, email);
        }
    }

    /**
     * Same fallbacks as getAccountName, applied to the device id that createAccount stored.
     */
    public static String getDeviceId(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if(accounts.length > 0 && accounts[0].type.equals(AccountsUtil.ACCOUNT_TYPE)) {
            Account account = accounts[0]; // assuming there's just one account
            return am.getUserData(account, AccountsUtil.KEY_DEVICEID);
        }
        return "null";
    }

    /**
     * Unlike the other getters, a missing email also becomes the text "null", so this method never
     * returns a real null.
     */
    public static String getAccountEmail(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if(accounts.length > 0 && accounts[0].type.equals(AccountsUtil.ACCOUNT_TYPE)) {
            Account account = accounts[0]; // assuming there's just one account
            String email = am.getUserData(account, AccountsUtil.KEY_EMAIL);
            if (email == null) {
                return "null";
            }
            else {
                return email;
            }
       }
        return "null";
    }

    /**
     * Scans accounts of every type, not just ACCOUNT_TYPE, and keeps names that contain "@". The
     * HashSet drops duplicates, so the same address under two account types gives one entry, and
     * the order of the result is not defined.
     */
    public static List<String> getDeviceAccounts(Context context){
        Set<String> emailSet = new HashSet<>();
        AccountManager am = AccountManager.get(context);
        Account[]  accounts = am.getAccounts();
        String possibleEmail;
        for (Account account : accounts) {
            possibleEmail = account.name;
            if (possibleEmail.contains("@")){
                emailSet.add(possibleEmail);

            }
        }
        return new ArrayList<>(emailSet);
    }

    /**
     * True exactly when at least one account of ACCOUNT_TYPE exists.
     */
    public static boolean isUserExist(Context context)
    {
        AccountManager mgr = AccountManager.get(context);
        Account accounts[] = mgr.getAccountsByType(ACCOUNT_TYPE);
        if ((accounts.length > 0) && (accounts[0].type.equals(AccountsUtil.ACCOUNT_TYPE))) return true;
        return false;
    }

    /**
     * For example, count 5 in package "a.b" is stored as "5" under the key "creditscounta.b".
     */
    public static void setCreditsCount(Context context, int count)
    {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if(accounts.length > 0 && accounts[0].type.equals(AccountsUtil.ACCOUNT_TYPE)) {
            Account account = accounts[0]; // assuming there's just one account
            am.setUserData(account, AccountsUtil.KEY_CREDITS_COUNT + context.getPackageName(), String.valueOf(count));
        }
    }

    public static int getCreditsCount(Context context)
    {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if(accounts.length > 0 && accounts[0].type.equals(AccountsUtil.ACCOUNT_TYPE)) {
            Account account = accounts[0]; // assuming there's just one account
            String dataCount = am.getUserData(account, AccountsUtil.KEY_CREDITS_COUNT + context.getPackageName());
            // Missing or empty data gives -1, the same as having no account. Any other text must
            // parse as an int, or parseInt throws NumberFormatException.
            return (dataCount == null || dataCount.equals("")) ? -1 : Integer.parseInt(dataCount);
        }

        return -1;
    }

    /**
     * Returns null without an account. With one, it starts from a blank profile, replaces it with
     * the stored JSON when present, then overwrites both rated flags from Util on every call, so
     * stored values of those two fields never come back.
     */
    public static UserProfile getUserProfile(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        UserProfile userProfile = new UserProfile();

        if(accounts.length > 0 && accounts[0].type.equals(AccountsUtil.ACCOUNT_TYPE)) {
            Account account = accounts[0];
            String dataUserProfile = am.getUserData(account, AccountsUtil.KEY_USER_PROFILE);

            if(dataUserProfile != null && !dataUserProfile.equals("")) {
                userProfile = UserProfile.userProfileFromJson(dataUserProfile);
            }

            userProfile.android_pro_rated = Util.getRateMeProRated(context);
            userProfile.android_lite_rated = Util.getRateMeLiteRated(context);

            return userProfile;
        }

        return null;
    }

    /**
     * Stores the whole profile as JSON under the private key. With no account the profile is
     * dropped.
     */
    public static void setUserProfile(Context context, UserProfile userProfile) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if(accounts.length > 0 && accounts[0].type.equals(AccountsUtil.ACCOUNT_TYPE)) {
            Account account = accounts[0];
            am.setUserData(account, AccountsUtil.KEY_USER_PROFILE, UserProfile.userProfileToJson(userProfile));
        }
    }

    public String encryption_key;
    public static void saveEncryptionKey(Context context, String key){


        SharedPreferences sharedPref = Util.getSharedPreferences(context);
        // commit writes synchronously on the calling thread.
        sharedPref.edit().putString("key", key).commit();

    }
    /**
     * Returns null when no key has been saved.
     */
    public static String getEncryptionKey(Context context){
        SharedPreferences sharedPref = Util.getSharedPreferences(context);
        return sharedPref.getString("key", null);

    }
}
