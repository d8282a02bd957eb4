/*
 * Adds medication data to the factor classes. The dosages live as a JSON list in medicationDose:
 * setDosagesList writes it, and getDosagesList reads it back, keeping the parsed list until the
 * stored string changes.
 */
package com.calrinor.mmp.db.dao;

import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.entity.Dosage;
import com.norretix.mmplibrary.data.entity.PlainDate;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

/**
 * Parent of the alleviating and aggravating factors; a factor can stand for a medication of the
 * user's profile, with its dosages kept as JSON in medicationDose.
 */
public abstract class MedicationFactor extends IBaseDataAware {

	private static final long serialVersionUID = 1L;

	@DatabaseField
	public boolean isMedication = false;

	@DatabaseField
	public String medicationDose = null;

	@DatabaseField
	public int medicationUnits = 0;

	@DatabaseField
	public String medicationDoseValue;

	@DatabaseField
	public boolean isCurrent;

	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public PlainDate endDate;

	/**
	 * The dosage ticked on the record screen; not stored.
	 */
	public Dosage dosageCurrentChecked = null;

	/**
	 * Cache of the last parse. Being transient, it is left out of Java serialization and rebuilt
	 * on the first read.
	 */
	private transient List<Dosage> dosages;

	private transient String parsedDose;

	public void setDosagesList(List<Dosage> dosages) {
		// Writes only the text. The cache refreshes on the next read because medicationDose now
		// holds a different string object.
		medicationDose = new Gson().toJson(dosages);
	}

	/**
	 * The stored dosages, parsed once per stored text; empty when none are stored or the text is
	 * not a dosage list.
	 */
	public List<Dosage> getDosagesList() {
		// Compared by reference, so any new string assigned to medicationDose causes a reparse,
		// even one with the same text.
		if (dosages == null || parsedDose != medicationDose) {
			parsedDose = medicationDose;
			dosages = null;
			try {
				// A null medicationDose makes Gson return null, which becomes an empty list below.
				// Malformed text throws, is printed, and also ends as an empty list.
				dosages = new Gson().fromJson(medicationDose, new TypeToken<List<Dosage>>() {}.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (dosages == null)
				dosages = new ArrayList<Dosage>();
		}
		// The cached list itself is returned, so later reads see edits to it. Those edits are
		// stored only after setDosagesList is called.
		return dosages;
	}
}
