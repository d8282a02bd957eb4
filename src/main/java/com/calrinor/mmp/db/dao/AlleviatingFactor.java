/*
 * An alleviating factor item with per-factor effectiveness and mode columns. It gives the shared
 * base code the record's alleviating-factor table, reports its kind, and can copy itself.
 */
package com.calrinor.mmp.db.dao;

import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Hashtable;

@DatabaseTable
public class AlleviatingFactor extends MedicationFactor implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@DatabaseField
	public boolean isEffective;

	@DatabaseField
	public int mode;

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Hashtable<Integer, IBaseDataAware> getRecordList(PainRecord record) {
		// The raw cast lets the typed table be returned as a table of IBaseDataAware entries.
		return (Hashtable) record.alleviatingFactorList;
	}

	/**
	 * The factor's kind; this table holds the alleviating ones.
	 */
	public String getType() {
		return "Alleviating";
	}

	@Override
	public AlleviatingFactor clone() {
		// null comes back when copying is refused, so callers must check for it.
		try {
			return (AlleviatingFactor) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
