/*
 * Maps an older record table whose dates sit in serialized columns and are turned into Timestamps
 * on read. Missing dates are filled from the creation time, and the record time always reads back
 * in whole seconds. An upgrade writes plain millisecond counts into the update column. The item
 * tables and search fields exist only in memory.
 */
package com.calrinor.mmp.db.dao.deprecated;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.calrinor.mmp.application.bin.SearchCriteria;
import com.calrinor.mmp.db.dao.AggravatingFactor;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.Environment;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.Symptom;
import com.calrinor.mmp.db.dao.User;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Hashtable;

/**
 * Has the same columns as PainRecord, except that its dates are kept as serialized objects.
 */
@DatabaseTable
@Deprecated
public class Record implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	public int id;

	/**
	 * Declared Serializable so the column can hold either a Timestamp or a plain number;
	 * getUpdateDate reads both.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public Serializable updateDate;

	/**
	 * Set once by the first getCreateDate call when empty; every other derived date falls back to
	 * it.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public Serializable createDate;

	/**
	 * The first read of an unset creation time stamps the current time and keeps it. Later reads
	 * return that same value.
	 */
	public Timestamp getCreateDate() {
		if (createDate == null) {
			createDate = new Timestamp(System.currentTimeMillis());
		}
		// The column holds a serialized object, so this cast only succeeds if a Timestamp was
		// stored.
		return (Timestamp) createDate;
	}

	public void setCreateDate(Timestamp createDate) {
		this.createDate = createDate;
	}

	/**
	 * A stored Long of 5000 comes back as a new Timestamp of 5000 ms on each call, while a stored
	 * Timestamp is returned as it is.
	 */
	public Timestamp getUpdateDate() {
		if (updateDate == null) {
			// An unset update time copies the creation time. The creation time may itself be
			// stamped by this call.
			updateDate = new Timestamp(this.getCreateDate().getTime());
		}
		// The upgrade stores a plain millisecond count here.
		return updateDate instanceof Number ? new Timestamp(((Number) updateDate).longValue()) : (Timestamp) updateDate;
	}

	public void setUpdateDate(Timestamp updateDate) {
		this.updateDate = updateDate;
	}

	@DatabaseField(dataType = DataType.DATE_LONG)
	@Deprecated
	public java.util.Date recordDate;

	@DatabaseField(dataType = DataType.DATE_LONG)
	@Deprecated
	public java.util.Date recordTime;

	// Falls back to the creation time and truncates to whole seconds
	public java.util.Date getRecordTime() {
		// Epoch zero counts as unset, the same as null.
		if (recordTime == null || recordTime.getTime() == 0) {
			// With createDate 2500 ms this gives 2000 ms, written back so that later reads skip
			// this step.
			recordTime = new java.util.Date(this.getCreateDate().getTime()
					/ 1000 * 1000);
		}
		// Values that still carry milliseconds are rounded down on read. For example, 1234567 ms
		// becomes 1234000 ms.
		if (recordTime.getTime() % 1000 > 0) {
			recordTime = new java.util.Date(recordTime.getTime()
					/ 1000 * 1000);
		}
		return recordTime;
	}

	public void setRecordTime(java.util.Date recordTime) {
		// Null or zero is replaced by the creation time rounded down to whole seconds. Any other
		// value is kept with its milliseconds until getRecordTime trims them.
		if (recordTime == null || recordTime.getTime() == 0) {
			this.recordTime = new java.util.Date(this.getCreateDate().getTime()
					/ 1000 * 1000);
		} else {
			this.recordTime = recordTime;
		}
	}

	public SearchCriteria searchCriteria;

	public String error;

	@DatabaseField
	public String type;

	@DatabaseField(foreign = true)
	public User user;

	@DatabaseField
	public int severity;

	@DatabaseField
	public String lengthOfPainType;

	@DatabaseField
	public String lengthOfPainUnit;

	@DatabaseField
	public int lengthOfPainValue;

	@DatabaseField
	public long deviceId;

	@DatabaseField
	public String note;

	/**
	 * foreign=false is the default, so these are plain columns.
	 */
	@DatabaseField(foreign=false)
	public boolean deletedFlag;
	
	@DatabaseField(foreign=false)
	public int idOnServer;

	/**
	 * searchField and searchValue have no column and exist only in memory.
	 */
	public String searchField;

	public String searchValue;

	public boolean isUpdate = false;

	/**
	 * In-memory item tables keyed by item id; no column backs them.
	 */
	public Hashtable<Integer, Location> locationList = new Hashtable<Integer, Location>();
	/**
	 * Spelled out in full because in this package the simple name Character means
	 * java.lang.Character.
	 */
	public Hashtable<Integer, com.calrinor.mmp.db.dao.Character> characterList = new Hashtable<Integer, com.calrinor.mmp.db.dao.Character>();
	public Hashtable<Integer, Symptom> symptomList = new Hashtable<Integer, Symptom>();
	public Hashtable<Integer, AlleviatingFactor> alleviatingFactorList = new Hashtable<Integer, AlleviatingFactor>();
	public Hashtable<Integer, AggravatingFactor> aggravatingFactorList = new Hashtable<Integer, AggravatingFactor>();
	public Hashtable<Integer, Environment> environmentList = new Hashtable<Integer, Environment>();

	/**
	 * This is a shallow copy: the dates and hashtables are shared with the original. Only
	 * searchCriteria is cleared on the copy.
	 */
	@Override
	public Record clone() {
		try {
			Record clone = (Record) super.clone();
			clone.searchCriteria = null;
			return clone;
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so super.clone does not throw here.
			return null;
		}
	}

}
