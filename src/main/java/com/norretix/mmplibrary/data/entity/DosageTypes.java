/*
 * Lists the dosage forms with a data key, a plural key and a position number equal to each
 * constant's ordinal. getType maps a data key back to its constant.
 */
package com.norretix.mmplibrary.data.entity;

public enum DosageTypes {
	UNITS("units", "units", 0),
	APPLICATIONS("applications", "applications", 1),
	CAPSULES("capsules", "capsules", 2),
	DROPS("drops", "drops", 3),
	INJECTIONS("injections", "injection", 4),
	PUFFS("puffs", "puffs", 5),
	SPRAYS("sprays", "sprays", 6),
	SUPPOSITORIES("suppositories", "suppositories", 7),
	TABLETS("tablets", "tablets", 8),
	ML("ml","ml", 9);
			
	public Integer numberInSet;
	public String engDataResource;
	public String pluralResource;


	DosageTypes(String engDataResource, String pluralResource, Integer numberInSet) {
		this.engDataResource = engDataResource;
		this.pluralResource = pluralResource;
		this.numberInSet = numberInSet;
	}

	/**
	 * The match is exact and case-sensitive. Any unmatched or null key falls back to UNITS,
	 * because String.equals(null) is false.
	 */
	public static DosageTypes getType(String engDataResource) {
		for (DosageTypes type : values())
			if (type.engDataResource.equals(engDataResource))
				return type;
		return UNITS;
	}
}
