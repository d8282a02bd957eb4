/*
 * Stores one key string and one value string for a PainRecord; the foreign record column is
 * indexed, and getRecord and setRecord read and write that same field.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A custom key/value pair attached to a PainRecord.
 */
@DatabaseTable
public class CustomKeyHasRecord {

    private static final long serialVersionUID = 1L;

    @DatabaseField(foreign = true, index = true)
    public PainRecord record;
    @DatabaseField
    public String key;
    @DatabaseField
    public String value;

    public PainRecord getRecord() {
        return record;
    }

    public void setRecord(PainRecord record) {
        this.record = record;
    }
}
