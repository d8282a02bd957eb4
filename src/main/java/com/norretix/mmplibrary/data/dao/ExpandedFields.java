package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Custom pain record input fields attached to the settings.
 */
@DatabaseTable
public class ExpandedFields implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generated when left unset. allowGeneratedIdInsert also lets a caller insert a row with its
     * own id.
     */
    @DatabaseField (allowGeneratedIdInsert = true, generatedId = true)
    public int id;

    @DatabaseField (foreign = true)
    public Settings settings;

    /**
     * Refers to one of the fields in the PainRecord object
     */
    @DatabaseField
    public String fieldName;
}
