/*
 * Base for custom-list items stored through ORMLite: each has a name, a shown flag, a
 * system-default flag, a creation time, an image and an owning user. A subclass whose items a
 * record holds overrides getRecordList to return that record's table of its items. getData counts
 * items through that table and setData toggles one in it. For the base type the table is null, so
 * getData gives 0 and setData does nothing.
 */
package com.calrinor.mmp.db.dao.interfaces;

import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.User;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Base of every custom-list item (locations, symptoms, factors...). A record holds the items it
 * uses in a Hashtable keyed by the item id.
 */
public abstract class IBaseDataAware implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The database generates the id, but allowGeneratedIdInsert also lets an item be inserted with
	 * an id already set.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	public int id;

	@DatabaseField
	public String name;

	/**
	 * New items start visible until they are hidden.
	 */
	@DatabaseField
	public boolean show = true;

	@DatabaseField
	public boolean systemDefault;

	@DatabaseField
	public long createDate;

	@DatabaseField
	public String imageUrl;

	@DatabaseField(foreign = true)
	public User user;

	/**
	 * The record's list for this item type; null for types a record does not hold.
	 */
	protected Hashtable<Integer, IBaseDataAware> getRecordList(PainRecord record) {
		return null;
	}

	/**
	 * Number of items of this type the record holds (0 without a record).
	 */
	public int getData(PainRecord record) {
		// A null record short-circuits to 0 without calling getRecordList.
		Hashtable<Integer, IBaseDataAware> list = record == null ? null : getRecordList(record);
		return list == null ? 0 : list.size();
	}

	/**
	 * Toggles this item in the record: removes it when present, otherwise stores data under its id.
	 */
	public void setData(PainRecord record, Object data) {
		Hashtable<Integer, IBaseDataAware> list = getRecordList(record);
		if (list == null)
			return;
		// Toggle by id: with item 5 present the call removes it, and the next call stores data
		// under 5 again. A data object that is not an IBaseDataAware fails the cast.
		if (list.containsKey(getId()))
			list.remove(getId());
		else
			list.put(getId(), (IBaseDataAware) data);
	}

	public int getId() {
		return id;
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

	public void setSystemDefault(boolean systemDefault) {
		this.systemDefault = systemDefault;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
