/*
 * Gives JavaScript, through React Native's bridge, access to data kept on the native side: whether
 * a stored device id exists, the account's auth token and username, and an export of all pain
 * records, field preferences and the user profile as one JSON file. Each @ReactMethod answers
 * through its Promise. getToken uses the listener path of getUserToken, which asks AccountManager
 * asynchronously. The constructor hands the context to the two translators before any export can
 * run. The static helpers read the first account of one account type and the package's default
 * preferences file.
 */
package com.norretix.mmplibrary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norretix.mmplibrary.data.AccountsUtil;
import com.norretix.mmplibrary.data.DataBaseHelper;
import com.norretix.mmplibrary.data.PainManagementProxy;
import com.norretix.mmplibrary.data.UserProfile;
import com.norretix.mmplibrary.data.apiobject.ApiContentUserPreferencesRecord;
import com.norretix.mmplibrary.data.apiobject.ApiRecord;
import com.norretix.mmplibrary.data.apitranslator.ApiRecordToPainRecord;
import com.norretix.mmplibrary.data.apitranslator.ApiRecordToUserProfile;
import com.norretix.mmplibrary.data.apitranslator.ApiUserPrefsToPainRecord;
import com.norretix.mmplibrary.data.dao.PainRecord;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.gson.EmptyArraySerializer;
import com.norretix.mmplibrary.data.gson.RecordSerializer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class UpgradeModule extends ReactContextBaseJavaModule {
    private static final String REACT_CLASS = "UpgradeModule";

    /**
     * Sets the context statically on both translators; getRecords relies on this having run before
     * it calls toApiRecord and toApiUserPreferences.
     */
    public UpgradeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        ApiRecordToPainRecord.setContext(reactContext);
        ApiUserPrefsToPainRecord.setContext(reactContext);
    }

    /**
     * @return the name of this module. This will be the name used to {@code require()} this module
     * from javascript.
     */
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Resolves true only when the default preferences hold a DEVICE_ID long other than -1. Because
     * -1 is also the fallback for a missing key, an absent id and a stored -1 both give false.
     */
    @ReactMethod
    public void isUpgrade(Promise promise) {
        boolean val = false;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
        if (sharedPref.getLong("DEVICE_ID", -1) != -1)
            val = true;

        promise.resolve(val);
    }

    /**
     * Always takes the listener path of getUserToken, so the promise resolves later from the
     * AccountManager callback. It resolves with null when no account exists or the request fails.
     */
    @ReactMethod
    public void getToken(final Promise promise) {
        getUserToken(getReactApplicationContext(), new OnTokenRetrievedListener() {
            @Override
            public void onRetrieved(String token) {
                promise.resolve(token);
            }
        });
    }

    /**
     * Resolves the username user data of the first account, or the text "loading..." when there is
     * none.
     */
    @ReactMethod
    public void getUsername(Promise promise) {
        promise.resolve(getAccountName(getReactApplicationContext()));
    }

    /**
     * Builds the export in a fixed order: every stored pain record as an ApiRecord, then one
     * user-preferences object from the flagged fields, then the user profile only if an account
     * exists. The list is raw so these different types can share it.
     */
    @ReactMethod
    public void getRecords(Promise promise) {
        // Every List goes through EmptyArraySerializer and every ApiRecord subtype through
        // RecordSerializer, which is given its own plain Gson instance.
        final Gson gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(List.class, new EmptyArraySerializer())
                .registerTypeHierarchyAdapter(ApiRecord.class, new RecordSerializer(new Gson()))
                .create();

        List<PainRecord> painRecordList = PainManagementProxy.getInstance(getReactApplicationContext()).getRecordList();
        List apiRecordList = new ArrayList<>();

        Map<ApiContentUserPreferencesRecord.ApiFieldObject, IBaseDataAware> fieldsList =
                DataBaseHelper.getHelper(getReactApplicationContext()).getFieldsListWithFlag();

        for (PainRecord painRecord : painRecordList) {
            apiRecordList.add(ApiRecordToPainRecord.toApiRecord(painRecord));
        }

        apiRecordList.add(ApiUserPrefsToPainRecord.toApiUserPreferences(fieldsList));

        // Add UserProfile
        UserProfile userProfile = AccountsUtil.getUserProfile(getReactApplicationContext());
        // getUserProfile returns null without an account, and the export then ends with the
        // preferences object.
        if (userProfile != null) {
            apiRecordList.add(ApiRecordToUserProfile.toApiObject(userProfile));
        }

        String json = gson.toJson(apiRecordList);
        // nextInt() % 100000000 keeps the sign of nextInt, so names run from -99999999 to
        // 99999999. For example, 1234567890 gives "34567890.txt" and -1234567890 gives
        // "-34567890.txt".
        String filename = (new Random()).nextInt()%100000000 + ".txt";
        // openFileOutput writes inside getFilesDir(), so file names the one written below.
        File file = new File(getReactApplicationContext().getFilesDir(),filename);
        // On FileNotFoundException nothing is written, and the promise still resolves with the
        // path.
        try {
            PrintWriter out = new PrintWriter(getReactApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE));
            out.write(json);
            out.close();
        } catch (FileNotFoundException e) {
        }
        System.gc();
        promise.resolve(file.getAbsolutePath());

    }

    public String getEncryptionKey() {
        return UpgradeModule.getEncryptionKey(getReactApplicationContext());
    }

    /**
     * Unlike AccountsUtil.getAccountName, this returns "loading..." rather than "null" when no
     * account exists. The stored username itself may still be null.
     */
    public static String getAccountName(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(AccountsUtil.ACCOUNT_TYPE);
        if (accounts.length > 0 && accounts[0].type.equals(AccountsUtil.ACCOUNT_TYPE)) {

            return am.getUserData(accounts[0], AccountsUtil.KEY_USERNAME);
        } else {
            return "loading...";
        }
    }

    /**
     * Returns null when the preferences hold no "key" entry.
     */
    public static String getEncryptionKey(Context context) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        return sharedPref.getString("key", null);
    }

    public static SharedPreferences getSharedPreferences(Context context) {

        // packageName + "_preferences" is the file that
        // PreferenceManager.getDefaultSharedPreferences opens, so isUpgrade and getEncryptionKey
        // read the same file. MODE_MULTI_PROCESS asks for the file to be reloaded when another
        // process has changed it.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Works in two modes. With a null listener it blocks the calling thread on
     * blockingGetAuthToken and returns the token, or null on any of the three caught exceptions.
     * With a listener it starts an asynchronous request, returns null at once, and delivers the
     * token only through the listener. The account type literal equals AccountsUtil.ACCOUNT_TYPE.
     */
    private String getUserToken(Context context, final OnTokenRetrievedListener callback) {
        AccountManager am = AccountManager.get(getReactApplicationContext());
        Account[] accounts = am.getAccountsByType("com.calrinor.mmp.account");
        // Without an account the listener is still called, with null, so a waiting promise
        // resolves.
        if (accounts.length == 0) {
            if (callback != null) {
                callback.onRetrieved(null);
            }
            return null;
        }
        if (callback == null) {
            try {
                return am.blockingGetAuthToken(accounts[0], "auth", true);
            } catch (OperationCanceledException e) {
            } catch (IOException e) {
            } catch (AuthenticatorException e) {
            }
        }
        else {
            AccountManagerCallback<Bundle> aCallback = callback == null ? null :
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(final AccountManagerFuture<Bundle> future) {
                            try {
                                // No Activity is passed, so when the authenticator needs the user
                                // the bundle carries an intent instead of a token.
                                // getString("authtoken") then yields null, and the listener gets
                                // null.
                                String token = future.getResult().getString("authtoken");
                                callback.onRetrieved(token);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure of getResult, such as a cancelled or failed request,
                                // still calls the listener once, with null.
                                callback.onRetrieved(null);
                            }
                        }
                    };

            // Both branches request the "auth" token type for the first account with a null
            // Handler, so the callback runs on the main thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                am.getAuthToken(accounts[0], "auth", null, null, aCallback, null);
            else
                am.getAuthToken(accounts[0], "auth", false, aCallback, null);
        }
        return null;
    }

    /**
     * onRetrieved is called once for each getUserToken call made with a listener.
     */
    public interface OnTokenRetrievedListener {

        /**
         * @param token is null in case of some problem
         */
        void onRetrieved(String token);
    }

}
