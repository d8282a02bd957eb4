/*
 * Maps one settings row through ORMLite: a generated id, create and update timestamps, and plain
 * integer and string values with no logic of their own.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.Timestamp;

@DatabaseTable
public class Settings implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	public int id;
	
	/**
	 * DataType.SERIALIZABLE stores the Timestamp as serialized bytes, not as a date column, so SQL
	 * cannot compare or sort it as a date.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	public Timestamp createDate;
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	public Timestamp updateDate;
	
	@DatabaseField()
	public int defaultFilter;
	
	@DatabaseField()
	public int noOfFilter;
	
	@DatabaseField()
	public int noOfRecords;
	
	@DatabaseField()
	public String appVersion;
	
}
