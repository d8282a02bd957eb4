/*
 * Joins one ineffective factor to a record through the foreign factor column, along with a
 * per-record medication name and dose and the older isEffective and mode columns. setDataList
 * holds a clone of its argument, and getDataList returns a new clone whose medicationDoseValue is
 * this row's medicationDose.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
public class IneffectiveFactorHasRecord extends IBaseDataHasRecord<IneffectiveFactor> implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(foreign = true)
    public IneffectiveFactor factor;

    @Override
    public IneffectiveFactor getDataList() {
        try {
            if (factor != null) {
                IneffectiveFactor clone = (IneffectiveFactor) factor.clone();
                clone.medicationDoseValue = medicationDose;
                return clone;
            }
        }catch(CloneNotSupportedException e){
            e.printStackTrace();
        }
        // Reached with no factor, which returns null, or on a failed clone, which returns the held
        // factor without the dose set.
        return factor;
    }

    @Override
    public void setDataList(IneffectiveFactor t) {
        try {
            // t must not be null, because clone is called on it.
            factor = (IneffectiveFactor) t.clone();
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
    public boolean isEffective;  // Effective is deprecated, use factor type.

    @DatabaseField
    public int mode;  // Deprecated;  use factor type!


}
