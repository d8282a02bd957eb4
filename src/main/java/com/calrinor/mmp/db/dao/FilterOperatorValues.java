/*
 * Rows that belong to a filter record. Each row names a record field, an operator and the value to
 * compare it with.
 */
package com.calrinor.mmp.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A filter condition on a field of a pain record.
 */
@DatabaseTable
public class FilterOperatorValues implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Generated on insert, but an id that is already set may be inserted as it is.
	 */
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	public int id;

	@DatabaseField
	public String operatorValue;

	@DatabaseField(foreign = true)
	public PainRecord record;

	@DatabaseField(foreign = true)
	public User user;

	@DatabaseField
	public String fieldName;

	@DatabaseField
	public String filterOperator;
}
