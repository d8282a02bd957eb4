/*
 * Lists the dosage forms with their English stored-value resource, plural label resource and set
 * number. getType maps a stored value back to its form by a case-insensitive comparison with each
 * resource string.
 */
package com.calrinor.mmp.util;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;

/**
 * The forms a medication is taken in; numberInSet (0-9) is what a factor stores as
 * medicationUnits.
 */
public enum DosageTypes {
	/**
	 * The set numbers are written out rather than taken from ordinal(), so reordering the
	 * constants does not change what is stored. Adding a form needs a new unique number.
	 */
	UNITS(R.string.database_dosage_type_units, R.plurals.dosage_units, 0),
	APPLICATIONS(R.string.database_dosage_type_applications, R.plurals.dosage_applications, 1),
	CAPSULES(R.string.database_dosage_type_capsules, R.plurals.dosage_capsules, 2),
	DROPS(R.string.database_dosage_type_drops, R.plurals.dosage_drops, 3),
	INJECTIONS(R.string.database_dosage_type_injections, R.plurals.dosage_injections, 4),
	PUFFS(R.string.database_dosage_type_puffs, R.plurals.dosage_puffs, 5),
	SPRAYS(R.string.database_dosage_type_sprays, R.plurals.dosage_sprays, 6),
	SUPPOSITORIES(R.string.database_dosage_type_suppositories, R.plurals.dosage_suppositories, 7),
	TABLETS(R.string.database_dosage_type_tablets, R.plurals.dosage_tablets, 8),
	ML(R.string.database_dosage_type_ml, R.plurals.dosage_ml, 9);

	public int engDataResource;
	public int pluralResource;
	public Integer numberInSet;

	DosageTypes(int engDataResource, int pluralResource, Integer numberInSet) {
		this.engDataResource = engDataResource;
		this.pluralResource = pluralResource;
		this.numberInSet = numberInSet;
	}

	/**
	 * The form whose English data value is engData; UNITS when none matches.
	 */
	public static DosageTypes getType(String engData) {
		for (DosageTypes type : values()) {
			// A null or unmatched value falls through to UNITS instead of failing, so unknown data
			// reads as units.
			if (ManageMyPainHelper.getAppContext().getString(type.engDataResource).equalsIgnoreCase(engData))
				return type;
		}
		return UNITS;
	}
}
