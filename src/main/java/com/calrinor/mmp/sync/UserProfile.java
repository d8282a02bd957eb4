/*
 * Holds the user's profile as a serializable object, and tracks whether its birthday, pain
 * conditions or medications were edited. Medications are split between a current and a previous
 * list by end date each time one is filed. An edited medication is found again by the display name
 * it had when last filed. areProfilesDifferent compares two profiles, such as a local copy and the
 * server's, on the details the user edits.
 */
package com.calrinor.mmp.sync;

import com.calrinor.mmp.main.entity.Medication;
import com.calrinor.mmp.main.entity.PainCondition;
import com.calrinor.mmp.util.GenderType;
import com.calrinor.mmp.util.HeightMeasureType;
import com.calrinor.mmp.util.WeightMeasureType;
import com.norretix.mmplibrary.data.entity.PlainDate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The user's profile kept on the account and on the server: personal details, pain conditions
 * and current and previous medications.
 */
public class UserProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String email;
	public GenderType gender;
	public double height;
	public HeightMeasureType heightMeasure;
	public double weight;
	public WeightMeasureType weightMeasure;
	public int completeness;
	/**
	 * A millisecond count is the only thing the long type shows; nothing here sets it apart from
	 * other numbers.
	 */
	public long updated;
	public String countryCode;
	public boolean activationRequired;
	public int creditsCount;
	public PlainDate birthday = new PlainDate(0, 0, 0);

	/** Set by every edit of the lists or the birthday. */
	public boolean isEdited;

	/**
	 * Kept sorted by its element ordering after every addPainCondition.
	 */
	public List<PainCondition> listPainCondition = new ArrayList<PainCondition>();

	/** Medications ending before today are previous ones, the others current. */
	public List<Medication> listCurrentMedication = new ArrayList<Medication>();
	public List<Medication> listPreviousMedication = new ArrayList<Medication>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public GenderType getGender() {
		return gender;
	}

	public void setGender(GenderType gender) {
		this.gender = gender;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public HeightMeasureType getHeightMeasure() {
		return heightMeasure;
	}

	public void setHeightMeasure(HeightMeasureType heightMeasure) {
		this.heightMeasure = heightMeasure;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public WeightMeasureType getWeightMeasure() {
		return weightMeasure;
	}

	public void setWeightMeasure(WeightMeasureType weightMeasure) {
		this.weightMeasure = weightMeasure;
	}

	public int getCompleteness() {
		return completeness;
	}

	public void setCompleteness(int completeness) {
		this.completeness = completeness;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public boolean isActivationRequired() {
		return activationRequired;
	}

	public void setActivationRequired(boolean activationRequired) {
		this.activationRequired = activationRequired;
	}

	public int getCreditsCount() {
		return creditsCount;
	}

	public void setCreditsCount(int creditsCount) {
		this.creditsCount = creditsCount;
	}

	/**
	 * Marks the profile as unedited (as loaded).
	 */
	public void clearEdits() {
		isEdited = false;
	}

	public PlainDate getBirthday() {
		return birthday;
	}

	public void setBirthday(PlainDate birthday) {
		this.birthday = birthday;
		isEdited = true;
	}

	public List<PainCondition> getPainConditions() {
		return listPainCondition;
	}

	/**
	 * Takes the given list itself rather than a copy, does not sort it, and does not set isEdited.
	 */
	public void setPainConditions(List<PainCondition> listConditions) {
		this.listPainCondition = listConditions;
	}

	/**
	 * Replaces the condition of the same name, or adds it, and keeps the list sorted.
	 */
	public void addPainCondition(PainCondition condition) {
		boolean found = false;
		for (int i = 0; i < listPainCondition.size(); i++) {
			// Matching is by condition only, through samePainCondition. Every matching entry is
			// overwritten with the new object, and the list is not extended.
			if (listPainCondition.get(i).samePainCondition(condition.getCondition())) {
				listPainCondition.set(i, condition);
				found = true;
			}
		}
		if (!found)
			listPainCondition.add(condition);
		// Sorting after each add keeps the list's order stable, which areProfilesDifferent relies
		// on because list equals is order-sensitive.
		Collections.sort(listPainCondition);
		isEdited = true;
	}

	public List<Medication> getCurrentMedications() {
		return listCurrentMedication;
	}

	public List<Medication> getPreviousMedications() {
		return listPreviousMedication;
	}

	/**
	 * Adds a new medication (pendingChange PENDING_ADD) or replaces the one it was edited from,
	 * filing it as current or previous by its end date; both lists stay sorted.
	 */
	public void addorEditMedication(Medication med) {
		// The check short-circuits: a PENDING_ADD medication is filed without searching. Any other
		// medication is first looked up by preEditDisplayName, and it is added as new only when no
		// entry with that name exists.
		if (med.pendingChange == Medication.PENDING_ADD || !replaceMedication(med))
			addMedication(med);
		Collections.sort(listCurrentMedication);
		Collections.sort(listPreviousMedication);
	}

	/**
	 * Searches the current list before the previous one and removes only the first entry whose
	 * display name equals preEditDisplayName. It then files the edited medication again by its end
	 * date, so an edit can move it from current to previous. Returns false when no name matches.
	 */
	private boolean replaceMedication(Medication med) {
		for (List<Medication> list : new List[] {listCurrentMedication, listPreviousMedication}) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getDisplayName().equals(med.preEditDisplayName)) {
					list.remove(i);
					addMedication(med);
					return true;
				}
			}
		}
		return false;
	}

	private void addMedication(Medication med) {
		Calendar today = Calendar.getInstance();
		// Today is built from Calendar fields in the device's time zone and compared with
		// PlainDate.compareTo.
		PlainDate todayDate = new PlainDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		// Only an end date strictly before today makes a medication previous. One with no end
		// date, or ending today or later, stays current; for example, an end date of yesterday
		// files it as previous.
		if (med.getEndDate() != null && med.getEndDate().compareTo(todayDate) < 0)
			listPreviousMedication.add(med);
		else
			listCurrentMedication.add(med);
		// The name at filing time is recorded so that a later edit, even one that renames the
		// medication, can find and replace this entry.
		med.preEditDisplayName = med.getDisplayName();
		isEdited = true;
	}

	/**
	 * Whether the other profile holds other details, conditions or medications than this one.
	 */
	public boolean areProfilesDifferent(UserProfile other) {
		// A missing profile always counts as different.
		if (other == null)
			return true;
		// Doubles are compared with != for an exact match. Email, the measure units, completeness,
		// updated, credits and the activation flag are not part of the comparison.
		return !Objects.equals(name, other.name) || gender != other.gender || !Objects.equals(birthday, other.birthday)
				|| weight != other.weight || height != other.height || !Objects.equals(countryCode, other.countryCode)
				|| !listPainCondition.equals(other.listPainCondition)
				|| !listCurrentMedication.equals(other.listCurrentMedication)
				|| !listPreviousMedication.equals(other.listPreviousMedication);
	}
}
