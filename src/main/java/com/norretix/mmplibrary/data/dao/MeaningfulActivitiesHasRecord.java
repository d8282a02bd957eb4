/*
 * Joins one MeaningfulActivities value to a record through the foreign meaningfulActivities
 * column, the exact field name getDataFieldName returns; the getter and setter pass the same
 * instance through without copying.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
public class MeaningfulActivitiesHasRecord extends IBaseDataHasRecord<MeaningfulActivities> implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(foreign = true)
	public MeaningfulActivities meaningfulActivities;

	@Override
	public MeaningfulActivities getDataList() {
		return meaningfulActivities;
	}

	@Override
	public void setDataList(MeaningfulActivities t) {
		meaningfulActivities = t;
	}

	@Override
	public String getDataFieldName() {
		return "meaningfulActivities";
	}


}
