/*
 * Holds one condition's text, its first-symptom and diagnosis dates, and a selected flag that the
 * IBaseDataAware data methods expose as 1 or 0. The text also serves as the name and as the source
 * of getId, which is the text's hash. Equality covers the text and both dates, while ordering
 * covers only the text, so two conditions with the same text and different dates compare as 0 yet
 * are not equal. Several methods read the text through getCondition, which stores "" into an unset
 * field, so calling them changes the object.
 */
package com.calrinor.mmp.main.entity;

import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.entity.PlainDate;

import java.io.Serializable;

/**
 * The condition text also serves as the name required by IBaseDataAware.
 */
public class PainCondition extends IBaseDataAware implements Serializable, Comparable {
    public PlainDate firstSymptom;
    public String condition;
    public PlainDate diagnosis;

    /**
     * Whether the medication being edited treats this condition (set through setData).
     */
    public boolean selected;

    /**
     * Null is replaced with "" and stored, so this getter never returns null. getName reads the
     * field directly and can still return null.
     */
    public String getCondition() {
        // Writing "" back means a later getName or direct field read also sees "" once any
        // getter-based method has run.
        if (condition == null)
            condition = "";
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public PlainDate getFirstSymptom() {
        return firstSymptom;
    }

    public void setFirstSymptom(PlainDate firstSymptom) {
        this.firstSymptom = firstSymptom;
    }

    public PlainDate getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(PlainDate diagnosis) {
        this.diagnosis = diagnosis;
    }

    @Override
    public String getName() {
        // Reads the field directly, so before any getCondition call an unset condition comes back
        // as null.
        return condition;
    }

    @Override
    public void setName(String name) {
        // Shares the field with setCondition, so setting a name replaces the condition text.
        this.condition = name;
    }

    /**
     * Equality compares the condition, first-symptom date and diagnosis date.
     * Since getCondition turns null into "", an unset condition equals an empty one.
     */
    public boolean equals(Object a) {
        if (a == this) return true;
        // Comparing exact classes means a subclass instance never equals a plain PainCondition.
        if (a == null || a.getClass() != this.getClass()) return false;

        PainCondition cPrev = (PainCondition) a;

        // Both sides go through getCondition, which returns "" for null, so this comes down to a
        // string comparison; it also stores "" into each unset field.
        if ((this.getCondition() != null && cPrev.getCondition() == null)
                || (this.getCondition() == null && cPrev.getCondition() != null)
                ||
                (this.getCondition() != null && cPrev.getCondition() != null
                        && !this.getCondition().equals(cPrev.getCondition()))) {
            return false;
        }
        // Two missing dates count as equal; a missing date against a set one does not.
        if ((this.getFirstSymptom() != null && cPrev.getFirstSymptom() == null)
                || (this.getFirstSymptom() == null && cPrev.getFirstSymptom() != null)
                ||
                (this.getFirstSymptom() != null && cPrev.getFirstSymptom() != null
                        && !this.getFirstSymptom().equals(cPrev.getFirstSymptom()))) {
            return false;
        }
        if ((this.getDiagnosis() != null && cPrev.getDiagnosis() == null)
                || (this.getDiagnosis() == null && cPrev.getDiagnosis() != null)
                ||
                (this.getDiagnosis() != null && cPrev.getDiagnosis() != null
                        && !this.getDiagnosis().equals(cPrev.getDiagnosis()))) {
            return false;
        }
        return true;
    }

    /**
     * A null argument never matches. An unset condition matches only "".
     */
    public boolean samePainCondition(String aCondition) {
        if (getCondition() == null)
            return false;
        // String.equals is false for a null argument, so null never matches, not even an unset
        // condition.
        return getCondition().equals(aCondition);
    }

    @Override
    public int compareTo(Object another) {
        // Conditions are ordered by their text, case-sensitive. A null or non-PainCondition
        // argument throws ClassCastException.
        if (!(another instanceof PainCondition))
            throw new ClassCastException();
        PainCondition anotherCondition = (PainCondition) another;

        if (this.getCondition() != null && anotherCondition.getCondition() != null) {
            return this.getCondition().compareTo(anotherCondition.getCondition());
        } else {
            return 0;
        }
    }


    /**
     * The id is the hash of the condition text, the key under which lists keep it.
     */
    @Override
    public int getId() {
        // Equal texts give equal ids, so two conditions with the same text and different dates
        // share an id, and an unset condition gets the same id as an empty one.
        return getCondition().hashCode();
    }

    /**
     * 1 when selected, else 0; the record is not used.
     */
    @Override
    public int getData(PainRecord record) {
        return selected ? 1 : 0;
    }

    /**
     * Selects the condition when data is given, deselects it on null; the record is not used.
     */
    @Override
    public void setData(PainRecord record, Object data) {
        selected = data != null;
    }
}
