/*
 * Joins one Character to a record through the foreign character column, whose name
 * getDataFieldName returns; getDataList and setDataList read and write that field directly, so the
 * same instance is shared without a copy.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.Serializable;

@DatabaseTable
public class CharacterHasRecord extends IBaseDataHasRecord<Character> implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(foreign = true)
	public Character character;

	@Override
	public Character getDataList() {
		return character;
	}

	@Override
	public void setDataList(Character t) {
		character = t;
	}

	@Override
	public String getDataFieldName() {
		return "character";
	}

}
