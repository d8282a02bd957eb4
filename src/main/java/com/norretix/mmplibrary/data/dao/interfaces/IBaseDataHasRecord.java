/*
 * Base for join rows that link one data object of type T to a PainRecord. The record is an indexed
 * foreign key, and subclasses supply the data column name and access to that object.
 */
package com.norretix.mmplibrary.data.dao.interfaces;

import com.j256.ormlite.field.DatabaseField;
import com.norretix.mmplibrary.data.dao.PainRecord;

public abstract class IBaseDataHasRecord<T extends IBaseDataAware> {

	@DatabaseField(foreign = true, index = true)
	public PainRecord record;

	public PainRecord getRecord() {
		return record;
	}

	public void setRecord(PainRecord record) {
		this.record = record;
	}

	public abstract String getDataFieldName();

	public abstract T getDataList();

	public abstract void setDataList(T obj);

}
