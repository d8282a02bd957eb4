/*
 * An alleviating factor row in ORMLite, built on MedicationFactor's columns and joined to records
 * through AlleviatingFactorHasRecord. clone is public here so the link classes can copy it, and
 * isEffective and mode remain only as deprecated columns.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
public class AlleviatingFactor extends MedicationFactor implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return super.getName();
    }

    @DatabaseField
    @Deprecated
    public boolean isEffective;

    @DatabaseField
    @Deprecated
    public int mode;  // Deprecated;  use factor type!

    @Override
    public Class<? extends IBaseDataHasRecord> getHasRecordClass() {
        return AlleviatingFactorHasRecord.class;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
