/*
 * One stored filter operator row, made of data columns only.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A filter operator with its mathematical and user readable symbols.
 */
@DatabaseTable
public class FilterOperatorEnum implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generated by the database when left at 0; allowGeneratedIdInsert lets a row with a nonzero
     * id be inserted with that id.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    public int id;

    @DatabaseField
    public String mathemeticalSymbol;

    @DatabaseField
    public String userReadableSymbol;

}
