/*
 * Joins a deprecated Factor to a record through the foreign factor column, using the raw
 * IBaseDataHasRecord type so values are handled as plain IBaseDataAware. getDataList reads the
 * field, but setDataList ignores its argument, so factor changes only by direct assignment or when
 * ORMLite loads the row.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.deprecated.Factor;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
public class FactorHasRecord extends IBaseDataHasRecord implements Serializable{

	private static final long serialVersionUID = 1L;

	@DatabaseField(foreign = true)
	public Factor factor;
	
	@Override
	public IBaseDataAware getDataList() {
		return factor;
	}

	@Override
	public void setDataList(IBaseDataAware mt) {
		// Not used / implemented
		
	}

	@Override
	public String getDataFieldName() {
		return "factor";
	}


	
	
}
