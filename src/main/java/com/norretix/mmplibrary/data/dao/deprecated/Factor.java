/*
 * Stores a factor's type string as an ORMLite table row and names FactorHasRecord as the join
 * class that links it to records. A null type reads back as TYPE_ALLEVIATING, so rows with no
 * stored type count as alleviating.
 */
package com.norretix.mmplibrary.data.dao.deprecated;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.FactorHasRecord;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
@Deprecated
public class Factor extends IBaseDataAware implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField
	public String type;

	public String getType() {
		// Only the getter applies the default; the type field itself stays null, and that null is
		// what gets persisted.
		return type == null ? TYPE_ALLEVIATING : type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public Class<? extends IBaseDataHasRecord> getHasRecordClass() {
		return FactorHasRecord.class;
	}

	public static final String TYPE_ALLEVIATING = "Alleviating";
	public static final String TYPE_AGGRAVATING = "Aggravating";

}
