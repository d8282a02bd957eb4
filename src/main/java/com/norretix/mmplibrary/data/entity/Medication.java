/*
 * Describes one medication: names, strength, dose unit, form, dates, instructions, linked pain
 * conditions, dosage schedules and a pending sync state. The display string "generic (brand) -
 * strength+dose" is the medication's identity. equals, hashCode, compareTo, toString and
 * isSameMedication all derive from getDisplayName, and equals also compares pendingChange.
 */
package com.norretix.mmplibrary.data.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Medication implements Serializable, Comparable {

    /**
     * pendingChange holds one of these codes, so the same medication with a different pending
     * state is not equal.
     */
    public static final int PENDING_NONE = 0;
    public static final int PENDING_ADD = 1;
    public static final int PENDING_EDIT = 2;
    public static final int PENDING_DELETE = 3;
    public static final int PENDING_PROCESSED = 4;

    public PlainDate endDate;
    public PlainDate startDate;
    public String strength;
    public String unitsDose;
    public String brandName;
    public String genericName;
    public String instructions;
    public String notes;
    public String takeAsType;
    public DosageTypes form;
    public ArrayList<PainCondition> painConditions = new ArrayList<PainCondition>();
    public ArrayList<Dosage> dosages = new ArrayList<>();
    public String oldName;
    public String preEditDisplayName;
    public int nid;
    public int pendingChange = PENDING_NONE;

    public ArrayList<PainCondition> getPainConditions() {
        return painConditions;
    }

    public void setPainConditions(ArrayList<PainCondition> painConditions) {
        this.painConditions = painConditions;
    }

    public DosageTypes getForm() {
        return form;
    }

    public void setForm(DosageTypes form) {
        this.form = form;
    }

    public String getTakeAsType() {
        return takeAsType;
    }

    public void setTakeAsType(String takeAsType) {
        this.takeAsType = takeAsType;
    }

    public PlainDate getStartDate() {
        return startDate;
    }

    public void setStartDate(PlainDate startDate) {
        this.startDate = startDate;
    }

    public PlainDate getEndDate() {
        return endDate;
    }

    public void setEndDate(PlainDate endDate) {
        this.endDate = endDate;
    }

    public ArrayList<Dosage> getDosages() {
        return dosages;
    }

    public void setDosages(ArrayList<Dosage> dosages) {
        this.dosages = dosages;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    /**
     * Rebuilds the strength without its trailing slashes and appends the dose unit. For example,
     * strength "10/5/" with unitsDose "mg" splits to ["10","5"] and gives "10/5mg". A null
     * unitsDose appends "null".
     */
    public String getStrengthWithDose() {
        StringBuilder sb = new StringBuilder();
        if (strength == null || strength.length() <= 0)
            return sb.toString();

        String[] strengths = strength.split("/");
        for (String sForm : strengths) {
            sb.append(sForm);
            sb.append("/");
        }
        // The guard matters for strength "/", which splits to an empty array and leaves the
        // builder empty, so deleteCharAt(-1) is never reached.
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);

        sb.append(getUnitsDose());
        return sb.toString();
    }

    public String getStrength() {
        return strength;
    }

    public void setStrength(String strength) {
        this.strength = strength;
    }

    public String getUnitsDose() {
        return unitsDose;
    }

    public void setUnitsDose(String unitsDose) {
        this.unitsDose = unitsDose;
    }

    public String getGenericName() {
        return genericName;
    }

    public String getDisplayName() {
        // String concatenation never yields null. With generic "A", brand "B", strength "200" and
        // unit "mg", the result is "A (B) - 200mg". A null name appears as "null", and an empty
        // strength gives "A (B) - ".
        String strengthStr = getStrength() != null ? (" - " + getStrengthWithDose()) : "";
        return getGenericName() + " (" + getBrandName() + ")" + strengthStr;
    }

    public void setGenericName(String genericName) {
        this.genericName = genericName;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    private boolean isGeneric = false;

    public boolean isGeneric() {
        return isGeneric;
    }

    public void setGeneric(boolean isGeneric) {
        this.isGeneric = isGeneric;
    }

    /**
     * getDisplayName is never null, so the null branches below never fire, and equality reduces to
     * equal display strings plus equal pendingChange.
     */
    public boolean equals(Object a) {
        if (a == this) return true;
        if (a == null || a.getClass() != this.getClass()) return false;

        Medication cPrev = (Medication) a;

        if ((this.getDisplayName() != null && cPrev.getDisplayName() == null)
                || (this.getDisplayName() == null && cPrev.getDisplayName() != null)
                ||
                (this.getDisplayName() != null && cPrev.getDisplayName() != null
                        && !this.getDisplayName().equals(cPrev.getDisplayName()))) {
            return false;
        }
        if (pendingChange != cPrev.pendingChange)
            return false;
        return true;
    }

    /**
     * Hashing only the display name stays consistent with equals, because equal medications always
     * share a display name.
     */
    @Override
    public int hashCode() {
        return getDisplayName().hashCode();
    }

    public boolean isSameMedication(String aMedication) {
        return getDisplayName().equals(aMedication);
    }

    /**
     * Ordering uses the display name alone. Two medications that differ only in pendingChange
     * therefore compare as 0 while not being equal. A null or non-Medication argument throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        if (!(another instanceof Medication))
            throw new ClassCastException();

        Medication anotherMedication = (Medication) another;
        return this.getDisplayName().compareTo(
                anotherMedication.getDisplayName());
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    public int getNid() {
        return nid;
    }

    public void setNid(int nid) {
        this.nid = nid;
    }
}
