/*
 * A factor item of the older single-table layout, with its kind held in type.
 */
package com.calrinor.mmp.db.dao;

import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Factors of databases before version 14, split by type into the alleviating and aggravating
 * tables on upgrade.
 */
@DatabaseTable
public class Factor extends IBaseDataAware implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField
	public String type;
}
