/*
 * Lists the strength units of a medication, each holding the string resource id of its stored
 * text.
 */
package com.calrinor.mmp.util;

import com.calrinor.mmp.R;

/**
 * The units a medication's strength is given in; value is the unit's (stored) text resource.
 */
public enum UnitDoseType {
	MILLIGRAM(R.string.database_dosage_value_milligram),
	MICROGRAM(R.string.database_dosage_value_microgram),
	GRAM(R.string.database_dosage_value_gram),
	MILLILITRE(R.string.database_dosage_value_millilitre),
	MILLIGRAM_PER_MILLILITRE(R.string.database_dosage_value_milligram_per_millilitre),
	PERCENT(R.string.database_dosage_value_percent),
	UNITS(R.string.database_dosage_value_units);

	/**
	 * A string resource id, not a number of units. Turning it into text needs a Context.
	 */
	public Integer value;

	UnitDoseType(Integer value) {
		this.value = value;
	}
}
