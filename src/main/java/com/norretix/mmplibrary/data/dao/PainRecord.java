/*
 * Holds one record's severity, pain duration, note, type, record time and time offset, plus lists
 * of attached items kept apart from the table columns and grouped by item class.
 * getFieldListOfType maps each item class to its list, and clone, containsString,
 * isAnyDifferenceWith and isValid walk those lists by iterating Constants.FieldTypes. Record time,
 * create date and update date fill themselves lazily, so calling a getter can change stored
 * fields. Equality and hashing use only id.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.norretix.mmplibrary.data.Constants;
import com.norretix.mmplibrary.data.SearchCriteria;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@DatabaseTable
public class PainRecord implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
    
    /**
     * Generated by the database; allowGeneratedIdInsert lets a record keep a preset id, such as
     * one copied from another store, on insert.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int id;
	
	@DatabaseField()
	public int idOnServer;
    
	@DatabaseField()
	public boolean deletedFlag;
    
    @DatabaseField()
    private String type;
    
    /**
     * Starts at -1 rather than 0; both comparison methods compare it directly.
     */
    @DatabaseField()
    public int severity = -1;
    
    /**
     * Not a DatabaseField, so it is never persisted.
     */
    public int filter_reflection_score = -1;
    
    @DatabaseField()
    public long createDate;
    
    @DatabaseField()
    public long updateDate;
    
    @DatabaseField(dataType = DataType.DATE_LONG)
    @Deprecated
    public Date recordDate;
    
    /**
     * Read it through getRecordTime, which fills a missing value and trims milliseconds before
     * returning it.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    @Deprecated
    public Date recordTime;
    
    @DatabaseField()
    public String lengthOfPainType;
    
    @DatabaseField()
    public String lengthOfPainUnit;
    
    @DatabaseField()
    public int lengthOfPainValue;
    
    @DatabaseField()
    public String note;
    
    @DatabaseField()
    public int createdAppVersion = 0;
    
    /**
     * Time offset in milliseconds; 55 marks an unset offset
     */
    @DatabaseField()
    public int timeOffset = Constants.OFFSET_NOT_SET;
    
    @DatabaseField()
    public long deviceId;
    
    @DatabaseField()
    public boolean updatedLocally = false;

    /**
     * Not persisted: set by setRecordTime and reset only by clearRecordTimeUpdated.
     */
    private boolean recordTimeUpdated = false;
    
    public boolean isUpdate = false;
    
    /** 
     * used for filters and search.. 
     */
    public SearchCriteria searchCriteria;
    
    /** 
     * field name to apply criteria on
     */
    public String searchField;
    
    /** 
     * value to search in a field
     */
    public String searchValue;
    
    public String error;
    
    /**
     * These lists are not database columns; clone and getFieldListOfType are the only code here
     * that fills or hands them out.
     */
    public List<Location> locationList = new ArrayList<Location>();
    public List<Character> characterList = new ArrayList<Character>();
    public List<Symptom> symptomList = new ArrayList<Symptom>();
    
    public List<AlleviatingFactor> alleviatingFactorList = new ArrayList<AlleviatingFactor>();
    public List<IneffectiveFactor> ineffectiveFactorList = new ArrayList<IneffectiveFactor>();
    
    public List<AggravatingFactor> aggravatingFactorList = new ArrayList<AggravatingFactor>();
    public List<Environment> environmentList = new ArrayList<Environment>();
    public List<MeaningfulActivities> activitiesList = new ArrayList<MeaningfulActivities>();
    
    @Override
    public PainRecord clone() {
	    PainRecord record = null;
	    
        try {
	        record = (PainRecord)super.clone();
	        record.locationList = new ArrayList<Location>();
	        record.symptomList = new ArrayList<Symptom>();
	        record.characterList = new ArrayList<Character>();
			
	        record.alleviatingFactorList = new ArrayList<AlleviatingFactor>();
	        record.ineffectiveFactorList = new ArrayList<IneffectiveFactor>();
			
			record.aggravatingFactorList = new ArrayList<AggravatingFactor>();
			record.environmentList = new ArrayList<Environment>();
			record.activitiesList = new ArrayList<MeaningfulActivities>();

			for(Class clazz: Constants.FieldTypes) {
				List<? extends IBaseDataAware> list = this.getFieldListOfType(clazz);
				record.getFieldListOfType(clazz).addAll(list);
			}
			record.searchCriteria = null;
				
		} catch (CloneNotSupportedException e) {
		    return null;
		}
        
        return record;
    }
    
    /**
     * A missing or zero time falls back to the create date trimmed to whole seconds, and that
     * value is stored. For example, a createDate of 1,234,567 ms becomes 1,234,000. A stored time
     * with leftover milliseconds is trimmed the same way.
     */
    public Date getRecordTime() {
    	if(recordTime == null || recordTime.getTime() == 0)
    		recordTime = new Date(getCreateDate()/1000 * 1000); // removing unnecessary milliseconds
    	
    	if((recordTime.getTime() % 1000) > 0)
    		recordTime = new Date((recordTime.getTime() / 1000) * 1000);
    	
    	return recordTime;
    }
    
    public void setRecordTime(Date recordTime) {
    	// A null or zero argument is replaced by the trimmed create date. Other values are stored
    	// as given and are only trimmed by the next getRecordTime call.
    	if(recordTime == null || recordTime.getTime() == 0)
    		recordTime = new Date(getCreateDate()/1000 * 1000); // removing unnecessary milliseconds
    	
    	// Set even when the argument was replaced by the fallback.
    	this.recordTimeUpdated = true;
    	this.recordTime = recordTime;
    }
    
    public long getCreateDate() {
    	// The first read of a zero value stamps the current clock and keeps it, so the create date
    	// becomes the time of the first read.
    	if(createDate == 0)
    		createDate = System.currentTimeMillis();
    	
    	return createDate;
    }

    public void setCreateDate(long createDate) {
	    this.createDate = createDate;
    }

    public long getUpdateDate() {
	    // Falls back to the create date, which may in turn be stamped now.
	    if(updateDate == 0)
	    	updateDate = getCreateDate();

    	return updateDate;
    }

    public void setUpdateDate(long updateDate) {
	    this.updateDate = updateDate;
    }
    
    public boolean isUpdatedLocally() {
    	return updatedLocally;
    }

    public boolean isRecordTimeUpdated() {
	    return recordTimeUpdated;
    }

    public void clearRecordTimeUpdated() {
	    this.recordTimeUpdated = false;
    }

	public void setUpdatedLocally(boolean updatedLocally) {
		this.updatedLocally = updatedLocally;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null) return false;
		if(this.getClass() != obj.getClass()) return false;
		
		// Only id is compared, so two unsaved records that both still have id 0 are equal.
		return this.id == ((PainRecord)obj).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
	
	public boolean containsString(String data) {
		// A null argument throws here. The query is lowercased once and then matched as a
		// substring of the note or of any item name, so "knee" matches a note "Left Knee ache". An
		// empty query matches any record that has a note.
		data = data.toLowerCase();
		if(this.note != null && this.note.toLowerCase().contains(data)) return true;
		
		for(Class clazz: Constants.FieldTypes) {
			List<? extends IBaseDataAware> list = this.getFieldListOfType(clazz);
			for(IBaseDataAware item: list) {
				if(item.getName().toLowerCase().contains(data))
					return true;
			}
		}
		return false;
	}
	
	public boolean isAllDaySet(){
		// getHours and getMinutes read the time in the device's default zone.
		int hours = getRecordTime().getHours();
		int minutes = getRecordTime().getMinutes();
		
		// Requires exactly midnight and a length of 86,400 (24*60*60); lengthOfPainUnit is not
		// checked.
		if(hours == 0 && minutes == 0 && this.lengthOfPainValue == (24*60*60))
			return true;
		else
			return false;
	}
	
	public boolean isAppRecord(){
		return getType().equals(Constants.RecordType.PainRecord) || getType().equals(Constants.RecordType.DailyReflection);
	}
	
	public IBaseDataAware getFieldWithId(Class<? extends IBaseDataAware> listClass, int id) {
		// Linear search by id only; returns null when nothing matches or the class has no list.
		List<? extends IBaseDataAware> list = this.getFieldListOfType(listClass);
		for(IBaseDataAware item: list) {
			if(item.getId() == id)
				return item;
		}
		
		return null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<? extends IBaseDataAware> getFieldListOfType(Class<? extends IBaseDataAware> clazz) {
		
		// Returns the live list, so callers that add to it change this record.
		if(clazz.equals(Location.class))
			return this.locationList;
		else if(clazz.equals(Symptom.class))
			return this.symptomList;
		else if(clazz.equals(Character.class))
			return this.characterList;
		
		else if(clazz.equals(AlleviatingFactor.class))
			return this.alleviatingFactorList;
		else if(clazz.equals(IneffectiveFactor.class))
			return this.ineffectiveFactorList;
		
		else if(clazz.equals(AggravatingFactor.class))
			return this.aggravatingFactorList;
		else if(clazz.equals(Environment.class))
			return this.environmentList;
		else if(clazz.equals(MeaningfulActivities.class))
			return this.activitiesList;
		
		// An unmapped class gets a new empty list on each call, so anything added to it is lost.
		return new ArrayList();
	}

	public PainRecord makeCopy() {
		PainRecord item = null;
		try {
			// The Filter branch builds a new SearchCriteria whose list holds the same entries as
			// this one. A Filter record whose searchCriteria is null throws there and ends in the
			// catch.
			item = this.clone();
			
			if(this.getType() == Constants.RecordType.Filter){
				item.searchCriteria = new SearchCriteria();
				
				item.searchCriteria.filterOperatorValues = new ArrayList<FilterOperatorValues>();
				if(this.searchCriteria.filterOperatorValues!=null)
					item.searchCriteria.filterOperatorValues.addAll(this.searchCriteria.filterOperatorValues);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the caller receives a blank record, not null.
			return new PainRecord();
		}
		
		return item;
	}

	public boolean isAnyDifferenceWith(PainRecord otherRecord) {
		// Checks run in this order: item lists, then duration type, value and unit, then record
		// time. Type and unit are compared case-insensitively, and only when the other record's
		// value is non-null.
		for(Class clazz: Constants.FieldTypes) {
			List<? extends IBaseDataAware> list = this.getFieldListOfType(clazz);
			List<? extends IBaseDataAware> list2 = otherRecord.getFieldListOfType(clazz);
			
			if(hasDifference(list, list2))
				return true;
		}
		
		if(otherRecord.lengthOfPainType != null && !otherRecord.lengthOfPainType.equalsIgnoreCase(this.lengthOfPainType))
			return true;
		
		if(otherRecord.lengthOfPainValue != this.lengthOfPainValue)
			return true;
		
		if(otherRecord.lengthOfPainUnit != null && !otherRecord.lengthOfPainUnit.equalsIgnoreCase(this.lengthOfPainUnit))
			return true;
		
		// Record times are compared unless both records are filters. If the times differ the
		// method returns at once; otherwise the else branch goes on to severity and the
		// type-specific checks.
		if((!this.getType().equals(Constants.RecordType.Filter) || !otherRecord.getType().equals(Constants.RecordType.Filter))
				&& this.getRecordTime()!=null && otherRecord.getRecordTime()!=null && !this.getRecordTime().equals(otherRecord.getRecordTime())){
			return true;
		}else{
			if(otherRecord.severity != this.severity){
				return true;
			}
			
			// With equal sizes, each entry of this list is checked only against the first entry in
			// the other list with the same field name (ignoring case). A differing value or
			// operator counts as a change.
			if(this.getType() == Constants.RecordType.Filter && otherRecord.getType() == Constants.RecordType.Filter) {
				List<FilterOperatorValues> list1 = this.searchCriteria.filterOperatorValues;
				List<FilterOperatorValues> list2 = otherRecord.searchCriteria.filterOperatorValues;

				if(list1.size()!=list2.size()){
					return true;
				}else{
					for(FilterOperatorValues obj1: list1) {
						for(FilterOperatorValues obj2: list2) {
							if(obj1.fieldName.equalsIgnoreCase(obj2.fieldName)){
								if(obj1.operatorValue.equalsIgnoreCase(obj2.operatorValue) && obj2.filterOperator.equalsIgnoreCase(obj1.filterOperator)){
									break;
								}else{
									return true;
								}
							}
						}
					}
				}
			}else if(isAppRecord() && otherRecord.isAppRecord()){
				if(otherRecord.note != null && !otherRecord.note.equalsIgnoreCase(this.note))
					return true;
			}else{
				// Any other pairing of record types always counts as different.
				return true;
			}
			
		}
		
		return false;
	}

	private boolean hasDifference(List<? extends IBaseDataAware> list,
			List<? extends IBaseDataAware> list2) {
		
		// The first pass looks for each item of list in list2 by equal id and name; a missing
		// partner means a difference. Counts are not compared, so [A, A] against [A] shows no
		// difference.
		for(IBaseDataAware obj : list) {
			IBaseDataAware item2 = null;
			for(IBaseDataAware item : list2) {
				if(item.getId() == obj.getId() && item.getName().equals(obj.getName())) {
					item2 = item;
					break;
				}
			}
			
			if(item2 == null){
				return true;
			}else{
				// Only pairs where both sides are flagged isMedication compare dose, units and
				// name.
				if(item2 instanceof MedicationFactor && obj instanceof MedicationFactor){
					MedicationFactor medFactor1 = (MedicationFactor)item2;
					if(medFactor1.isMedication){
						
						MedicationFactor medFactor2 = (MedicationFactor)obj;
						if(medFactor2.isMedication){
							
							// The dose is compared only when the partner's dose is non-null.
							if(medFactor1.medicationDoseValue!=null && !medFactor1.medicationDoseValue.equals(medFactor2.medicationDoseValue))
								return true;
							
							if(medFactor1.medicationUnits!=medFactor2.medicationUnits)
								return true;
							
							if(!item2.getName().equals(obj.getName()))
								return true;
							
						}
					}
				}
			}
		}
		
		// The second pass repeats the search with the roles swapped. It catches items present only
		// in list2, and it also compares a dose that is set only on list's side.
		for(IBaseDataAware obj : list2) {
			IBaseDataAware item2 = null;
			for(IBaseDataAware item : list) {
				if(item.getId() == obj.getId() && item.getName().equals(obj.getName())) {
					item2 = item;
					break;
				}
			}
			
			if(item2 == null){			
				return true;
			}else{
				if(item2 instanceof MedicationFactor && obj instanceof MedicationFactor){
					MedicationFactor medFactor1 = (MedicationFactor)item2;
					if(medFactor1.isMedication){									
						MedicationFactor medFactor2 = (MedicationFactor)obj;
						if(medFactor2.isMedication){
							if(medFactor1.medicationDoseValue!=null && !medFactor1.medicationDoseValue.equals(medFactor2.medicationDoseValue))
								return true;
							
							if(medFactor1.medicationUnits!=medFactor2.medicationUnits)
								return true;
							
							if(!item2.getName().equals(obj.getName()))
								return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	public boolean isValid(boolean isFilter,PainRecord otherRecord) {
		// Returns true when the records differ; a null other record gives false.
		if(otherRecord==null)
			return false;
		
		for(Class clazz: Constants.FieldTypes) {
			List<? extends IBaseDataAware> list = otherRecord.getFieldListOfType(clazz);
			List<? extends IBaseDataAware> list2 = this.getFieldListOfType(clazz);
			
			if(hasDifference(list, list2))
				return true;
		}
		
		if(otherRecord.severity != this.severity)
			return true;
		
		// Unlike isAnyDifferenceWith, a duration type present on only one side counts as a change.
		if(this.lengthOfPainType == null && otherRecord.lengthOfPainType !=null)
			return true;
		
		if(this.lengthOfPainType != null && otherRecord.lengthOfPainType ==null)
			return true;
		
		if(this.lengthOfPainType!=null && otherRecord.lengthOfPainType!=null && !this.lengthOfPainType.equalsIgnoreCase(otherRecord.lengthOfPainType))
			return true;
		
		if(otherRecord.lengthOfPainValue != this.lengthOfPainValue)
			return true;
		
		// The unit is compared only when both records have one.
		if(this.lengthOfPainUnit!=null && otherRecord.lengthOfPainUnit!=null && !this.lengthOfPainUnit.equalsIgnoreCase(otherRecord.lengthOfPainUnit))
			return true;	
		if(otherRecord.getRecordTime()!=null && this.getRecordTime()!=null && !otherRecord.getRecordTime().equals(this.getRecordTime())){
			return true;
		}
		if(otherRecord.severity != this.severity){
			return true;
		}
		// The note is compared only when this record has one.
		if(this.note != null && !this.note.equalsIgnoreCase(otherRecord.note))
			return true;

		// A Filter record here needs a non-null searchCriteria. If the other record has no
		// criteria list, the criteria are not compared.
		if(this.getType().equals(Constants.RecordType.Filter)){
			List<FilterOperatorValues> list1 = this.searchCriteria.filterOperatorValues;

			if(otherRecord !=null && 
					otherRecord.searchCriteria != null && 
					otherRecord.searchCriteria.filterOperatorValues != null){
				List<FilterOperatorValues> list2 = otherRecord.searchCriteria.filterOperatorValues;
				if(list1.size()!=list2.size()){
					return true;
				}else{
					for(FilterOperatorValues obj2: list2) {
						for(FilterOperatorValues obj1: list1) {
							if(obj1.fieldName.equalsIgnoreCase(obj2.fieldName)){
								if(obj1.operatorValue.equalsIgnoreCase(obj2.operatorValue) && obj1.filterOperator.equalsIgnoreCase(obj2.filterOperator)){
									break;
								}else{
									return true;
								}
							}
						}
					}
				}
			}
		}
		
		return false;
	}

	public Constants.RecordType getType() {
		// The enum is stored as its name string and turned back through RecordType.from on every
		// read.
		return Constants.RecordType.from(type);
	}

	public void setType(Constants.RecordType type) {
		// A null argument throws here.
		this.type = type.name();
	}
	
	public boolean isTimeOffsetSet() {
		return timeOffset != Constants.OFFSET_NOT_SET;
	}

	/**
	 * When unset, this uses the device's current zone offset at the record time.
	 */
	public int getTimeOffset() {
		// The fallback value is not stored, so it follows the device's current zone rules. It is
		// in milliseconds and may stamp the create date through getRecordTime.
		if(timeOffset == Constants.OFFSET_NOT_SET)
			return Calendar.getInstance().getTimeZone().getOffset(getRecordTime().getTime());
		
		return timeOffset;
	}

	public void setTimeOffset(int timeOffset) {
		this.timeOffset = timeOffset;
	}
	
	public boolean isSameDateWith(PainRecord todayRecord) {
    	// Each record time is shifted by its own offset toward local wall-clock time, then
    	// integer-divided into whole periods of ONE_DAY_MILLISECONDS. Two records match when they
    	// fall in the same period.
    	return ((getRecordTime().getTime() + getTimeOffset())/Constants.ONE_DAY_MILLISECONDS) == ((todayRecord.getRecordTime().getTime() + todayRecord.getTimeOffset())/Constants.ONE_DAY_MILLISECONDS);
	}
}
