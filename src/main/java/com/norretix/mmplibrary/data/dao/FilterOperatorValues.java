package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A filter condition on a field of a pain record.
 */
@DatabaseTable
public class FilterOperatorValues implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    public int id;

    @DatabaseField
    public String operatorValue;

    @DatabaseField (foreign = true)
    public PainRecord record;

    /**
     * Refers to one of the fields in the PainRecord object
     */
    @DatabaseField
    public String fieldName;

    /**
     * Stored as plain text, and nothing here ties it to a FilterOperatorEnum row.
     */
    @DatabaseField
    public String filterOperator;

}
