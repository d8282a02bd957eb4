/*
 * Joins one Location to a record through the foreign location column, whose name getDataFieldName
 * returns; getDataList and setDataList read and write that field directly, sharing the same
 * instance.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
public class LocationHasRecord extends IBaseDataHasRecord<Location> implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(foreign = true)

	public Location location;
	@Override
	public Location getDataList() {
		return location;
	}

	@Override
	public void setDataList(Location t) {
		location = t;
	}

	@Override
	public String getDataFieldName() {
		return "location";
	}

}
