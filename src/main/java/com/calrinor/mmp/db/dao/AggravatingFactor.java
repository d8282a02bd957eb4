/*
 * An aggravating factor item stored in its own table. It points the shared base code at a record's
 * aggravating-factor table and can copy itself, returning null if copying is refused.
 */
package com.calrinor.mmp.db.dao;

import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Hashtable;

@DatabaseTable
public class AggravatingFactor extends MedicationFactor implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Hashtable<Integer, IBaseDataAware> getRecordList(PainRecord record) {
		// The raw cast lets the typed table be handed back as a table of IBaseDataAware entries.
		return (Hashtable) record.aggravatingFactorList;
	}

	@Override
	public AggravatingFactor clone() {
		try {
			return (AggravatingFactor) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
