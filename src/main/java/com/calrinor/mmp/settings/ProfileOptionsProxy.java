package com.calrinor.mmp.settings;

import com.calrinor.mmp.sync.UserProfile;

/**
 * The profile being edited on the profile screens, before it is saved to the account.
 */
public class ProfileOptionsProxy {

	/** The profile being edited; null when no edit is open. */
	public static UserProfile tempProfile;

	/** Whether the last edit was saved. */
	public static boolean isSaved;
}
