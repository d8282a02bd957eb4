/*
 * A MeaningfulActivities value stored through ORMLite; its only behaviour is naming
 * MeaningfulActivitiesHasRecord as the class that joins it to records.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
public class MeaningfulActivities extends IBaseDataAware implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public Class<? extends IBaseDataHasRecord> getHasRecordClass() {
		return MeaningfulActivitiesHasRecord.class;

	}

}
