/*
 * Lists how a medication is taken, each tied to the string resource of its stored value.
 */
package com.calrinor.mmp.util;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;

/**
 * How a medication is taken; valueDatabase names its stored (English) value.
 */
public enum TakeAsType {
	NEEDED(R.string.database_take_as_needed),
	SCHEDULED(R.string.database_take_as_scheduled),
	SCHEDULED_NEEDED(R.string.database_take_as_scheduled_needed);

	public int valueDatabase;

	TakeAsType(int valueDatabase) {
		this.valueDatabase = valueDatabase;
	}

	/**
	 * The type whose stored value is value; null when none matches.
	 */
	public static TakeAsType getType(String value) {
		for (TakeAsType type : values()) {
			// Matching ignores case. Unlike DosageTypes, an unknown or null value gives null, so
			// callers must handle that.
			if (ManageMyPainHelper.getAppContext().getString(type.valueDatabase).equalsIgnoreCase(value))
				return type;
		}
		return null;
	}
}
