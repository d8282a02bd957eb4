/*
 * Joins one alleviating factor to a record through the foreign factor column, with a per-record
 * medication name and dose and the deprecated isEffective and mode columns. setDataList stores a
 * clone of its argument, and getDataList returns a new clone whose medicationDoseValue comes from
 * this row's medicationDose.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
public class AlleviatingFactorHasRecord extends IBaseDataHasRecord<AlleviatingFactor> implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(foreign = true)
    public AlleviatingFactor factor;

    @Override
    public AlleviatingFactor getDataList() {
        try {
            if (factor != null) {
                AlleviatingFactor clone = (AlleviatingFactor) factor.clone();
                clone.medicationDoseValue = medicationDose;
                return clone;
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Returns null when no factor is set, or the held factor without the row's dose when
        // cloning fails.
        return factor;
    }

    @Override
    public void setDataList(AlleviatingFactor t) {
        try{
            // t must not be null, since clone is called on it; if cloning fails, the caller's own
            // instance is held.
            factor = (AlleviatingFactor) t.clone();
        } catch (CloneNotSupportedException e) {
            factor = t;
        }
    }

    @Override
    public String getDataFieldName() {
        return "factor";
    }

    @DatabaseField
    public String medicationName;

    @DatabaseField
    public String medicationDose;

    @DatabaseField
    public boolean isEffective;

    @DatabaseField
    @Deprecated
    public int mode;  // Deprecated;  use factor type!
}
