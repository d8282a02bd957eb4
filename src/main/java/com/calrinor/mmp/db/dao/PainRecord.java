/*
 * Carries one row of the record table together with the items attached to it. The two date getters
 * fill in defaults on first read, and the item tables live only in memory here. Equality and
 * hashing rest on the row id alone, so the id must be settled before a record enters a hash-based
 * collection.
 */
package com.calrinor.mmp.db.dao;

import com.calrinor.mmp.application.bin.SearchCriteria;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * A pain entry, or a filter or overlay setting (by type). The items it uses are kept in
 * Hashtables keyed by item id; they are stored in the *HasRecord tables.
 */
@DatabaseTable
public class PainRecord implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	public int id;

	/**
	 * The server's id for this record; a sync matches local rows on it.
	 */
	@DatabaseField
	public int idOnServer;

	/**
	 * Set on records deleted on the server; a sync deletes the local copy when such a record is
	 * newer.
	 */
	@DatabaseField
	public boolean deletedFlag;

	/**
	 * A sync compares this with "Overlay" and queries by it when saving settings.
	 */
	@DatabaseField
	public String type;

	@DatabaseField
	public int severity;

	/**
	 * Epoch milliseconds, where 0 means not yet set.
	 */
	@DatabaseField
	public long createDate;

	@DatabaseField
	public long updateDate;

	@DatabaseField(dataType = DataType.DATE_LONG)
	public Date recordDate;

	@DatabaseField(dataType = DataType.DATE_LONG)
	public Date recordTime;

	@DatabaseField
	public String lengthOfPainType;

	@DatabaseField
	public String lengthOfPainUnit;

	@DatabaseField
	public int lengthOfPainValue;

	@DatabaseField
	public String note;

	@DatabaseField
	public long deviceId;

	@DatabaseField(foreign = true)
	public User user;

	/**
	 * This field and the ones below it, through the item tables, have no column, so they are not
	 * saved with the row.
	 */
	public boolean isUpdate = false;

	/**
	 * The criteria of a filter record.
	 */
	public SearchCriteria searchCriteria;

	public String error;

	/**
	 * Keyed by item id, so an item appears at most once per record.
	 */
	public Hashtable<Integer, Location> locationList = new Hashtable<Integer, Location>();
	public Hashtable<Integer, Character> characterList = new Hashtable<Integer, Character>();
	public Hashtable<Integer, Symptom> symptomList = new Hashtable<Integer, Symptom>();
	public Hashtable<Integer, AlleviatingFactor> alleviatingFactorList = new Hashtable<Integer, AlleviatingFactor>();
	public Hashtable<Integer, AggravatingFactor> aggravatingFactorList = new Hashtable<Integer, AggravatingFactor>();
	public Hashtable<Integer, Environment> environmentList = new Hashtable<Integer, Environment>();

	/**
	 * The item lists: locations, symptoms, characters, environments, alleviating and aggravating
	 * factors.
	 */
	public List<Hashtable<Integer, ? extends IBaseDataAware>> getLists() {
		// Always the same six tables in this fixed order. They are the record's own tables, so
		// changes made through the list reach the record.
		List<Hashtable<Integer, ? extends IBaseDataAware>> lists = new ArrayList<Hashtable<Integer, ? extends IBaseDataAware>>();
		lists.add(locationList);
		lists.add(symptomList);
		lists.add(characterList);
		lists.add(environmentList);
		lists.add(alleviatingFactorList);
		lists.add(aggravatingFactorList);
		return lists;
	}

	/**
	 * The time the pain began; null while none is set.
	 */
	public Date getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(Date recordTime) {
		this.recordTime = recordTime;
	}

	/**
	 * A record whose creation date was never set gets the time of this first read.
	 */
	public long getCreateDate() {
		if (createDate == 0)
			createDate = System.currentTimeMillis();
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public long getUpdateDate() {
		// A record with both dates at 0, read at time 5000, gets 5000 for both. One with
		// createDate 3000 gets updateDate 3000.
		if (updateDate == 0)
			updateDate = getCreateDate();
		return updateDate;
	}

	public void setUpdateDate(long updateDate) {
		this.updateDate = updateDate;
	}

	/** The same stored record: same class and id (PainManagementProxy matches query results so). */
	@Override
	public boolean equals(Object obj) {
		// Records not yet saved keep id 0, so any two of them compare equal.
		return this == obj || (obj != null && getClass() == obj.getClass() && id == ((PainRecord) obj).id);
	}

	@Override
	public int hashCode() {
		// The id is the hash, so changing id while the record is in a HashSet or used as a map key
		// loses it.
		return id;
	}
}
