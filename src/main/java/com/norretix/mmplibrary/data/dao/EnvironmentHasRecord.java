/*
 * Joins one Environment to a record through the foreign environment column, whose name
 * getDataFieldName returns; unlike the factor link classes, the getter and setter pass the same
 * instance straight through with no clone.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
public class EnvironmentHasRecord extends IBaseDataHasRecord<Environment> implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(foreign = true)
	public Environment environment;

	@Override
	public Environment getDataList() {
		return environment;
	}

	@Override
	public void setDataList(Environment t) {
		environment = t;
	}

	@Override
	public String getDataFieldName() {
		return "environment";
	}
}
