/*
 * Links one Symptom to a record through a foreign column. The generic data accessors read and
 * write that field, and getDataFieldName returns its Java name.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
public class SymptomHasRecord extends IBaseDataHasRecord<Symptom> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * As a foreign field, only the symptom's id is stored in this row.
	 */
	@DatabaseField(foreign = true)
    public Symptom symptom;

	@Override
    public Symptom getDataList() {
        return symptom;
    }

	@Override
    public void setDataList(Symptom obj) {
        this.symptom = obj;
    }

	@Override
	public String getDataFieldName() {
		// This name must match the field above if the field is renamed.
		return "symptom";
	}
}
