/*
 * Keeps the signed-in user's account in AccountManager and reads and writes what is stored on it.
 * It also runs syncs on a background thread and shows one shared sync dialog. Per-app values are
 * stored under their key plus the package name, so apps sharing the account keep their own.
 * Without an account, setters do nothing and getters return their default. Only the custom-list
 * time lives in the default shared preferences, so it does not depend on the account.
 */
package com.calrinor.mmp.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.User;
import com.calrinor.mmp.sync.network.JSONParser;
import com.calrinor.mmp.sync.network.NetworkWorker;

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
		// 0 until first set.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_UPDATED_CUSTOM_LISTS, 0);
	}

	public static void setLastUpdatedCustomLists(Context context, long time) {
		// commit writes before returning, so a sync started right after reads the new time.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_LAST_UPDATED_CUSTOM_LISTS, time).commit();
	}

	// The account of the signed-in user (one at most) and what is kept with it; the keys are the
	// ones the later version's library reads.
	public static final String KEY_USERNAME = "keyusername";
	public static final String KEY_EMAIL = "keyemail";
	public static final String KEY_CREDITS_COUNT = "creditscount";
	private static final String KEY_USER_PROFILE = "key_user_profile";
	private static final String KEY_LAST_SYNCED = "last_synced";

	/** Request code of the login screen. */
	public static final int REQUEST_LOGIN = 1;

	private static ProgressDialog progressDialog;

	private static Context progressContext;

	private static Account getAccount(Context context) {
		// Only the first account of the type is used, so every helper here acts on that one
		// account.
		Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
		return accounts.length > 0 ? accounts[0] : null;
	}

	/**
	 * Adds the signed-in user's account (or reuses the one there) with the server's "auth" token.
	 */
	public static void createAccount(Context context, User user) {
		AccountManager manager = AccountManager.get(context);
		Account account = getAccount(context);
		// An existing account is reused as it is: its name and password stay, while the token,
		// user name and e-mail data are written on every call.
		if (account == null) {
			account = new Account(user.username, ACCOUNT_TYPE);
			manager.addAccountExplicitly(account, user.password, null);
		}
		manager.setAuthToken(account, "auth", user.token);
		manager.setUserData(account, KEY_USERNAME, user.username);
		manager.setUserData(account, KEY_EMAIL, user.email);
	}

	public static boolean isUserExist(Context context) {
		return getAccount(context) != null;
	}

	/**
	 * The account's e-mail, or the text "null" when there is none.
	 */
	public static String getAccountEmail(Context context) {
		Account account = getAccount(context);
		String email = account == null ? null : AccountManager.get(context).getUserData(account, KEY_EMAIL);
		// Never returns null, so callers can use the result without a check and compare with
		// "null" to detect absence.
		return email == null ? "null" : email;
	}

	public static void setAccountEmail(Context context, String email) {
		Account account = getAccount(context);
		if (account != null)
			AccountManager.get(context).setUserData(account, KEY_EMAIL, email);
	}

	/**
	 * The report credits last known for this app, or -1 when none are known.
	 */
	public static int getCreditsCount(Context context) {
		Account account = getAccount(context);
		String count = account == null ? null
				: AccountManager.get(context).getUserData(account, KEY_CREDITS_COUNT + context.getPackageName());
		// An empty stored value also counts as unknown, giving -1.
		return count == null || count.equals("") ? -1 : Integer.parseInt(count);
	}

	public static void setCreditsCount(Context context, int count) {
		Account account = getAccount(context);
		if (account != null)
			AccountManager.get(context).setUserData(account, KEY_CREDITS_COUNT + context.getPackageName(), String.valueOf(count));
	}

	/**
	 * The profile kept with the account (an empty one until one is kept), or null without an account.
	 */
	public static UserProfile getUserProfile(Context context) {
		Account account = getAccount(context);
		if (account == null)
			return null;
		String profile = AccountManager.get(context).getUserData(account, KEY_USER_PROFILE);
		// A stored empty string is treated like no profile, giving a fresh UserProfile instead of
		// a parse.
		return profile == null || profile.equals("") ? new UserProfile() : JSONParser.userProfileFromJson(profile);
	}

	public static void setUserProfile(Context context, UserProfile userProfile) {
		Account account = getAccount(context);
		if (account != null)
			AccountManager.get(context).setUserData(account, KEY_USER_PROFILE, JSONParser.userProfileToJson(userProfile));
	}

	/**
	 * When the last sync started (ms), 0 before the first.
	 */
	public static long getLastSynced(Context context) {
		Account account = getAccount(context);
		String time = account == null ? null : AccountManager.get(context).getUserData(account, KEY_LAST_SYNCED + context.getPackageName());
		// Kept as text in the account's user data and parsed back to milliseconds.
		return time == null ? 0 : Long.parseLong(time);
	}

	public static void setLastSynced(Context context, long time) {
		Account account = getAccount(context);
		if (account != null)
			AccountManager.get(context).setUserData(account, KEY_LAST_SYNCED + context.getPackageName(), String.valueOf(time));
	}

	/**
	 * Opens the login screen; it answers RESULT_OK once the account is added, RESULT_CANCELED
	 * when left.
	 */
	public static void showLoginScreen(Activity activity) {
		activity.startActivityForResult(new Intent(activity, LoginActivity.class), REQUEST_LOGIN);
	}

	/**
	 * The dialog shown while a sync runs on the given screen.
	 */
	public static ProgressDialog getProgressDialog(Context context) {
		// One dialog is cached; it is rebuilt when a different context asks for it, since a dialog
		// belongs to the window of the context it was made with.
		if (progressDialog == null || progressContext != context) {
			progressContext = context;
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.sync_progress_message));
			// Not cancelable, so the user cannot dismiss it while the sync thread is still
			// running.
			progressDialog.setCancelable(false);
		}
		return progressDialog;
	}

	/**
	 * Syncs the app's data with the server in the background (with the sync dialog when
	 * showProgress), when there is an account; then the activity's onAfterSync runs, if it is a
	 * SyncableActivity.
	 */
	public static void syncCTRL(final Activity activity, final boolean showProgress) {
		// Without an account no thread is started and afterSync runs at once on the caller's
		// thread, so onAfterSync is still called.
		if (!isUserExist(activity)) {
			afterSync(activity, showProgress);
			return;
		}
		if (showProgress)
			getProgressDialog(activity).show();
		new Thread(new Runnable() {
			public void run() {
				sync(activity);
				// afterSync touches the dialog and the activity, so it is posted back to the main
				// thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						afterSync(activity, showProgress);
					}
				});
			}
		}).start();
	}

	/**
	 * Syncs in the background when there is an account, with nothing waiting for it (the sync a
	 * database upgrade asks for with force_sync_launch).
	 */
	public static void forceSync(final Context context) {
		// No dialog and no callback: the caller is never told when or whether this sync ends.
		if (isUserExist(context))
			new Thread(new Runnable() {
				public void run() {
					sync(context);
				}
			}).start();
	}

	private static void sync(Context context) {
		try {
			NetworkWorker.getInstance(context).sync(ManageMyPainHelper.getInstance().getToken());
		} catch (ServerResponseException e) {
			// A failed sync is only logged; callers go on to afterSync and onAfterSync just as
			// after a successful one.
			Log.e("AccountsUtil", "sync failed: " + e.getMessage());
		}
	}

	private static void afterSync(Activity activity, boolean showProgress) {
		if (showProgress)
			getProgressDialog(activity).dismiss();
		if (activity instanceof SyncableActivity)
			((SyncableActivity) activity).onAfterSync();
	}
}
