/*
 * Base of the screens that edit user data: the back key and up navigation both ask isChanged
 * first, and only when it says yes do they show a save-or-discard dialog before leaving.
 * Subclasses supply the change tracking by overriding isChanged, saveChanges and clearChanges, and
 * supply onAfterSync. With the defaults nothing counts as changed, so back and up simply leave.
 */
package com.calrinor.mmp.sync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;

import com.calrinor.mmp.R;

/**
 * Base of the screens that change the user's data: it asks before unsaved changes are dropped,
 * navigates up, and syncs the changes with the server.
 */
public abstract class SyncableActivity extends ActionBarActivity {

	/**
	 * Runs once a sync has finished (or was not needed).
	 */
	public abstract void onAfterSync();

	/**
	 * Default of no changes, so a subclass that keeps none never sees the dialog.
	 */
	public boolean isChanged() {
		return false;
	}

	public void saveChanges() {
	}

	public void clearChanges() {
	}

	/**
	 * Sends the local changes to the server and takes the server's back, then calls onAfterSync.
	 */
	public void doSyncOnChanges() {
		AccountsUtil.syncCTRL(this, false);
	}

	/**
	 * The discard path of the back key leaves through here, so a subclass can override how it
	 * closes.
	 */
	public void finishActivity() {
		finish();
	}

	public void onUpPressed() {
		if (isChanged())
			confirmSaveWithoutChanges(true);
		else
			executeUpCommand(false);
	}

	/**
	 * Only a changed screen is held back; otherwise the platform's normal back handling runs.
	 */
	@Override
	public void onBackPressed() {
		if (isChanged())
			confirmSaveWithoutChanges(false);
		else
			super.onBackPressed();
	}

	protected void confirmSaveWithoutChanges(boolean isUpNavigation) {
		confirmSaveWithoutChanges(isUpNavigation, R.string.save_changes_confirmation);
	}

	/**
	 * Asks whether to save the changes: yes saves, no drops them and leaves (up or closed),
	 * cancel stays.
	 */
	protected void confirmSaveWithoutChanges(final boolean isUpNavigation, int messageId) {
		// Not cancelable, so touching outside or pressing back cannot close it without one of the
		// three choices. Yes only saves and leaves the screen open. Cancel has no listener and
		// just closes the dialog.
		new AlertDialog.Builder(this).setMessage(messageId).setCancelable(false)
				.setPositiveButton(R.string.yes_button_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						saveChanges();
					}
				})
				.setNegativeButton(R.string.no_button_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						clearChanges();
						if (isUpNavigation)
							executeUpCommand(true);
						else
							finishActivity();
					}
				}).setNeutralButton(R.string.cancel_button_text, null).create().show();
	}

	/**
	 * Goes up to the parent screen the manifest names, or closes this one when none is named.
	 */
	protected void executeUpCommand(boolean changesDropped) {
		// A null intent means the manifest names no parent activity, so the screen simply
		// finishes.
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		if (upIntent == null)
			finish();
		else
			NavUtils.navigateUpTo(this, upIntent);
	}
}
