/*
 * One row for each pairing of an aggravating factor and a pain record, with the medication name
 * and dose for that pairing.
 */
package com.calrinor.mmp.db.dao;

import com.calrinor.mmp.db.dao.interfaces.IBaseDataHasRecord;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Link row joining a factor to a record; the dose taken for that record is kept here.
 */
@DatabaseTable
public class AggravatingFactorHasRecord extends IBaseDataHasRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Foreign field: only the factor's id is stored in this row.
	 */
	@DatabaseField(foreign = true)
	public AggravatingFactor factor;

	@DatabaseField
	public String medicationName;

	@DatabaseField
	public String medicationDose;
}
