/*
 * A character value stored through ORMLite and joined to records by CharacterHasRecord; because
 * compareTo returns 0 for any argument, a stable sort such as Collections.sort leaves these in
 * their current order.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
public class Character extends IBaseDataAware implements Serializable, Comparable<IBaseDataAware>{

	private static final long serialVersionUID = 1L;

	@Override
	public Class<? extends IBaseDataHasRecord> getHasRecordClass() {
		return CharacterHasRecord.class;
	}

	@Override
	public int compareTo(IBaseDataAware another) {
		// All characters compare as equal.
		return 0;
	}
}
