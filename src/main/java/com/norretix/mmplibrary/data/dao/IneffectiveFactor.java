/*
 * A MedicationFactor kept in its own ORMLite table; the class adds only the join-row class for its
 * record links and makes clone public.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

/**
 * Record links for these factors are stored as IneffectiveFactorHasRecord rows.
 */
@DatabaseTable
public class IneffectiveFactor extends MedicationFactor implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    @Override
    public Class<? extends IBaseDataHasRecord> getHasRecordClass() {
        // Fulfils the abstract getHasRecordClass of IBaseDataAware with the join class for this
        // kind of factor.
        return IneffectiveFactorHasRecord.class;
    }

    /**
     * Public so the record-link classes can copy factors.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
