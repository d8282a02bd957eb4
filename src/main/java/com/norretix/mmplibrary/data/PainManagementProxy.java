/*
 * Reads pain and reflection records and their attached fields through the shared DataBaseHelper. A
 * record's fields (locations, characters, environments, factors, symptoms, activities) live in
 * separate tables and are linked to records by has-record join rows; the field rows are loaded
 * into an id lookup table and attached to each record through those join rows. Listing all records
 * builds both the field table and the join mappings once and reuses them for every record, while
 * fetching one record queries each join table for that record alone. Most failures are logged and
 * turned into null or empty results rather than thrown.
 */
package com.norretix.mmplibrary.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.norretix.mmplibrary.data.dao.AggravatingFactor;
import com.norretix.mmplibrary.data.dao.AggravatingFactorHasRecord;
import com.norretix.mmplibrary.data.dao.AlleviatingFactor;
import com.norretix.mmplibrary.data.dao.AlleviatingFactorHasRecord;
import com.norretix.mmplibrary.data.dao.CharacterHasRecord;
import com.norretix.mmplibrary.data.dao.Environment;
import com.norretix.mmplibrary.data.dao.EnvironmentHasRecord;
import com.norretix.mmplibrary.data.dao.FilterOperatorValues;
import com.norretix.mmplibrary.data.dao.IneffectiveFactor;
import com.norretix.mmplibrary.data.dao.IneffectiveFactorHasRecord;
import com.norretix.mmplibrary.data.dao.Location;
import com.norretix.mmplibrary.data.dao.LocationHasRecord;
import com.norretix.mmplibrary.data.dao.MeaningfulActivities;
import com.norretix.mmplibrary.data.dao.MeaningfulActivitiesHasRecord;
import com.norretix.mmplibrary.data.dao.PainRecord;
import com.norretix.mmplibrary.data.dao.Symptom;
import com.norretix.mmplibrary.data.dao.SymptomHasRecord;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PainManagementProxy {

	private Context context;

	private PainManagementProxy(final Context context) {
		this.context = context;
	}

	private static final String TAG = PainManagementProxy.class.getSimpleName();

	private static PainManagementProxy instance;

	/**
	 * The first context passed is kept for the life of the process; later calls return the same
	 * instance and ignore their argument.
	 */
	public static PainManagementProxy getInstance(final Context context) {
		if (instance == null) {
			instance = new PainManagementProxy(context);
		}
		return instance;
	}

	/**
	 * Get list of specific objects from <code>data</code> table
	 * 
	 * @param object
	 *            Class of object
	 * @return list of data objects
	 */
	public List getObjectList(final Class object) {
		// The result is null, not an empty list, when the query fails.
		List objectList = null;
		try {
			DataBaseHelper dataBaseHelper = DataBaseHelper.getHelper(context);
			objectList = dataBaseHelper.getObjectList(object);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return objectList;
	}

	/**
	 * Get all pain/reflection records in a time interval Get list of pain records/reflections record
	 * with timestamp in range startTime <= f <= endTime
	 */
	public List<PainRecord> getRecordList(long startTime, long endTime) {
		long tmpTime;
		/* Find the first, end date */
		if (startTime > endTime) {
			// Swapping lets the bounds be given in either order: start 200 and end 100 query 100
			// through 200.
			tmpTime = endTime;
			endTime = startTime;
			startTime = tmpTime;
		}

		Dao<PainRecord, Integer> painRecordDao = null;
		QueryBuilder<PainRecord, Integer> qb;
		Where<PainRecord, Integer> wb;
		List<PainRecord> painRecordList = null;
		try {
			DataBaseHelper databaseHelper = DataBaseHelper.getHelper(context);
			painRecordDao = (Dao<PainRecord, Integer>) databaseHelper.getGenericDao(PainRecord.class);
			qb = painRecordDao.queryBuilder();
			wb = qb.where();
			// Keeps rows whose type is PainRecord or DailyReflection, that are not deleted, and
			// whose recordTime lies between the bounds, both bounds included. The returned records
			// have no field lists filled in, and the result is null on failure.
			wb.and(wb.or(wb.eq("type", Constants.RecordType.PainRecord), wb.eq("type", Constants.RecordType.DailyReflection)),
					wb.eq("deletedFlag", false), wb.between("recordTime", new Date(startTime), new Date(endTime)));
			painRecordList = painRecordDao.query(qb.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return painRecordList;
	}

	/**
	 * Get all records not marked as deleted
	 * 
	 * @return list of records
	 */

	private List<PainRecord> recordsQuery() {
		// Returns non-deleted records of every type, filters included; any exception gives an
		// empty list, so a failed query looks the same as an empty table.
		try {
			DataBaseHelper databaseHelper = DataBaseHelper.getHelper(context);

			Dao<PainRecord, Integer> painRecordDao = (Dao<PainRecord, Integer>) databaseHelper
					.getGenericDao(PainRecord.class);
			QueryBuilder<PainRecord, Integer> qb = painRecordDao.queryBuilder();
			Where<PainRecord, Integer> wb = qb.where();
			wb.eq("deletedFlag", false);
			return painRecordDao.query(qb.prepare());

		} catch (final Exception e) {
			return new ArrayList<PainRecord>();
		}
	}

	/**
	 * Get all pain/reflection records
	 * 
	 * @return list of pain and reflection records
	 */
	public List<PainRecord> getRecordList() {
		final List<PainRecord> allRecordsList = new ArrayList<PainRecord>();
		allRecordsList.addAll(recordsQuery());

		final List<PainRecord> deletedRecords = new ArrayList<PainRecord>();
		/* Make sure data base is ready */
		DataBaseHelper dataBaseHelper = DataBaseHelper.getHelper(context);

		/* Load all fields in memory, we need them to populate all records */
		HashMap<Class<? extends IBaseDataAware>, HashMap<Integer, Class<? extends IBaseDataAware>>> fieldsTable = getFieldsTable();

		/*
		 * Load all has record data for all various fields at once instead of querying it for every
		 * record
		 */
		@SuppressWarnings("unchecked")
		Map<Class, Map<Integer, ArrayList<? extends IBaseDataHasRecord>>> hasRecordsTable = getHasRecordMappings();

		// Each record is filled from the two prebuilt tables, so each table is read once in total
		// instead of once per record.
		for (int i = 0; i < allRecordsList.size(); i++) {
			PainRecord painRecord = allRecordsList.get(i);

			/* Retrieve all fields for the record from the database */
			populateRecordFields(fieldsTable, hasRecordsTable, painRecord);

			/* Drop records marked as deleted and records not belonging to the app */
			if (painRecord.deletedFlag) {
				deletedRecords.add(painRecord);
			}
			// Records that are not app records are collected too; a record that is both deleted
			// and not an app record is added twice, which removeAll handles.
			if (!painRecord.isAppRecord()) {
				deletedRecords.add(painRecord);
			}
		}

		// Removal waits until after the loop because removing during index iteration would skip
		// the following record.
		allRecordsList.removeAll(deletedRecords);
		return allRecordsList;
	}

	/**
	 * Return a lookup table for fields: field type > field ID > field object
	 */
	@SuppressWarnings("unchecked")
	public HashMap<Class<? extends IBaseDataAware>, HashMap<Integer, Class<? extends IBaseDataAware>>> getFieldsTable() {
		// The inner maps hold the row objects returned by queryForAll, keyed by their id. An
		// SQLException stops the loop, so every field type after the failing one is missing from
		// the table, and its entries are later skipped when records are populated.
		HashMap<Class<? extends IBaseDataAware>, HashMap<Integer, Class<? extends IBaseDataAware>>> fieldsTable = new HashMap<Class<? extends IBaseDataAware>, HashMap<Integer, Class<? extends IBaseDataAware>>>();
		try {
			DataBaseHelper dataBaseHelper = DataBaseHelper.getHelper(context);
			/* Search each field table */
			for (Class type : Constants.FieldTypes) {
				List<? extends IBaseDataAware> fieldsList = null;
				HashMap fieldMap = new HashMap();
				Dao dao = dataBaseHelper.getGenericDao(type);
				fieldsList = dao.queryForAll();
				for (IBaseDataAware object : fieldsList) {
					fieldMap.put(object.id, object);
				}
				fieldsTable.put(type, fieldMap);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return fieldsTable;
	}

	private List getMappingList(final PainRecord painRecord, final Class mappingClass,
			final PainRecord associatedRecord) {
		Dao<IBaseDataHasRecord, Integer> recordPainFieldDao = null;
		DataBaseHelper dataBaseHelper = null;
		QueryBuilder<IBaseDataHasRecord, Integer> qb = null;
		List<IBaseDataHasRecord> fields = new ArrayList<IBaseDataHasRecord>();
		try {
			dataBaseHelper = DataBaseHelper.getHelper(context);
			recordPainFieldDao = (Dao<IBaseDataHasRecord, Integer>) dataBaseHelper.getGenericDao(mappingClass);
			qb = recordPainFieldDao.queryBuilder();
			// Selects the join rows whose record_id equals this record's id; an SQLException gives
			// an empty list.
			qb.where().eq("record_id", painRecord.id);
			fields = recordPainFieldDao.query(qb.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
			fields = new ArrayList<IBaseDataHasRecord>();
		}
		return fields;
	}

	/**
	 * Given a list of hasRecord (Record has Symptom, Record has Character) we will populate the located
	 * on list of this record
	 */
	@SuppressWarnings("unchecked")
	private <T extends IBaseDataAware> List<T> populateRecordCompositList(List<? extends IBaseDataHasRecord> fields,
			Class<T> dataType, HashMap<Class<T>, HashMap<Integer, T>> fieldsTable) {
		// fields is null in the bulk path when a record has no join rows of this type, and that
		// case gives an empty list.
		List<T> populatedList = new ArrayList<T>();

		/* Nothing from data base, return empty list */
		if (fields == null) {
			return populatedList;
		}

		/* Make sure data base is ready */
		DataBaseHelper dataBaseHelper = DataBaseHelper.getHelper(context);
		/* For each record on this field, populate it */
		for (IBaseDataHasRecord painRecordComp : fields) {

			T data = null;
			try {
				// An entry is skipped when its field type is absent from the table, when its field
				// id is 0, or when the id has no row in the table.
				if (fieldsTable != null && fieldsTable.get(dataType) != null && painRecordComp != null
						&& painRecordComp.getDataList().id != 0) {
					data = fieldsTable.get(dataType).get(painRecordComp.getDataList().id);
					if (data == null)
						continue;
				} else {
					// Nothing to look up for this entry
					continue;
				}
				// The join row's field is replaced by the instance from the lookup table, so
				// records that refer to the same field id share one object when they are populated
				// from the same table.
				painRecordComp.setDataList(data);

				// Fields whose updateFlag carries the FIELD_FLAG_DELETE bit are left out of the
				// list.
				if (painRecordComp.getDataList() == null || (painRecordComp.getDataList().updateFlag & FieldListProxy.FIELD_FLAG_DELETE) > 0) {
					continue;
				}

				if (painRecordComp.getDataList().name == null
						|| painRecordComp.getDataList().name.equals("null")) {
					// A field named null, or named with the text "null", is dropped, and every row
					// in this join table that points at its id is deleted, for all records and not
					// only this one.
					DeleteBuilder<LocationHasRecord, ?> deleteBuilder = (DeleteBuilder<LocationHasRecord, ?>) dataBaseHelper
							.getGenericDao(painRecordComp.getClass()).deleteBuilder();
					deleteBuilder.where().eq(painRecordComp.getDataFieldName() + "_id", painRecordComp.getDataList().id);
					dataBaseHelper.getGenericDao(painRecordComp.getClass()).delete(deleteBuilder.prepare());
					continue;
				}

				// Per-record values stored on the join row are copied onto the factor object
				// before it is added: the dose for all three factor types, plus effectiveness for
				// alleviating factors.
				if (dataType.equals(AlleviatingFactor.class)) {
					AlleviatingFactorHasRecord factorHasRecord = (AlleviatingFactorHasRecord) painRecordComp;
					factorHasRecord.factor.isEffective = factorHasRecord.isEffective;
					factorHasRecord.factor.medicationDoseValue = factorHasRecord.medicationDose;
				} else if (dataType.equals(AggravatingFactor.class)) {
					AggravatingFactorHasRecord factorHasRecord = (AggravatingFactorHasRecord) painRecordComp;
					factorHasRecord.factor.medicationDoseValue = factorHasRecord.medicationDose;
				} else if (dataType.equals(IneffectiveFactor.class)) {
					IneffectiveFactorHasRecord factorHasRecord = (IneffectiveFactorHasRecord) painRecordComp;
					factorHasRecord.factor.medicationDoseValue = factorHasRecord.medicationDose;
				}

				populatedList.add((T) painRecordComp.getDataList());
			} catch (Exception e) {
				// A failing entry is logged and skipped, and the rest of the list is still built.
				e.printStackTrace();
			}

		}

		return populatedList;
	}

	/**
	 * Get a single record from the database
	 */
	public PainRecord getRecord(int id) {

		PainRecord painRecord = null;
		try {
			DataBaseHelper dataBaseHelper = DataBaseHelper.getHelper(context);
			Dao<PainRecord, Integer> painRecordDao = (Dao<PainRecord, Integer>) dataBaseHelper
					.getGenericDao(PainRecord.class);
			// queryForId returns null when no row has this id.
			painRecord = painRecordDao.queryForId(id);
			// Takes the per-record path, which runs one query on each join table for this record
			// alone.
			populateRecordFields(painRecord);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return painRecord;
	}

	/**
	 * Get the search filter
	 * 
	 * @return The filter as a pain record object
	 */
	public PainRecord getFilter() {

		List<PainRecord> allRecordsList = new ArrayList<PainRecord>();
		Dao<PainRecord, Integer> painRecordDao = null;
		QueryBuilder<PainRecord, Integer> qb;
		try {
			DataBaseHelper databaseHelper = DataBaseHelper.getHelper(context);

			painRecordDao = (Dao<PainRecord, Integer>) databaseHelper.getGenericDao(PainRecord.class);
			qb = painRecordDao.queryBuilder();
			// Filters are stored as PainRecord rows whose type column holds "Filter".
			qb.where().eq("type", "Filter");
			allRecordsList = painRecordDao.query(qb.prepare());

			// Only the first filter is used
			if (allRecordsList.size() > 0) {
				PainRecord painRecord = allRecordsList.get(0);
				populateRecordFields(painRecord);
				painRecord.setType(Constants.RecordType.Filter);

				// Get the filter operators and values
				Dao<FilterOperatorValues, Integer> filterOperatorValuesDao = (Dao<FilterOperatorValues, Integer>) databaseHelper
						.getGenericDao(FilterOperatorValues.class);
				QueryBuilder<FilterOperatorValues, Integer> filterOperatorValuesqb = filterOperatorValuesDao
						.queryBuilder();
				// The operator and value rows are linked to the filter by its record id, in the
				// same way as the field join rows.
				filterOperatorValuesqb.where().eq("record_id", painRecord.id);
				List<FilterOperatorValues> filterOperatorValuesList = filterOperatorValuesDao
						.query(filterOperatorValuesqb.prepare());

				SearchCriteria criteria = new SearchCriteria();

				criteria.filterOperatorValues = filterOperatorValuesList;
				// A non-empty note becomes filterCriteria; otherwise filterCriteria keeps whatever
				// value SearchCriteria sets.
				painRecord.searchCriteria = criteria;
				if (painRecord.note != null && !painRecord.note.equals(""))
					painRecord.searchCriteria.filterCriteria = painRecord.note;

				return painRecord;
			} else {
				return null;
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getMedicationListSizeByName(final String name) {
		int counter = 0;
		try {
			DataBaseHelper dataBaseHelper = DataBaseHelper.getHelper(context);
			List<AlleviatingFactor> alleviatingFactorsList = dataBaseHelper.getGenericDao(AlleviatingFactor.class)
					.queryBuilder().where().eq("name", name).query();
			List<AggravatingFactor> aggravatingFactorsList = dataBaseHelper.getGenericDao(AggravatingFactor.class)
					.queryBuilder().where().eq("name", name).query();
			// The name must exist in both factor tables or 0 is returned, and only the first match
			// in each table is counted.
			if (alleviatingFactorsList.size() == 0 || aggravatingFactorsList.size() == 0)
				return 0;
			int alleviatingFactorID = alleviatingFactorsList.get(0).id;
			String alleviatingFactorQuery = "Select count(*) from alleviatingfactorhasrecord" + " where" + " factor_id = "
					+ alleviatingFactorID;
			List<String[]> alleviatingFactorsCount = dataBaseHelper
					.getGenericDao(AlleviatingFactorHasRecord.class).queryRaw(alleviatingFactorQuery).getResults();

			int aggravatingFactorID = aggravatingFactorsList.get(0).id;
			String aggravatingFactorQuery = "Select count(*) from aggravatingfactorhasrecord" + " where" + " factor_id = "
					+ aggravatingFactorID;
			List<String[]> aggravatingFactorsCount = dataBaseHelper
					.getGenericDao(AggravatingFactorHasRecord.class).queryRaw(aggravatingFactorQuery).getResults();

			// Each raw count comes back as one row with one string column, so row 0, column 0
			// holds the number; 3 alleviating uses and 2 aggravating uses give 5.
			if (aggravatingFactorsCount.size() > 0) {
				counter += Integer.parseInt((aggravatingFactorsCount.get(0))[0]);
			}
			if (alleviatingFactorsCount.size() > 0) {
				counter += Integer.parseInt((alleviatingFactorsCount.get(0))[0]);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return counter;
	}

	/**
	 * Get an object by it's name
	 * 
	 * @return The object associate with this name
	 */
	public Object getObjectByName(Class data, final String name) {
		Object dataObject = null;
		Dao<IBaseDataAware, Integer> dataObjectDao = null;
		QueryBuilder<IBaseDataAware, Integer> qb;
		try {
			DataBaseHelper databaseHelper = DataBaseHelper.getHelper(context);

			dataObjectDao = (Dao<IBaseDataAware, Integer>) databaseHelper.getGenericDao(data);
			qb = dataObjectDao.queryBuilder();
			// SelectArg binds the name as a query parameter instead of writing it into the SQL
			// text; only the first match is returned.
			qb.where().eq("name", new SelectArg(name));
			List<IBaseDataAware> dataObjectList = dataObjectDao.query(qb.prepare());
			// No match leaves null.
			if (!dataObjectList.isEmpty())
				dataObject = dataObjectList.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return dataObject;
	}

	private Map<Class, Map<Integer, ArrayList<? extends IBaseDataHasRecord>>> getHasRecordMappings() {
		Map<Class, Map<Integer, ArrayList<? extends IBaseDataHasRecord>>> mappingRecordTable = new HashMap<Class, Map<Integer, ArrayList<? extends IBaseDataHasRecord>>>();

		DataBaseHelper dataBaseHelper = DataBaseHelper.getHelper(context);

		// Each field type is instantiated only to ask for its join class, and all rows of that
		// join class are then loaded.
		for (Class type : Constants.FieldTypes) {
			try {
				Class<? extends IBaseDataHasRecord> hasRecordType = ((IBaseDataAware) type.newInstance())
						.getHasRecordClass();

				Dao dao = dataBaseHelper.getGenericDao(hasRecordType);
				List<IBaseDataHasRecord> hasRecordList = dao.queryForAll();
				Map<Integer, ArrayList<? extends IBaseDataHasRecord>> hasRecordTable = new HashMap<Integer, ArrayList<? extends IBaseDataHasRecord>>();
				for (int i = 0; i < hasRecordList.size(); i++) {
					// Rows without a record are skipped and the rest are grouped by record id, so
					// rows (7, A), (7, B) and (9, C) give 7 mapped to [A, B] and 9 mapped to [C].
					if (hasRecordList.get(i).record != null) {
						if (!hasRecordTable.containsKey(hasRecordList.get(i).record.id)) {
							hasRecordTable.put(hasRecordList.get(i).record.id,
									new ArrayList<IBaseDataHasRecord>());
						}
						((ArrayList<IBaseDataHasRecord>) hasRecordTable.get(hasRecordList.get(i).record.id))
								.add(hasRecordList.get(i));
					}
				}
				// The outer map is keyed by the field class, not the join class, because
				// populateRecordFields looks it up by field class.
				mappingRecordTable.put(type, hasRecordTable);
			} catch (InstantiationException e) {
				// Skip this field type
			} catch (IllegalAccessException e) {
				// Skip this field type
			} catch (SQLException e) {
				// Skip this field type
			}
		}
		return mappingRecordTable;
	}

	/**
	 * Populates all the composite lists of a given PainRecord
	 * 
	 * @param painRecord
	 *            the record to populate
	 */
	public void populateRecordFields(PainRecord painRecord) {
		// Passing null for both tables selects the per-record path and builds a fresh field table
		// for this call alone.
		populateRecordFields(null, null, painRecord);
	}

	private void populateRecordFields(HashMap fieldsTable,
			Map<Class, Map<Integer, ArrayList<? extends IBaseDataHasRecord>>> hasRecordMappings, PainRecord painRecord) {
		// A missing field table is built here, which reads every field table in full.
		if (fieldsTable == null)
			fieldsTable = getFieldsTable();

		// Without prebuilt join mappings, each of the eight lists is filled by its own query on
		// the matching join table; with them, the join rows come from the map.
		if (hasRecordMappings == null) {
			painRecord.locationList = populateRecordCompositList(getMappingList(painRecord,
					LocationHasRecord.class, null), Location.class, fieldsTable);
			painRecord.characterList = populateRecordCompositList(getMappingList(painRecord,
					CharacterHasRecord.class, null), com.norretix.mmplibrary.data.dao.Character.class, fieldsTable);
			painRecord.environmentList = populateRecordCompositList(getMappingList(painRecord,
					EnvironmentHasRecord.class, null), Environment.class, fieldsTable);
			painRecord.alleviatingFactorList = populateRecordCompositList(getMappingList(painRecord,
					AlleviatingFactorHasRecord.class, null), AlleviatingFactor.class, fieldsTable);
			painRecord.ineffectiveFactorList = populateRecordCompositList(getMappingList(painRecord,
					IneffectiveFactorHasRecord.class, null), IneffectiveFactor.class, fieldsTable);
			painRecord.aggravatingFactorList = populateRecordCompositList(getMappingList(painRecord,
					AggravatingFactorHasRecord.class, null), AggravatingFactor.class, fieldsTable);
			painRecord.symptomList = populateRecordCompositList(getMappingList(painRecord,
					SymptomHasRecord.class, null), Symptom.class, fieldsTable);
			painRecord.activitiesList = populateRecordCompositList(getMappingList(painRecord,
					MeaningfulActivitiesHasRecord.class, null), MeaningfulActivities.class, fieldsTable);
		} else {
			// A record with no join rows of a type gets null from the inner map, which
			// populateRecordCompositList turns into an empty list. The outer map has to contain
			// every one of these field classes as a key.
			painRecord.locationList = populateRecordCompositList(hasRecordMappings.get(Location.class).get(
					painRecord.id), Location.class, fieldsTable);
			painRecord.characterList = populateRecordCompositList(hasRecordMappings.get(
					com.norretix.mmplibrary.data.dao.Character.class).get(painRecord.id),
					com.norretix.mmplibrary.data.dao.Character.class, fieldsTable);
			painRecord.environmentList = populateRecordCompositList(hasRecordMappings.get(Environment.class)
					.get(painRecord.id), Environment.class, fieldsTable);
			painRecord.alleviatingFactorList = populateRecordCompositList(hasRecordMappings.get(
					AlleviatingFactor.class).get(painRecord.id), AlleviatingFactor.class, fieldsTable);
			painRecord.ineffectiveFactorList = populateRecordCompositList(hasRecordMappings.get(
					IneffectiveFactor.class).get(painRecord.id), IneffectiveFactor.class, fieldsTable);
			painRecord.aggravatingFactorList = populateRecordCompositList(hasRecordMappings.get(
					AggravatingFactor.class).get(painRecord.id), AggravatingFactor.class, fieldsTable);
			painRecord.symptomList = populateRecordCompositList(hasRecordMappings.get(Symptom.class).get(
					painRecord.id), Symptom.class, fieldsTable);
			painRecord.activitiesList = populateRecordCompositList(hasRecordMappings.get(
					MeaningfulActivities.class).get(painRecord.id), MeaningfulActivities.class, fieldsTable);
		}
	}

}
