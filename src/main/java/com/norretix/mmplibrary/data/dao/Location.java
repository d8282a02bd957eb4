/*
 * A location value stored through ORMLite; it adds nothing but naming LocationHasRecord as the
 * class that joins it to records.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
public class Location extends IBaseDataAware implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public Class<? extends IBaseDataHasRecord> getHasRecordClass() {
		return LocationHasRecord.class;
	}
}
