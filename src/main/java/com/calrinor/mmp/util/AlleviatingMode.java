/*
 * Maps an effectiveness spinner label back to its mode number by comparing it with each label
 * string in the app's current language.
 */
package com.calrinor.mmp.util;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;

/**
 * How an alleviating factor counts in a filter or overlay (AlleviatingFactor.mode): 0 not
 * effective, 1 effective, 2 either (one overlay), 3 any (filter), 4 effective and not effective as
 * two overlays.
 */
public class AlleviatingMode {

	/**
	 * The position in this array is the mode number, so the order must follow the modes described
	 * above.
	 */
	private static final int[] LABELS = { R.string.alleviating_mode_not_effective, R.string.alleviating_mode_effective,
			R.string.alleviating_mode_combined, R.string.alleviating_mode_any, R.string.alleviating_mode_separately };

	/**
	 * The mode of an effectiveness spinner label; 0 for an unknown label.
	 */
	public static int getMode(String label) {
		for (int mode = 0; mode < LABELS.length; mode++) {
			// An exact, case-sensitive match against the localized text. A null label matches
			// nothing and gives 0, the same as "not effective".
			if (ManageMyPainHelper.getAppContext().getString(LABELS[mode]).equals(label))
				return mode;
		}
		return 0;
	}
}
