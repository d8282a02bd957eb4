/*
 * Gives per-database access to the app's ORMLite-backed SQLite stores: pain records, the named
 * field lists (locations, symptoms, factors and so on), the tables that join records to those
 * fields, and filter values. Instances are cached per database name by the static getHelper
 * overloads, and each wraps a HelpersHolder that supplies the connection source and its own DAOs.
 * A second, static DAO cache keyed by database path then class name backs most queries here.
 * Saving a record's field links goes through getFieldId, which resolves or inserts each field by
 * name and caches its id per instance. Reads such as getRecord and getUnsyncedRecord reload full
 * records through PainManagementProxy.
 */
package com.norretix.mmplibrary.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.norretix.mmplibrary.data.apiobject.ApiContentUserPreferencesRecord;
import com.norretix.mmplibrary.data.dao.AggravatingFactor;
import com.norretix.mmplibrary.data.dao.AggravatingFactorHasRecord;
import com.norretix.mmplibrary.data.dao.AlleviatingFactor;
import com.norretix.mmplibrary.data.dao.AlleviatingFactorHasRecord;
import com.norretix.mmplibrary.data.dao.CharacterHasRecord;
import com.norretix.mmplibrary.data.dao.Environment;
import com.norretix.mmplibrary.data.dao.EnvironmentHasRecord;
import com.norretix.mmplibrary.data.dao.FilterOperatorEnum;
import com.norretix.mmplibrary.data.dao.FilterOperatorValues;
import com.norretix.mmplibrary.data.dao.IneffectiveFactor;
import com.norretix.mmplibrary.data.dao.IneffectiveFactorHasRecord;
import com.norretix.mmplibrary.data.dao.Location;
import com.norretix.mmplibrary.data.dao.LocationHasRecord;
import com.norretix.mmplibrary.data.dao.MeaningfulActivities;
import com.norretix.mmplibrary.data.dao.MeaningfulActivitiesHasRecord;
import com.norretix.mmplibrary.data.dao.MedicationFactor;
import com.norretix.mmplibrary.data.dao.PainRecord;
import com.norretix.mmplibrary.data.dao.Symptom;
import com.norretix.mmplibrary.data.dao.SymptomHasRecord;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataHasRecord;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DataBaseHelper {

	public static final String DATABASE_NAME = "Manage_My_Pain.db";

	public static final String DATABASE_NAME_SECURED = "Manage_My_Pain_secure.db";
	public static final String REMINDERS_DATABASE_NAME = "LocalSettings.db";

	public static final String TAG = "DataBaseHelper";

	Context context;

	HelpersHolder helpersHolder;

	/**
	 * Helpers keyed by database name, created on the first getHelper call; removeInstance stores
	 * null under a name, so the next lookup builds a fresh helper.
	 */
	private static Map<String, DataBaseHelper> INSTANCES;

	private String pathToDb;

	// tablas
	private static final Class[] tableArray = { PainRecord.class,
			Location.class, 
			com.norretix.mmplibrary.data.dao.Character.class, 
			Symptom.class,
			Environment.class, 
			IneffectiveFactor.class,
			AlleviatingFactor.class, 
			AggravatingFactor.class, 
			MeaningfulActivities.class,
			LocationHasRecord.class,
			CharacterHasRecord.class,
			SymptomHasRecord.class,
			EnvironmentHasRecord.class,
			AlleviatingFactorHasRecord.class,
			IneffectiveFactorHasRecord.class,
			AggravatingFactorHasRecord.class,
			MeaningfulActivitiesHasRecord.class,
			FilterOperatorEnum.class,
			FilterOperatorValues.class };

	/**
	 * Static DAO cache shared by all helpers, keyed first by database path and then by entity
	 * class name; each helper clears its own path's entry when constructed.
	 */
	private static final HashMap<String, HashMap<String, Dao>> daoMap = new HashMap<String, HashMap<String, Dao>>();


	/**
	 * Maps lower-cased field names to ids for each field class of this helper's database. No
	 * entries are ever removed.
	 */
	private final Map<Class<? extends IBaseDataAware>, Map<String, Integer>>
	fieldListMap = new HashMap<Class<? extends IBaseDataAware>, Map<String,Integer>>();


	public synchronized static DataBaseHelper getHelper(Context context) {
		// Falls back to DATABASE_NAME when no current database has been stored in preferences.
		String db = getCurrentDatabase(context);
		return getHelper(context, db);
	}

	
	public synchronized static DataBaseHelper getRemindersHelper(Context context) {
		// The reminders database is always opened with isSecure set, so it is never affected by
		// the encryption setting.
		return getHelper(context, REMINDERS_DATABASE_NAME, true, true);
	}

	public static void setCurrentDatabase(Context context, String db) {
		// With encryption disabled, the db argument is ignored and DATABASE_NAME is always stored,
		// so getHelper(Context) then opens the plain database.
		if (Util.isDbEncryptionEnabled()) {
			Util.getSharedPreferences(context).edit()
					.putString("current_database", db)
					.commit();
		} else {
			Util.getSharedPreferences(context).edit()
					.putString("current_database", DATABASE_NAME)
					.commit();
		}
	}

	public static String getCurrentDatabase(Context context) {
		return Util.getSharedPreferences(context)
				.getString("current_database", DATABASE_NAME);
	}

	
	public synchronized static DataBaseHelper getHelper(Context context, String databaseName) {
		return getHelper(context, databaseName, false, false);
	}

	
	public synchronized static DataBaseHelper getHelper(Context context, String databaseName, boolean isSecure) {
		return getHelper(context, databaseName, isSecure, false);
	}

	
	public synchronized static DataBaseHelper getHelper(Context context, String databaseName, boolean isSecure, boolean isReminderDatabase) {
		if(INSTANCES == null)
			INSTANCES = new HashMap<String, DataBaseHelper>();

		// Instances are keyed by name only, so a later call for an existing name returns the
		// cached helper even if it passes different isSecure or reminder flags.
		if(INSTANCES.get(databaseName) == null){
			// The holder is told the database is secure whenever encryption is disabled or the
			// caller asked for it; only an encryption-enabled, non-secure request passes false.
			DataBaseHelper helper = new DataBaseHelper(context, databaseName, !Util.isDbEncryptionEnabled() || isSecure, isReminderDatabase);
			INSTANCES.put(databaseName, helper);
		}

		return INSTANCES.get(databaseName);
	}
	
	
	public static void removeInstance(String db) {
		if(INSTANCES != null){
			INSTANCES.put(db, null);
		}
	}


	private DataBaseHelper(Context context, String pathToDb, boolean isSecure, boolean isReminders) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// Kept as 0 when the package lookup fails.
			currentAppVersion = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		this.context = context;
		this.pathToDb = pathToDb;
		// Drops any DAOs cached for this path by an earlier helper, so getGenericDao builds new
		// ones on this helper's connection source instead of reusing ones bound to the previous
		// helper's.
		clearDaoMap();
		helpersHolder = new HelpersHolder(this, context, pathToDb, isSecure, isReminders);
	}




	public ConnectionSource getConnectionSource(){
		return helpersHolder.getConnectionSource();
	}

	public static void copyDatabase(DataBaseHelper from, DataBaseHelper to) {
		// Empties every target table first so the copy replaces rather than merges.
		to.flushAllDataWithoutDropDb();

		for (int i = 0; i < tableArray.length; i++) {
			final Class clazz = tableArray[i];
			try {
				Dao dao = from.getDao(clazz);
				final List list = dao.queryForAll();
				// Each table is copied in its own transaction, so a failure rolls back only that
				// table; the SQLException is printed and the loop moves on to the next table.
				TransactionManager.callInTransaction(to.getConnectionSource(), new Callable() {
					public Object call() throws Exception {
						Dao dao = to.getDao(clazz);
						for(Object object : list){
							dao.create(object);
						}
						return null;
					}
				});
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings({ "rawtypes" })
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz)
			throws SQLException {
		// Served by HelpersHolder's DAOs, separate from the daoMap cache used by getGenericDao.
		return (D) helpersHolder.getDao(clazz);
	}

	public int getVersion(){
		return helpersHolder.getVersion();
	}

	public static boolean isDatabaseEncryptedOrCorrupted(String pathToDb) {
		FileInputStream rd = null;
		// Only the first 1000 bytes are examined; a shorter file leaves the rest of the buffer
		// zero-filled.
		byte[] buffer = new byte[1000];

		try {
			rd = new FileInputStream(pathToDb);
		}catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file counts as encrypted or corrupted, as does a read failure below.
			return true;
		}

		try{
			rd.read(buffer, 0, buffer.length);
			rd.close();
		}catch (IOException e) {
			e.printStackTrace();
			return true;
		}finally {
			if(rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
				}
			}
		}
		String header = new String(buffer);
		// A readable database starts with the plain SQLite header text; anything else, including
		// an empty file, returns true.
		return !header.startsWith("SQLite format");
	}

	public Dao getGenericDao(Class clazz) throws SQLException{
		if(daoMap.containsKey(pathToDb) == false){
			daoMap.put(pathToDb, new HashMap<String, Dao>());
		}

		// Creates the DAO once per class for this path and reuses it on later calls.
		if(daoMap.get(pathToDb).containsKey(clazz.getName()) == false){
			Dao dao = DaoManager.createDao(getConnectionSource(), clazz);
			daoMap.get(pathToDb).put(clazz.getName(), dao);
		}

		return daoMap.get(pathToDb).get(clazz.getName());
	}

	public List getObjectList(Class clazz) throws SQLException{
		Dao dao = getGenericDao(clazz);
		List lista = null;
		QueryBuilder<IBaseDataAware, ?> qb = (QueryBuilder<IBaseDataAware, ?>) dao.queryBuilder();

		try{
			// Sorted ascending by name; if the class has no name column or the query fails for any
			// other reason, the catch falls back to an unsorted queryForAll.
			qb.orderBy("name", true);
			PreparedQuery<IBaseDataAware> preparedQuery = qb.prepare();
			lista = (List<IBaseDataAware>)dao.query(preparedQuery);
		}catch (Exception e) {
			lista = getGenericDao(clazz).queryForAll();
		}
		return lista;
	}

	public synchronized void deleteMappingRecords(PainRecord record) {
		try {

			// Removes this record's rows from each of the eight join tables by record_id; all
			// deletes share one try, so an exception stops the remaining tables and is only
			// printed.
			Dao dao = getGenericDao(LocationHasRecord.class);
			if(dao != null){
				DeleteBuilder builder = dao.deleteBuilder();
				builder.where().eq("record_id", record.id);
				dao.delete(builder.prepare());
			}
			dao = getGenericDao(CharacterHasRecord.class);
			if(dao != null){
				DeleteBuilder builder = dao.deleteBuilder();
				builder.where().eq("record_id", record.id);
				dao.delete(builder.prepare());
			}

			dao = getGenericDao(SymptomHasRecord.class);
			if(dao != null){
				DeleteBuilder builder = dao.deleteBuilder();
				builder.where().eq("record_id", record.id);
				dao.delete(builder.prepare());
			}

			dao = getGenericDao(EnvironmentHasRecord.class);
			if(dao != null){
				DeleteBuilder builder = dao.deleteBuilder();
				builder.where().eq("record_id", record.id);
				dao.delete(builder.prepare());
			}

			dao = getGenericDao(AlleviatingFactorHasRecord.class);
			if(dao != null){
				DeleteBuilder builder = dao.deleteBuilder();
				builder.where().eq("record_id", record.id);
				dao.delete(builder.prepare());
			}

			dao = getGenericDao(IneffectiveFactorHasRecord.class);
			if(dao != null){
				DeleteBuilder builder = dao.deleteBuilder();
				builder.where().eq("record_id", record.id);
				dao.delete(builder.prepare());
			}

			dao = getGenericDao(AggravatingFactorHasRecord.class);
			if(dao != null){
				DeleteBuilder builder = dao.deleteBuilder();
				builder.where().eq("record_id", record.id);
				dao.delete(builder.prepare());
			}

			dao = getGenericDao(MeaningfulActivitiesHasRecord.class);
			if(dao != null){
				DeleteBuilder builder = dao.deleteBuilder();
				builder.where().eq("record_id", record.id);
				dao.delete(builder.prepare());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public synchronized boolean saveMappingRecords(PainRecord record){
		try {
			// For every field type, one join row is created per non-null field item on the record.
			for (Class type : Constants.FieldTypes){
				List<? extends IBaseDataAware> list = record.getFieldListOfType(type);
				for(IBaseDataAware item : list){
					if(item == null)
						continue;

					try {
						IBaseDataHasRecord mapping = (IBaseDataHasRecord) item.getHasRecordClass().newInstance();

						// Items without an id are resolved by name through getFieldId, which may
						// insert the field; a failed lookup leaves the id as -1.
						if(item.id == 0)
							item.id = getFieldId(item.getClass(), item.getName());

						mapping.setDataList(item);
						mapping.setRecord(record);

						// The three factor join types also carry the dose entered for that item on
						// this record.
						if(mapping instanceof AlleviatingFactorHasRecord){
							((AlleviatingFactorHasRecord)mapping).medicationDose = ((AlleviatingFactor)item).medicationDoseValue;
						}else if(mapping instanceof IneffectiveFactorHasRecord){
							((IneffectiveFactorHasRecord)mapping).medicationDose = ((IneffectiveFactor)item).medicationDoseValue;
						}else if(mapping instanceof AggravatingFactorHasRecord){
							((AggravatingFactorHasRecord)mapping).medicationDose = ((AggravatingFactor)item).medicationDoseValue;
						}

						// Reflection failures skip just this item silently, while an SQLException
						// ends the whole loop and returns false, leaving the rows already created
						// in place.
						getGenericDao(item.getHasRecordClass()).create(mapping);
					} catch (InstantiationException e) {

					} catch (IllegalAccessException e) {

					}
				}
			}
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * asigna el id del servidor al record local
	 * @param record
	 * @param serverId
	 */
	public synchronized void assignServerId(PainRecord record, int serverId) {
		try{
			Dao<PainRecord, Integer> dao = getGenericDao(PainRecord.class);
			// The record object is changed before the update, so on failure it keeps the new
			// server id and cleared flag in memory, with the message put in record.error.
			record.idOnServer = serverId;
			record.setUpdatedLocally(false);
			dao.update(record);
		}catch (SQLException e) {
			record.error = e.getMessage();
		}
	}

	/*
	 * obtiene los fieldObjects separados por tipo (Symptom, Environment, Character, Location, Alleviating Factor, 
	 * Aggravating Factor, Ineffective Factor), y los agrega al objeto PainRecord con todos sus campos completos.
	 * @param recordId
	 */
	public synchronized PainRecord getRecord(int recordId) {
		try {
			// Returns null both when no row has this id and when the query throws.
			PainRecord record = (PainRecord) getGenericDao(PainRecord.class).queryForId(recordId);
			if(record != null){

				PainManagementProxy.getInstance(this.context).populateRecordFields(record);

				// Filter records also get a SearchCriteria built from their FilterOperatorValues
				// rows.
				if(record.getType() == Constants.RecordType.Filter) {
					Dao filterValuesDao = getGenericDao(FilterOperatorValues.class);
					List<FilterOperatorValues> filterOperatorValuesList = filterValuesDao.queryForEq("record_id", record.id);
					SearchCriteria searchCriteria = new SearchCriteria();
					searchCriteria.filterOperatorValues = filterOperatorValuesList;
					record.searchCriteria = searchCriteria;
				}

			}
			return record;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * obtiene todos los records con id diferente a 0 y que haya sido actualizados localmente, 
	 *  ademas de todos los records cuyo id es 0 y no estan flagrados como borrados
	 */
	public synchronized List<PainRecord> getUnsyncedRecord() {
		try {
			List<PainRecord> list = getGenericDao(PainRecord.class).queryForAll();
			List<PainRecord> unsyncedRecords = new ArrayList<PainRecord>();
			// A nonzero last-update time selects incremental sync; zero selects the full pass in
			// the else branch.
			if(SavedPreferences.getLastUpdated(context) != 0){
				for(int i=0; i < list.size(); i++){
					if(list.get(i) != null && list.get(i).getType() != null && ((list.get(i).idOnServer == 0 || list.get(i).updatedLocally ) && (list.get(i).isAppRecord() || (list.get(i).deletedFlag && list.get(i).getType() == null)))){
						// Among records lacking a server id or changed locally, those never sent
						// to the server but flagged deleted are dropped; e.g. idOnServer 0 with
						// deletedFlag true is skipped, while idOnServer 12 with updatedLocally and
						// deletedFlag true is included.
						if((list.get(i).idOnServer == 0 || list.get(i).updatedLocally ) && (list.get(i).idOnServer != 0|| !list.get(i).deletedFlag)){
							// Each match is reloaded through getRecord so it carries all its field
							// lists.
							unsyncedRecords.add(getRecord(list.get(i).id));
						}
					}
				}
			}else{
				// Without a last-update time the updatedLocally check is skipped: every app record
				// with a server id or without the deleted flag is returned.
				for(int i=0; i < list.size(); i++){
					if(list.get(i) != null && list.get(i).getType() != null && (list.get(i).isAppRecord() || (list.get(i).deletedFlag && list.get(i).getType() == null))){
						if(list.get(i).idOnServer != 0|| !list.get(i).deletedFlag){
							unsyncedRecords.add(getRecord(list.get(i).id));
						}
					}
				}
			}
			return unsyncedRecords;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 *  obtiene la cantidad total de records
	 *  @return totalResult
	 */
	public synchronized int getTotalResultCount(){
		try {
			// Counts only non-deleted PainRecord and DailyReflection rows; returns 0 when no row
			// comes back or the query fails.
			String sqlToExecute = "Select count(*) from painrecord where (type = '"+Constants.RecordType.PainRecord.name()+"' or type = '"+Constants.RecordType.DailyReflection.name()+"') and deletedFlag = 0";
			GenericRawResults<String[]> rawResults = getGenericDao(PainRecord.class).queryRaw(sqlToExecute);
			List<String[]> resultList = rawResults.getResults();
			if (resultList.size() > 0) {
				return Integer.parseInt(resultList.get(0)[0]);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * used to get the objet id or to insert in case it is not exists
	 * @param class_type
	 * @param name
	 * @return
	 */
	public synchronized int getFieldId(Class<? extends IBaseDataAware> class_type, String name){
		int result = -1;

		// then try to query
		if(fieldListMap.containsKey(class_type)){
			// The cache lowercases names, so "Knee" and "knee" share one entry, but the database
			// query below matches the name exactly as given.
			if(fieldListMap.get(class_type).containsKey(name.toLowerCase())){
				return fieldListMap.get(class_type).get(name.toLowerCase());
			}
		}else{
			// The per-class cache map is created before the query and stays even if the query
			// fails.
			fieldListMap.put(class_type, new HashMap<String, Integer>());
		}

		try {
			String sqlToExecute = "Select id from " + class_type.getSimpleName() + " where name=?";
			// The table name is the class's simple name, for both the lookup and the count.
			String sqlToExecuteForCount = "Select count(*) from "+ class_type.getSimpleName();
			GenericRawResults<String[]> rawResults = getGenericDao(class_type).queryRaw(sqlToExecute, name);
			List<String[]> resultList = rawResults.getResults();
			if (resultList.size() > 0) {
				result = Integer.parseInt(resultList.get(0)[0]);

				// save item to the cache
				if(!fieldListMap.get(class_type).containsKey(name.toLowerCase())){
					fieldListMap.get(class_type).put(name.toLowerCase(), result);
				}
			}else{
				// if not found execute the insert
				String sqlToInsert = "insert into " + class_type.getSimpleName() + "(name, show, systemDefault) values(?, 1, 0)";
				getGenericDao(class_type).executeRaw(sqlToInsert, name);
				//after inserting it we try to get the resulting index that should the last one
				//TODO: this might play badly if this code is accessed by two running threads at the same time
				rawResults = getGenericDao(class_type).queryRaw(sqlToExecuteForCount);
				resultList = rawResults.getResults();
				// The row count after the insert is the fallback id; e.g. a table going from 5 to
				// 6 rows yields 6 if the re-query by name returns nothing.
				int cant = Integer.parseInt(resultList.get(0)[0]);
				//the row count is the fallback result when the inserted row cannot be found by name
				rawResults = getGenericDao(class_type).queryRaw(sqlToExecute, name);
				result = cant;
				resultList = rawResults.getResults();
				if (resultList.size() > 0) {
					result = Integer.parseInt(resultList.get(0)[0]);
					//cache the value so we can use later
					if(!fieldListMap.get(class_type).containsKey(name.toLowerCase())){
						fieldListMap.get(class_type).put(name.toLowerCase(), result);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// Errors yield -1 and nothing is cached for the name.
			result = -1;
		}

		return result;
	}


	/**
	 * map of the server field objects (with show flag) to the local fields of every field type
	 * @return
	 */
	public synchronized Map<ApiContentUserPreferencesRecord.ApiFieldObject, IBaseDataAware> getFieldsListWithFlag(){
		Map<ApiContentUserPreferencesRecord.ApiFieldObject, IBaseDataAware> fieldApiFlags = new HashMap<ApiContentUserPreferencesRecord.ApiFieldObject, IBaseDataAware>();

		for (Class type : Constants.FieldTypes){
			// Entries from every field type are merged into one map, with ApiFieldObject instances
			// as keys.
			fieldApiFlags.putAll(getFieldObjectsOfType(type));
		}

		return fieldApiFlags;
	}


	private Map<ApiContentUserPreferencesRecord.ApiFieldObject, IBaseDataAware> getFieldObjectsOfType(Class<? extends IBaseDataAware> type){
		Map<ApiContentUserPreferencesRecord.ApiFieldObject, IBaseDataAware> list = new HashMap<ApiContentUserPreferencesRecord.ApiFieldObject, IBaseDataAware>();

		try {
			// On SQLException the method returns an empty map for this type without logging.
			List<? extends IBaseDataAware> fieldList = getDao(type).queryForAll();

			for(IBaseDataAware field : fieldList){
				ApiContentUserPreferencesRecord.ApiFieldObject item = new ApiContentUserPreferencesRecord.ApiFieldObject();
				item.isShow = field.show ? 1: 0;
				// Medication factors are tagged as medication; all other fields are tagged default
				// or custom by their systemDefault flag.
				if(field instanceof MedicationFactor && ((MedicationFactor) field).isMedication){
					item.value_type = "medication";
				}else{
					item.value_type = field.getSystemDefault()? "default": "custom";
				}
				item.type = FieldListProxy.getServerTypeFromClass(type);
				item.value = field.getName();
				item.fid = field.getFid();

				list.put(item, field);
			}
		} catch (SQLException e) {
		}

		return list;
	}




	/*
	 *  obtiene la cantidad total de records de un tipo
	 *  @return totalResult
	 */
	public synchronized int getTotalRecordsWithType(Constants.RecordType type){
		try {
			// Unlike getTotalResultCount, deleted records are counted too.
			String sqlToExecute = "Select count(*) from painrecord where type = '"+type.name()+"'";
			GenericRawResults<String[]> rawResults = getGenericDao(PainRecord.class).queryRaw(sqlToExecute);
			List<String[]> resultList = rawResults.getResults();
			if (resultList.size() > 0) {
				return Integer.parseInt(resultList.get(0)[0]);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public synchronized void clearDaoMap(){
		if(daoMap != null){
			if(daoMap.containsKey(pathToDb)){
				// Only this helper's path is cleared; other databases' cached DAOs remain.
				daoMap.get(pathToDb).clear();
			}
		}
	}


	public void flushAllDataWithoutDropDb() {
		for (int i = 0; i < tableArray.length; i++) {
			try {
				// Rows are removed but tables stay; a table that fails to clear is printed and
				// skipped.
				TableUtils.clearTable(getConnectionSource(), tableArray[i]);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		

	}

	public void onUpgrade(String database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		

	}


	private int currentAppVersion = 0;

}
