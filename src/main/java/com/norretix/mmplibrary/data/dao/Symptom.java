/*
 * Declares a symptom item type with its own table. getHasRecordClass names SymptomHasRecord as the
 * class whose rows link symptoms to records.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
public class Symptom extends IBaseDataAware implements Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public Class<? extends IBaseDataHasRecord> getHasRecordClass() {
		return SymptomHasRecord.class;
	}
}
