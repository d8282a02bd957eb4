/*
 * Keeps one process-wide, in-memory copy of pain records, created lazily by get() and shared by
 * every caller. Callers load the full list with setRecordList and may store a filtered list they
 * built themselves under the useFilter flag; the class does no filtering of its own. Passing null
 * to setCurrentFilter drops that stored filtered list. Day lookups, the latest-record search and
 * per-type counts scan the full list. Each record's time is taken as its recordTime plus its
 * timeOffset.
 */
package com.norretix.mmplibrary.data;

import android.content.Context;

import com.norretix.mmplibrary.data.dao.PainRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class RecordsCache {

	public static String TAG = RecordsCache.class.getSimpleName();
	
	private Map<Integer, PainRecord> idRecordsMap = new HashMap<Integer, PainRecord>();
	private List<PainRecord> allRecordsList = new ArrayList<PainRecord>();
	private List<PainRecord> allRecordsLimitedList;
	private List<PainRecord> filteredRecordsList;
	private List<PainRecord> filteredRecordsLimitedList;
	private PainRecord currentFilter;
	private PainRecord currentRecord;
	/**
	 * When true, isFilterApplied reports false whatever criteria the current filter holds.
	 */
	public boolean removeFilter = false;
	private static RecordsCache instance;
	/**
	 * Lazily creates the single instance on first call; later calls return the same object.
	 */
	public static RecordsCache get() {
		if (instance == null) {
			instance = new RecordsCache();
		}
		return instance;
	}
	
	private RecordsCache() {
		
	}

    /**
     * Counts over the full list from getRecordList(), not over the filtered list.
     */
    public int getRecordsCountForType(Constants.RecordType type) {
        int total = 0;
        for(PainRecord record:getRecordList()){
            if(record.getType().equals(type)){
                total++;
            }
        }
        return total;
    }

	/**
	 * The filtered size is used only when filtered is requested and a filtered list has been
	 * stored; otherwise the full list's size is returned, replacing a null full list with an empty
	 * one first.
	 */
	public int getRecordListSize(boolean filtered) {
		if (filteredRecordsList != null && filtered) {
			return filteredRecordsList.size();
		}
		if (allRecordsList == null) {
			allRecordsList = new ArrayList<PainRecord>();
		}
		return allRecordsList.size();
	}

	/**
	 * Asks the database helper instead of the cached list, so the count can differ from
	 * getRecordsCountForType when the cache holds only some rows.
	 */
	public int getTotalRecordsCountForType(Context context, Constants.RecordType type){
		return DataBaseHelper.getHelper(context).getTotalRecordsWithType(type);
	}
	
	public List<PainRecord> getFilteredRecordList() {
		return filteredRecordsList;
	}

	public List<PainRecord> getRecordList() {
		return getRecordList(true);
	}
	
	public List<PainRecord> getRecordList(boolean usefilter) {
		return getRecordList(usefilter, false);
	}

	/**
	 * Returns the full list and never null, creating an empty list if one was set to null.
	 */
	public synchronized List<PainRecord> getRecordList(boolean usefilter, boolean limit) {
		if (allRecordsList == null) {
			allRecordsList = new ArrayList<PainRecord>();
		}
		return allRecordsList;
	}

	public void setRecordList(List<PainRecord> allRecordsList) {
		setRecordList(allRecordsList, false);
	}

	/**
	 * Stores the caller's list object itself; later changes to that list show up in the cache.
	 */
	public void setRecordList(List<PainRecord> allRecordsList, boolean useFilter) {
		if (useFilter) {
			this.filteredRecordsList = allRecordsList;
		} else {
			this.allRecordsList = allRecordsList;
		}
	}
	
	/**
	 * Scans the full list for the largest recordTime + timeOffset. On a tie the earlier element
	 * wins because only a strictly greater value replaces it. For example, times 1000+0 and
	 * 900+200 give 1000 and 1100, so the second record is returned.
	 */
	public PainRecord getLastRecord() {
		if (allRecordsList == null || allRecordsList.size() == 0) {
			return null;
		} else {
            PainRecord lastRecord = allRecordsList.get(0);
            for (int i = 1; i < allRecordsList.size(); i++){
                if (allRecordsList.get(i).getRecordTime().getTime() + allRecordsList.get(i).getTimeOffset() > lastRecord.getRecordTime().getTime() + lastRecord.getTimeOffset()){
                    lastRecord = allRecordsList.get(i);
                }
            }
			return lastRecord;
		}
	}

	public PainRecord getCurrentFilter() {
		return currentFilter;
	}

	/**
	 * A null filter also discards the stored filtered list, so getRecordListSize(true) falls back
	 * to the full list.
	 */
	public void setCurrentFilter(PainRecord currentFilter) {
		if (currentFilter == null) {
			filteredRecordsList = null;
		}
		this.currentFilter = currentFilter;
	}

	/**
	 * True only if a filter is set, removeFilter is false and at least one criterion differs from
	 * its empty default. A set filter whose lists are empty, whose unit, value and note are blank,
	 * with no operator values and filterCriteria "all", counts as not applied. As a side effect, a
	 * null lengthOfPainUnit on the filter is replaced by "" so the equals check below cannot
	 * throw.
	 */
	public boolean isFilterApplied() {
		boolean isOtherCriteriaSelected = true;
		if (getCurrentFilter() != null) {
			if (getCurrentFilter().lengthOfPainUnit == null) {
				getCurrentFilter().lengthOfPainUnit = "";
			}
			isOtherCriteriaSelected = (getCurrentFilter().characterList.size() != 0
					|| getCurrentFilter().environmentList.size() != 0
					|| getCurrentFilter().alleviatingFactorList.size() != 0
					|| getCurrentFilter().ineffectiveFactorList.size() != 0
					|| getCurrentFilter().aggravatingFactorList.size() != 0
					|| getCurrentFilter().locationList.size() != 0 
					|| getCurrentFilter().symptomList.size() != 0
					|| getCurrentFilter().lengthOfPainType != null 
					|| !getCurrentFilter().lengthOfPainUnit.equals("")
					|| getCurrentFilter().lengthOfPainValue != 0 
					|| getCurrentFilter().activitiesList.size() != 0
					|| (getCurrentFilter().note != null && !getCurrentFilter().note.equals(""))
					|| getCurrentFilter().searchCriteria.filterOperatorValues.size() != 0 
					|| !getCurrentFilter().searchCriteria.filterCriteria.equals("all"));
		}
		return !removeFilter && getCurrentFilter() != null
				&& isOtherCriteriaSelected == true;
	}

	/**
	 * @return the currentRecord
	 */
	public PainRecord getCurrentRecord() {
		return currentRecord;
	}

	/**
	 * @param currentRecord the currentRecord to set
	 */
	public void setCurrentRecord(PainRecord currentRecord) {
		this.currentRecord = currentRecord;
	}


    /**
     * Matches year, month and day of the given calendar, read in its own time zone, against each
     * record's time plus offset read in UTC. Records with a null recordTime are skipped.
     */
    public List<PainRecord> findRecordsByDate(Calendar cal) {
        List<PainRecord> list = new ArrayList<PainRecord>();

        for(PainRecord record:getRecordList()){
            Date date = record.getRecordTime();
            if(date!=null){
                Calendar rightCal = Calendar.getInstance();
                rightCal.setTimeZone(TimeZone.getTimeZone("UTC"));
                rightCal.setTimeInMillis(date.getTime() + record.getTimeOffset());

                if(cal.get(Calendar.YEAR) == rightCal.get(Calendar.YEAR) &&
                        cal.get(Calendar.MONTH) == rightCal.get(Calendar.MONTH) &&
                        cal.get(Calendar.DAY_OF_MONTH) == rightCal.get(Calendar.DAY_OF_MONTH)){
                    list.add(record);
                }
            }
        }
        return list;
    }

    /**
     * Builds a UTC day window [start, start + 1 day) from the wall-clock date of originalDate and
     * returns the first DailyReflection record whose time plus offset falls inside it.
     * originalRecord, matched by id, is skipped so an edited record does not find itself.
     */
    public PainRecord getDailyReflectionAddedAtDate(Calendar originalDate, PainRecord originalRecord){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Adds the zone offset so that reading in UTC gives originalDate's local fields. For
        // example, 01:30 local in a +2h zone is 23:30 UTC the day before; adding 2h gives 01:30
        // read in UTC, which truncates to midnight of the same local day.
        calendar.setTimeInMillis(originalDate.getTimeInMillis() + originalDate.getTimeZone().getOffset(originalDate.getTime().getTime()));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startDateInMillis = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, 1);
        long endDateInMillis = calendar.getTimeInMillis();

        for(PainRecord record:allRecordsList){
            if(originalRecord!=null && originalRecord.id == record.id)
                continue;
            long recordTimeInMillis = record.getRecordTime().getTime() + record.getTimeOffset();
            if(recordTimeInMillis>=startDateInMillis && recordTimeInMillis<endDateInMillis){
                if(record.getType()==Constants.RecordType.DailyReflection){
                    return record;
                }
            }
        }

        return null;
    }
}
