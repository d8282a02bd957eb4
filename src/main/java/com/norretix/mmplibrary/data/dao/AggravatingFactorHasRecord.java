/*
 * Joins one aggravating factor to a record through the foreign factor column and keeps the
 * medication name and dose chosen for that record. The factor is held as a clone of what
 * setDataList receives, and getDataList returns another clone carrying this row's dose.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
public class AggravatingFactorHasRecord extends IBaseDataHasRecord<AggravatingFactor> implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(foreign = true)
    public AggravatingFactor factor;

    @Override
    public AggravatingFactor getDataList() {
        try {
            if (factor != null) {
                AggravatingFactor clone = (AggravatingFactor) factor.clone();
                clone.medicationDoseValue = medicationDose;
                return clone;
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Reached with a null factor, which returns null, or after a failed clone, which returns
        // the held factor without the row's dose applied.
        return factor;
    }

    @Override
    public void setDataList(AggravatingFactor t) {
        try{
            factor = (AggravatingFactor) t.clone();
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


}
