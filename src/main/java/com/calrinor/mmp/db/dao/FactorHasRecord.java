/*
 * One row for each pairing of an older-layout factor and a pain record.
 */
package com.calrinor.mmp.db.dao;

import com.calrinor.mmp.db.dao.interfaces.IBaseDataHasRecord;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class FactorHasRecord extends IBaseDataHasRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Foreign field; only the factor's id is stored here.
	 */
	@DatabaseField(foreign = true)
	public Factor factor;
}
