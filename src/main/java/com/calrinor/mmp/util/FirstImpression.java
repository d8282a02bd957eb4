/*
 * Shows a one-time, non-cancelable message after the user's first record and records in default
 * shared preferences that it was seen. The caller's listener is what continues the flow, called
 * either at once or when OK is pressed.
 */
package com.calrinor.mmp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calrinor.mmp.R;
import com.calrinor.mmp.sync.SyncableActivity;

/**
 * The app's word to a new user after their first record (shown once per install) and after they
 * fill in their profile.
 */
public class FirstImpression {

	public interface OnCompletedListener {
		void onCompleted();
	}

	/**
	 * Key in the default shared preferences; it is missing, and so read as false, until the
	 * message has been accepted.
	 */
	private static final String KEY_FIRST_RECORD_SHOWN = "first_record_shown";

	/**
	 * After the first record, shows the first-record message and carries on (listener) once the user
	 * has read it; after later records carries on at once.
	 */
	public static void afterFirstRecordCreated(Activity activity, final OnCompletedListener listener) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Once the flag is set, later records skip the dialog and continue on the calling thread.
		if (prefs.getBoolean(KEY_FIRST_RECORD_SHOWN, false)) {
			listener.onCompleted();
			return;
		}
		new AlertDialog.Builder(activity).setMessage(R.string.first_record_message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The flag is written synchronously before the listener runs, so a record
						// created from within the listener does not show the message again.
						prefs.edit().putBoolean(KEY_FIRST_RECORD_SHOWN, true).commit();
						listener.onCompleted();
					}
				}).create().show();
	}

	/**
	 * After the profile was saved with the given completeness; carries on (listener) at once.
	 */
	public static void afterProfileFilled(SyncableActivity activity, int completeness, OnCompletedListener listener) {
		// Calls the listener immediately, whatever the completeness.
		listener.onCompleted();
	}
}
