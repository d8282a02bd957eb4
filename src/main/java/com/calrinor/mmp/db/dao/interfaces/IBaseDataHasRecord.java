/*
 * Base for link rows that point at one PainRecord; subclasses add the item side.
 */
package com.calrinor.mmp.db.dao.interfaces;

import com.calrinor.mmp.db.dao.PainRecord;
import com.j256.ormlite.field.DatabaseField;

/**
 * Link row tying a PainRecord to one custom-list item. The record column is indexed
 * (`<table>_record_idx`).
 */
public abstract class IBaseDataHasRecord {

	@DatabaseField(foreign = true, index = true)
	public PainRecord record;
}
