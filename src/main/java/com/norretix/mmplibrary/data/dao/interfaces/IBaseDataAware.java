/*
 * Holds the columns that every record field item shares, and ORMLite maps them into each
 * subclass's table. Bean-style accessors go with the fields, and each concrete subclass supplies
 * its join-row class through getHasRecordClass.
 */
package com.norretix.mmplibrary.data.dao.interfaces;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Base of every record field item (location, symptom, factors...): one row of its own table,
 * linked to records through the IBaseDataHasRecord class it names.
 */
public abstract class IBaseDataAware implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With allowGeneratedIdInsert, an insert keeps an id already set on the object instead of
	 * taking a generated one.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	public int id;

	@DatabaseField
	public String name;

	@DatabaseField
	public boolean show;

	@DatabaseField
	public boolean systemDefault;

	/**
	 * FieldListProxy.FIELD_FLAG_* bits.
	 */
	@DatabaseField
	public int updateFlag;

	/**
	 * The field's id on the server.
	 */
	@DatabaseField
	public Integer fid;

	/**
	 * Integer rather than int, so the column can hold null and an item can have no position.
	 */
	@DatabaseField
	public Integer position;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public boolean getSystemDefault() {
		return systemDefault;
	}

	public Integer getFid() {
		return fid;
	}

	public void setFid(Integer fid) {
		this.fid = fid;
	}

	public abstract Class<? extends IBaseDataHasRecord> getHasRecordClass();
}
