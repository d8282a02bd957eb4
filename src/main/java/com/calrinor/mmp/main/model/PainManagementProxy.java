/*
 * Reads and writes pain records and their linked items (locations, characters, symptoms,
 * alleviating and aggravating factors, environments) through ORMLite DAOs taken from one
 * DataBaseHelper, exposed as a PureMVC proxy. A search runs in two steps. prepareQuery builds a
 * raw SQL id filter from the selected items and filter operator values, loads the matching
 * records, then merges time-of-day matches in memory. getRecordList then attaches each record's
 * items from lookup maps built by getFieldsTable and populateRecordCompositList, drops unwanted
 * rows, sorts and caps the list. Reads can also write, because populateRecordCompositList deletes
 * link rows whose item has no valid name.
 */
package com.calrinor.mmp.main.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.application.bin.SearchCriteria;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.AggravatingFactor;
import com.calrinor.mmp.db.dao.AggravatingFactorHasRecord;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.AlleviatingFactorHasRecord;
import com.calrinor.mmp.db.dao.CharacterHasRecord;
import com.calrinor.mmp.db.dao.Environment;
import com.calrinor.mmp.db.dao.EnvironmentHasRecord;
import com.norretix.mmplibrary.data.dao.ExpandedFields;
import com.calrinor.mmp.db.dao.Factor;
import com.calrinor.mmp.db.dao.FilterOperatorValues;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.LocationHasRecord;
import com.calrinor.mmp.db.dao.PainRecord;
import com.norretix.mmplibrary.data.dao.Settings;
import com.calrinor.mmp.db.dao.Symptom;
import com.calrinor.mmp.db.dao.SymptomHasRecord;
import com.calrinor.mmp.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class PainManagementProxy extends Proxy {
	private static final String TAG = "PainManagementProxy";

	/**
	 * Set once in the constructor; every method takes its DAOs, raw queries and record helpers
	 * from this one helper.
	 */
	DataBaseHelper dbHelper;

	/**
	 * The six kind constants are the keys of getFieldsTable's outer map and the cases of
	 * populateRecordCompositList's switch, so their values must stay distinct and the two must
	 * agree.
	 */
	private final int LOCATION = 0;

	private final int CHARACTER = 1;

	private final int SYMPTOM = 2;

	private final int ALLEVIATING_FACTOR = 3;

	private final int AGGRAVATING_FACTOR = 4;

	private final int ENVIRONMENT = 5;

	/**
	 * The name goes to the PureMVC Proxy base; the helper comes from DataBaseHelper.getHelper for
	 * the given context.
	 */
	public PainManagementProxy(String proxyName, Context context) {
		super(proxyName);
		dbHelper = DataBaseHelper.getHelper(context);
	}

	/**
	 * get all expandoFields from the database
	 */
	public List<ExpandedFields> getExpandedFields() {
		// Returns every ExpandedFields row, or null after printing the stack trace when the DAO or
		// the query fails, so callers must handle null as well as an empty list.
		try {
			Dao<ExpandedFields, String> expandedFieldsDao = dbHelper
					.getGenericDao(ExpandedFields.class);
			return expandedFieldsDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * get list of objects from the database
	 */
	public List getObjectList(Class object) {
		// Delegates to the helper. On SQLException the result stays null, so a caller indexing
		// into it, as getRecordList does for Settings, needs its own guard.
		List objectList = null;
		try {
			objectList = dbHelper.getObjectList(object);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return objectList;
	}

	/**
	 * Create a DB Query on the type of parameters we are supplying. Here we
	 * check selected fields and that is passed as the searchRecord object.also
	 * we check which fields in the search screen are choose. That is the filter
	 * object. A raw query is built for every selected field and the IDs
	 * returned here are matched with the final records.
	 * 
	 * @param searchRecord
	 * @param filterObject
	 * @return the matching records
	 */
	@SuppressWarnings("rawtypes")
	private List<PainRecord> prepareQuery(PainRecord searchRecord,
			SearchCriteria filterObject) {
		// Stays null until the query below assigns it or the catch replaces it; an early return
		// yields a new empty list instead.
		List<PainRecord> lst = null;
		ManageMyPainHelper appHelper = ManageMyPainHelper.getInstance();
		try {
			Dao<PainRecord, String> recordDao = dbHelper
					.getGenericDao(PainRecord.class);
			QueryBuilder<PainRecord, String> recordBuilder = recordDao
					.queryBuilder();
			Where<PainRecord, String> whereClause = recordBuilder.where();
			// The base query keeps non-deleted rows whose type equals the record_type_record
			// property. Every later step narrows it only by adding an id list.
			whereClause.eq("type",
					appHelper.getProperty("record_type_record"));
			whereClause.and();
			whereClause.eq("deletedFlag", false);

			// Holds the ids the raw query returns. It stays null when no search record is given,
			// and then no id restriction is added to the base query.
			List<String> resultArray = null;
			// sqlCriteria tells whether the raw query had any condition; timeCriteria tells
			// whether any recordTime value exists. Both decide how the time-of-day merge at the
			// end treats lst.
			boolean sqlCriteria = false, timeCriteria = false;

			// The raw SQL stage runs only with a search record. filterObject is read here without
			// a check, so a null one ends in the catch below, which returns an empty list.
			if (searchRecord != null) {
				// The operator words come from string resources. The defaults (in, intersect, and)
				// give the 'all' meaning: an id must appear in the result of every subquery and
				// meet every date condition.
				String in_statement = appHelper
						.getString(R.string.database_operator_in);
				String join_statement = appHelper
						.getString(R.string.database_operator_intersect);
				String and_statement = appHelper
						.getString(R.string.database_operator_and);

				// 'none' turns the membership test into NOT IN and flips each date comparison
				// below, so a record matching any of the criteria is excluded.
				boolean isNone = false;
				if (filterObject.filterCriteria
						.equalsIgnoreCase(appHelper
								.getString(R.string.database_filter_value_none))) {
					in_statement = appHelper
							.getString(R.string.database_operator_not_in);
					isNone = true;
				}
				// For 'any' and 'none' the subqueries are joined with UNION ALL, so an id returned
				// by any one of them counts as a match.
				if (filterObject.filterCriteria
						.equalsIgnoreCase(appHelper
								.getString(R.string.database_filter_value_any))
						|| filterObject
								.filterCriteria
								.equalsIgnoreCase(appHelper
										.getString(R.string.database_filter_value_none))) {
					join_statement = "UNION ALL";
				}
				// Only 'any' joins the conditions with or. 'none' keeps and, which together with
				// the flipped comparisons excludes records that meet any one date condition.
				if (filterObject.filterCriteria
						.equalsIgnoreCase(appHelper
								.getString(R.string.database_filter_value_any))) {
					and_statement = appHelper
							.getString(R.string.database_operator_or);
				}

				// rec.id > 0 is a placeholder condition, so each later clause can start with its
				// own and/or word.
				String query = "select rec.id from PainRecord rec  ";
				String whereQ = " where rec.id > 0 ";
				// queryList holds one subquery per criterion. queryArgs holds the values bound to
				// the ? placeholders, added in the same order the placeholders appear in the
				// joined SQL.
				List<String> queryList = new ArrayList<String>();
				List<String> queryArgs = new ArrayList<String>();

				// Each selected location id becomes its own subquery, so under 'all' a record must
				// be linked to every selected location, not only to one of them.
				if (searchRecord.locationList != null
						&& searchRecord.locationList.size() > 0) {
					for (Object key : searchRecord.locationList.keySet()
							.toArray()) {
						queryList
								.add("select record_id from LocationHasRecord where location_id  = "
										+ key);
					}
				}

				if (searchRecord.characterList != null
						&& searchRecord.characterList.size() > 0) {
					for (Object key : searchRecord.characterList.keySet()
							.toArray()) {
						queryList
								.add("select record_id from CharacterHasRecord where character_id  = "
										+ key);
					}
				}

				// Alleviating factors can also restrict effectiveness through the item's mode.
				if (searchRecord.alleviatingFactorList != null
						&& searchRecord.alleviatingFactorList.size() > 0) {
					for (Object key : searchRecord.alleviatingFactorList
							.keySet().toArray()) {
						AlleviatingFactor value = searchRecord.alleviatingFactorList
								.get(key);
						String endQuery = "";
						// Mode 0 or 1 adds a condition on isEffective, e.g. mode 1 with key 7
						// gives "factor_id = 7 and isEffective = 1". Any other mode matches the
						// factor whatever its effectiveness.
						switch (value.mode) {
						case 0:
							endQuery = " and isEffective = 0";
							break;
						case 1:
							endQuery = " and isEffective = 1";
							break;
						}
						queryList
								.add("select record_id from AlleviatingFactorHasRecord where factor_id  = "
										+ key + endQuery);
					}
				}

				if (searchRecord.aggravatingFactorList != null
						&& searchRecord.aggravatingFactorList.size() > 0) {
					for (Object key : searchRecord.aggravatingFactorList
							.keySet().toArray()) {
						queryList
								.add("select record_id from AggravatingFactorHasRecord where factor_id  = "
										+ key);
					}
				}

				if (searchRecord.environmentList != null
						&& searchRecord.environmentList.size() > 0) {
					for (Object key : searchRecord.environmentList.keySet()
							.toArray()) {
						queryList
								.add("select record_id from EnvironmentHasRecord where environment_id  = "
										+ key);
					}
				}
				if (searchRecord.symptomList != null
						&& searchRecord.symptomList.size() > 0) {
					for (Object key : searchRecord.symptomList.keySet()
							.toArray()) {
						queryList
								.add("select record_id from SymptomHasRecord where symptom_id  = "
										+ key);
					}
				}
				// A positive filter id adds a subquery that returns only that record's id; under
				// 'all' this narrows the result to that one record.
				if (filterObject.id > 0) {
					queryList.add("select id from PainRecord where id  = "
							+ filterObject.id);
				}

				// recordDate values become SQL conditions on rec.recordTime in epoch millis.
				// recordTime values are skipped here and matched by time of day after loading. Any
				// other field becomes a parameterised subquery on PainRecord.
				List<FilterOperatorValues> filterValues = filterObject.filterOperatorValues;
				int operator;
				String timeQuery = " ";
				operator = 0;
				for (FilterOperatorValues filterOpValue : filterValues) {
					if (filterOpValue.fieldName.equals("recordDate")) {
						// a further date condition joins the ones before as the other criteria do
						if (!TextUtils.isEmpty(timeQuery.trim()))
							timeQuery += " " + and_statement;
						if (filterOpValue.fieldName.equals("recordDate")) {
							if (filterOpValue.filterOperator
									.equalsIgnoreCase("==")) {
								operator = 0;
							} else if (filterOpValue.filterOperator
									.equalsIgnoreCase(">")) {
								operator = 1;
							} else if (filterOpValue.filterOperator
									.equalsIgnoreCase("<")) {
								operator = 2;
							} else if (filterOpValue.filterOperator
									.equalsIgnoreCase("><")) {
								operator = 3;
							}
							Object value = filterOpValue.operatorValue;
							String[] arr;
							long dateTime;
							long dateTimeDay;
							if (operator != 3) {
								// The value is cut to whole seconds, and the whole seconds of
								// Util.getHoursMinutesInMillisFromMidnight(dateTime) are
								// subtracted from it. The result serves as the day's start
								// boundary for the single-date operators.
								dateTime = Long.parseLong(value.toString());
								dateTimeDay = (dateTime / 1000)
										* 1000
										- (Util.getHoursMinutesInMillisFromMidnight(dateTime) / 1000)
										* 1000;
							} else {
								// A range value is "from,to" in millis and is used as given:
								// arr[0] is the lower bound and arr[1] the upper. A value without
								// a comma throws here and ends in the catch, giving an empty list.
								arr = filterOpValue.operatorValue.split(",");
								dateTime = Long.parseLong(arr[0]);
								dateTimeDay = Long.parseLong(arr[1]);
							}
							// '==' covers the whole day [start, start + 86400000); 86,400,000 ms
							// is 24 hours. Under 'none' this becomes the complement: before the
							// start, or at or after the next day's start. continue skips the later
							// operator checks.
							if (operator == 0) {
								timeQuery = timeQuery
										+ " (rec.recordTime"
										+ (isNone ? " < " : " >= ")
										+ dateTimeDay
										+ (isNone ? " or " : " and ")
										+ "rec.recordTime"
										+ (isNone ? " >= " : " < ")
										+ (dateTimeDay + 86400000) + ")";
								continue;
							}
							// '>' and '<' compare with the day start computed above, not with the
							// exact instant given.
							if (operator == 1) {
								timeQuery = timeQuery
										+ " rec.recordTime"
										+ (isNone ? " <= " : " > ")
										+ dateTimeDay;
								continue;
							}
							if (operator == 2) {
								timeQuery = timeQuery
										+ " rec.recordTime"
										+ (isNone ? " >=" : " < ")
										+ dateTimeDay;
								continue;
							}
							// The range keeps [from, to); under 'none' it keeps times before from
							// or at or after to.
							if (operator == 3) {
								timeQuery = timeQuery
										+ " (rec.recordTime"
										+ (isNone ? " < " : " >=") + dateTime
										+ (isNone ? " or " : " and ")
										+ "rec.recordTime"
										+ (isNone ? " >= " : " < ")
										+ dateTimeDay + ")";
							}
						}
					} else if (!filterOpValue.fieldName.equals("recordTime")) {
						// Fields other than the two date fields are matched in SQL.
						Object value = filterOpValue.operatorValue;
						// The field name is quoted as an identifier and the value is bound as a
						// parameter, so neither is pasted into the SQL as text.
						String columnName = quoteColumnName(filterOpValue.fieldName);
						if (filterOpValue.filterOperator
								.equalsIgnoreCase(appHelper
										.getString(R.string.database_operator_equal_to))) {
							queryList
									.add("select id from PainRecord where "
											+ columnName + " = ?");
							// A null value is bound as SQL null, and "= ?" with null matches no
							// row.
							queryArgs.add(value == null ? null : value.toString());
						} else if (filterOpValue.filterOperator
								.equalsIgnoreCase(">")) {
							queryList
									.add("select id from PainRecord where "
											+ columnName + " > ?");
							queryArgs.add(value == null ? null : value.toString());
						} else if (filterOpValue.filterOperator
								.equalsIgnoreCase("<")) {
							queryList
									.add("select id from PainRecord where "
											+ columnName + " < ?");
							queryArgs.add(value == null ? null : value.toString());
						} else if (filterOpValue.filterOperator
								.equalsIgnoreCase(appHelper
										.getString(R.string.database_operator_in))) {
							// The value is split on commas (StringUtils.split drops empty pieces):
							// one condition, the field holds one of them (not one subquery each,
							// which "all" would intersect into nothing).
							String[] pieces = StringUtils.split(value.toString(), ",");
							// e.g. the value "3,,5" splits into [3, 5] and gives "IN (?,?)" bound
							// to 3 and 5. A null value throws and ends in the catch.
							queryList.add("select id from PainRecord where " + columnName + " IN ("
									+ StringUtils.repeat("?", ",", pieces.length) + ")");
							queryArgs.addAll(Arrays.asList(pieces));
						}
					}
				}

				// Each id is returned once.
				String groupByString = " group by rec.id";
				// Any subquery or date condition counts as SQL criteria; this later decides
				// whether 'any' starts the time merge from an empty list.
				sqlCriteria = queryList.size() > 0 || !TextUtils.isEmpty(timeQuery.trim());

				if (queryList.size() > 0) {
					// e.g. two subqueries give "where rec.id > 0 and rec.id <in> (q1 <join> q2)",
					// where in_statement and join_statement hold the operator words chosen above.
					whereQ = whereQ + "and rec.id " + in_statement + " (";
					whereQ = whereQ
							+ StringUtils.join(queryList.toArray(), " "
									+ join_statement + " ");
					whereQ += ")";
				}
				// Without subqueries the time clause is always joined with the and resource,
				// because "rec.id > 0 or ..." would match every record. With subqueries it uses
				// and_statement, which is or for 'any'.
				if (!TextUtils.isEmpty(timeQuery.trim())) {
					if (queryList.isEmpty()) {
						whereQ += appHelper
								.getString(R.string.database_operator_and);
					} else {
						whereQ += " " + and_statement;
					}
					whereQ += timeQuery;
				}
				whereQ += groupByString;
				query += whereQ;
				// queryArgs is handed over as an array whose order matches the ? placeholders in
				// query.
				GenericRawResults<String[]> rawResults = recordDao
						.queryRaw(query,
								queryArgs.toArray(new String[queryArgs.size()]));
				List<String[]> results = rawResults.getResults();
				// Each result row holds a single column, the record id as text.
				if (results.size() > 0) {
					resultArray = new ArrayList<String>();
					for (String[] strings : results) {
						resultArray.add(strings[0]);
					}
				}
				// An empty id list returns at once; letting it through would leave the id
				// restriction off at the in() step and load every record.
				if (resultArray == null || resultArray.size() == 0) {
					return new ArrayList<PainRecord>();
				}
			}

			// recordDate is ordered in SQL by recordTime; severity and lengthOfPainValue are
			// ordered by their own column. Other names add no SQL ordering, and groupBy is applied
			// only in this branch.
			if (filterObject != null && filterObject.orderBy != null) {
				if (!filterObject.orderBy.equalsIgnoreCase("recordTime")
						&& !filterObject.orderBy.equals("recordTimeTime")) {
					if (filterObject.orderBy.equals("recordDate")) {
						recordBuilder.orderBy("recordTime",
								filterObject.isAscending);
					}
					if (filterObject.orderBy.equalsIgnoreCase("severity")
							|| filterObject.orderBy
									.equalsIgnoreCase("lengthOfPainValue")) {
						recordBuilder.orderBy(filterObject.orderBy,
								filterObject.isAscending);
					}
					if (filterObject.groupBy != null) {
						recordBuilder.groupBy(filterObject.groupBy);
					}
				} else {
					// ordering by time of day is done after loading
					filterObject.orderBy = "recordTimeTime";
				}
			}
			// The id list from the raw query is added to the base where clause with and.
			if (resultArray != null) {
				whereClause.and();
				whereClause.in("id", resultArray);
			}
			PreparedQuery<PainRecord> query = recordBuilder.prepare();
			lst = recordDao.query(query);

			// The same operator codes as the date loop are used, but only '==', '>' and '<' are
			// read for time of day.
			int operator;
			operator = 0;
			List<PainRecord> timeList = new ArrayList<PainRecord>();
			for (FilterOperatorValues filterOpValue : filterObject.filterOperatorValues) {
				// Each recordTime value is compared with the time since midnight of every stored
				// row, ignoring the date. Matches build up in timeList, so several values add
				// their matches together.
				if (filterOpValue.fieldName.equals("recordTime")) {
					timeCriteria = true;
					Object value = filterOpValue.operatorValue;
					// A null operator value or one that is not a number throws here and ends in
					// the catch, giving an empty list.
					long dateTime = Long.parseLong(value.toString());
					long dateTimeDay = Util
							.getHoursMinutesInMillisFromMidnight(dateTime);
					if (filterOpValue.filterOperator.equalsIgnoreCase("==")) {
						operator = 0;
					} else if (filterOpValue.filterOperator
							.equalsIgnoreCase(">")) {
						operator = 1;
					} else if (filterOpValue.filterOperator
							.equalsIgnoreCase("<")) {
						operator = 2;
					}
					// All rows are loaded, including deleted ones and rows of other types. Such
					// rows can reach lst through 'any', and getRecordList removes them afterwards.
					List<PainRecord> allRecords = recordDao.queryForAll();
					for (PainRecord record : allRecords) {
						if (record.getRecordTime() != null) {
							long date = Util.getHoursMinutesInMillisFromMidnight(record
									.getRecordTime().getTime());
							if (operator == 0 && date == dateTimeDay) {
								timeList.add(record);
							} else if (operator == 1 && date > dateTimeDay) {
								timeList.add(record);
							} else if (operator == 2 && date < dateTimeDay) {
								timeList.add(record);
							}
						}
					}
				}
			}

			// Merging the time matches into lst: "any" adds them, "none" removes them, and "all"
			// keeps only records found both in lst and in the time matches.
			// (also when nothing matches the time; "any" of only a time starts from no record)
			if (timeCriteria) {
				if (!sqlCriteria && filterObject.filterCriteria.equalsIgnoreCase(appHelper
						.getString(R.string.database_filter_value_any)))
					lst.clear();
				List<PainRecord> resultList = new ArrayList<PainRecord>();
				for (PainRecord record : timeList) {
					if (filterObject.filterCriteria.equalsIgnoreCase(appHelper
							.getString(R.string.database_filter_value_any))) {
						if (!lst.contains(record)) {
							lst.add(record);
						}
					} else if (filterObject.filterCriteria
							.equalsIgnoreCase(appHelper
									.getString(R.string.database_filter_value_none))) {
						if (lst.contains(record)) {
							lst.remove(record);
						}
					} else {
						if (lst.contains(record)) {
							resultList.add(record);
						}
					}
				}
				// matches uses a case-insensitive pattern, so "ALL" or "Only" qualify. Records are
				// collected in deleteList first so lst is not changed while it is being iterated.
				if (filterObject.filterCriteria.matches("(?i)all|only")) {
					List<PainRecord> deleteList = new ArrayList<PainRecord>();
					for (PainRecord record : lst) {
						if (!resultList.contains(record)) {
							deleteList.add(record);
						}
					}
					lst.removeAll(deleteList);
				}
			}
		} catch (Exception e) {
			// Any failure returns an empty list rather than null, so a failed search looks like a
			// search with no matches.
			Log.e(TAG, "Exception in PainManagementProxy.prepareQuery()", e);
			lst = new ArrayList<PainRecord>();
		}
		return lst;
	}

	
	
	/**
	 * Wraps the name in double quotes and doubles every embedded quote, as SQL quoted identifiers
	 * require; e.g. a"b becomes "a""b".
	 */
	private static String quoteColumnName(String name) {
		return "\"" + StringUtils.replace(name, "\"", "\"\"") + "\"";
	}

	/**
	 * Counts non-deleted rows whose type is the literal 'PainRecord' (prepareQuery reads its type
	 * from a property instead). In the lite version any count above 10 is reported as 10. Any
	 * exception, including a count that is not a number, is swallowed and 0 returned.
	 */
	public int getRecordCount() {
		int count = 0;
		try {
			Dao<PainRecord, String> recordDao = dbHelper
					.getGenericDao(PainRecord.class);
			GenericRawResults<String[]> result = recordDao
					.queryRaw("select count(*) from PainRecord where type = 'PainRecord' and deletedFlag = 0");
			// getFirstResult gives the first row as a String[] whose first column holds the count.
			Object obj = result.getFirstResult();
			if (obj instanceof String[]) {
				String value[] = (String[]) obj;
				if (value.length > 0) {
					Integer retVal = Integer.parseInt(value[0]);
					if(retVal.intValue()>10&&ManageMyPainHelper.getInstance().isLiteVersion()){
						return 10;
					}
					return retVal.intValue();
				}
			}
		} catch (Exception e) {
		}
		return count;
	}

	/**
	 * Runs prepareQuery, attaches each record's six item lists, drops rows that must not be shown,
	 * applies a time-of-day sort that was deferred, and caps the list in the lite version. It
	 * returns null only when prepareQuery gives null or reading the link tables fails.
	 */
	public List<PainRecord> getRecordList(PainRecord searchRecord,
			SearchCriteria filterObject) {
		Log.d(TAG, "Start. Time: " + System.currentTimeMillis());

		ManageMyPainHelper appHelper = ManageMyPainHelper.getInstance();
		// The records arrive already filtered and, for SQL-orderable fields, ordered.
		List<PainRecord> resultsList = prepareQuery(searchRecord, filterObject);
		List<PainRecord> deleteList = new ArrayList<PainRecord>();
		if (resultsList == null) {
			return null;
		}
		try {
			// query all hasRecord tables Since we will call them to check
			// for which recordID belongs to which list of compositeFields
			Dao<LocationHasRecord, String> locationHasRecordDao = dbHelper
					.getGenericDao(LocationHasRecord.class);
			List<LocationHasRecord> allLocations = locationHasRecordDao
					.queryForAll();
			// Link rows are grouped by record id, so each record's items are found with one map
			// lookup instead of one query per record as getMappingList does.
			Map<Integer, ArrayList<LocationHasRecord>> locationMap = new HashMap<Integer, ArrayList<LocationHasRecord>>();
			for (int i = 0; i < allLocations.size(); i++) {
				if (!locationMap
						.containsKey(allLocations.get(i).record.id)) {
					locationMap.put(allLocations.get(i).record.id,
							new ArrayList<LocationHasRecord>());
				}
				locationMap.get(allLocations.get(i).record.id).add(
						allLocations.get(i));
			}

			// The same grouping is repeated for each of the remaining link tables.
			Dao<CharacterHasRecord, String> characterHasRecordDao = dbHelper
					.getGenericDao(CharacterHasRecord.class);
			List<CharacterHasRecord> allCharacters = characterHasRecordDao
					.queryForAll();
			Map<Integer, ArrayList<CharacterHasRecord>> characterMap = new HashMap<Integer, ArrayList<CharacterHasRecord>>();
			for (int i = 0; i < allCharacters.size(); i++) {
				if (!characterMap.containsKey(allCharacters.get(i).record.id)) {
					characterMap.put(allCharacters.get(i).record.id,
							new ArrayList<CharacterHasRecord>());
				}
				characterMap.get(allCharacters.get(i).record.id).add(
						allCharacters.get(i));
			}

			Dao<EnvironmentHasRecord, String> envHasRecordDao = dbHelper
					.getGenericDao(EnvironmentHasRecord.class);
			List<EnvironmentHasRecord> allEnvironments = envHasRecordDao
					.queryForAll();
			Map<Integer, ArrayList<EnvironmentHasRecord>> envMap = new HashMap<Integer, ArrayList<EnvironmentHasRecord>>();
			for (int i = 0; i < allEnvironments.size(); i++) {
				if (!envMap.containsKey(allEnvironments.get(i).record.id)) {
					envMap.put(allEnvironments.get(i).record.id,
							new ArrayList<EnvironmentHasRecord>());
				}
				envMap.get(allEnvironments.get(i).record.id).add(
						allEnvironments.get(i));
			}

			Dao<AlleviatingFactorHasRecord, String> alleviatingFactorHasRecordDao = dbHelper
					.getGenericDao(AlleviatingFactorHasRecord.class);
			List<AlleviatingFactorHasRecord> allAlleviatingFactors = alleviatingFactorHasRecordDao
					.queryForAll();
			Map<Integer, ArrayList<AlleviatingFactorHasRecord>> allFacMap = new HashMap<Integer, ArrayList<AlleviatingFactorHasRecord>>();
			for (int i = 0; i < allAlleviatingFactors.size(); i++) {
				if (!allFacMap.containsKey(allAlleviatingFactors.get(i).record.id)) {
					allFacMap.put(allAlleviatingFactors.get(i).record.id,
							new ArrayList<AlleviatingFactorHasRecord>());
				}
				allFacMap.get(allAlleviatingFactors.get(i).record.id)
						.add(allAlleviatingFactors.get(i));
			}

			Dao<AggravatingFactorHasRecord, String> aggravatingFactorHasRecordDao = dbHelper
					.getGenericDao(AggravatingFactorHasRecord.class);
			List<AggravatingFactorHasRecord> allAggravatingFactors = aggravatingFactorHasRecordDao
					.queryForAll();
			Map<Integer, ArrayList<AggravatingFactorHasRecord>> aggFacMap = new HashMap<Integer, ArrayList<AggravatingFactorHasRecord>>();
			for (int i = 0; i < allAggravatingFactors.size(); i++) {
				if (!aggFacMap.containsKey(allAggravatingFactors.get(i).record.id)) {
					aggFacMap.put(allAggravatingFactors.get(i).record.id,
							new ArrayList<AggravatingFactorHasRecord>());
				}
				aggFacMap.get(allAggravatingFactors.get(i).record.id)
						.add(allAggravatingFactors.get(i));
			}

			Dao<SymptomHasRecord, String> symptomHasRecordDao = dbHelper
					.getGenericDao(SymptomHasRecord.class);
			List<SymptomHasRecord> allSymptoms = symptomHasRecordDao
					.queryForAll();
			Map<Integer, ArrayList<SymptomHasRecord>> symptomMap = new HashMap<Integer, ArrayList<SymptomHasRecord>>();
			for (int i = 0; i < allSymptoms.size(); i++) {
				if (!symptomMap.containsKey(allSymptoms.get(i).record.id)) {
					symptomMap.put(allSymptoms.get(i).record.id,
							new ArrayList<SymptomHasRecord>());
				}
				symptomMap.get(allSymptoms.get(i).record.id).add(
						allSymptoms.get(i));
			}
			
			Log.d(TAG, "HasRecords retrieved. Time: " + System.currentTimeMillis());

			// Now format the returnArray to get the final list of objects that
			// will be displayed
			HashMap<Integer, HashMap> fieldsMap = getFieldsTable();

			// The lookup tables from getFieldsTable are read once and shared by every record in
			// this loop.
			for (int i = 0; i < resultsList.size(); i++) {
				PainRecord newRecord = resultsList.get(i);

				// A record with no links gets null from the map, and populateRecordCompositList
				// turns null into an empty Hashtable, so every list field is non-null after this
				// loop.
				List<LocationHasRecord> locationList = locationMap
						.get(newRecord.id);				
				// Links whose item has a null or "null" name are deleted from the database during
				// this read and are left out of the Hashtable.
				Hashtable locationHash = populateRecordCompositList(locationList, LOCATION, fieldsMap);				
				newRecord.locationList = locationHash;

				List<CharacterHasRecord> characterList = characterMap
						.get(newRecord.id);
				Hashtable characterHash = populateRecordCompositList(characterList, CHARACTER, fieldsMap);
				newRecord.characterList = characterHash;

				List<EnvironmentHasRecord> envList = envMap
						.get(newRecord.id);
				Hashtable environmentHash = populateRecordCompositList(envList, ENVIRONMENT, fieldsMap);
				newRecord.environmentList = environmentHash;

				List<AlleviatingFactorHasRecord> allFacList = allFacMap
						.get(newRecord.id);
				Hashtable alleviatingFactorHash = populateRecordCompositList(allFacList, ALLEVIATING_FACTOR, fieldsMap);
				newRecord.alleviatingFactorList = alleviatingFactorHash;

				List<AggravatingFactorHasRecord> aggFacList = aggFacMap
						.get(newRecord.id);
				Hashtable aggravatingFactorHash = populateRecordCompositList(aggFacList, AGGRAVATING_FACTOR, fieldsMap);
				newRecord.aggravatingFactorList = aggravatingFactorHash;

				List<SymptomHasRecord> symptomList = symptomMap
						.get(newRecord.id);
				Hashtable symptomHash = populateRecordCompositList(symptomList, SYMPTOM, fieldsMap);
				newRecord.symptomList = symptomHash;
				
				
				// 'only' runs the same SQL as 'all', so a record already holds every selected
				// item; equal counts here mean it holds no other item. A null search record or
				// null list drops every record, and one record may enter deleteList several times.
				if (filterObject.filterCriteria.equalsIgnoreCase("only")) {
					// deleteList - records with mismatched field types reside
					// in this list
					if (searchRecord == null
							|| searchRecord.locationList == null
							|| searchRecord.locationList.size() != newRecord.locationList
									.size()) {
						deleteList.add(newRecord);
					}
					if (searchRecord == null
							|| searchRecord.characterList == null
							|| searchRecord.characterList.size() != newRecord.characterList
									.size()) {
						deleteList.add(newRecord);
					}
					if (searchRecord == null
							|| searchRecord.environmentList == null
							|| searchRecord.environmentList.size() != newRecord.environmentList
									.size()) {
						deleteList.add(newRecord);
					}
					if (searchRecord == null
							|| searchRecord.alleviatingFactorList == null
							|| searchRecord.alleviatingFactorList.size() != newRecord.alleviatingFactorList
									.size()) {
						deleteList.add(newRecord);
					}
					if (searchRecord == null
							|| searchRecord.aggravatingFactorList == null
							|| searchRecord.aggravatingFactorList.size() != newRecord.aggravatingFactorList
									.size()) {
						deleteList.add(newRecord);
					}
					if (searchRecord == null
							|| searchRecord.symptomList == null
							|| searchRecord.symptomList.size() != newRecord.symptomList
									.size()) {
						deleteList.add(newRecord);
					}
				}
				// Deleted rows and rows of other types can only reach this point through the
				// time-of-day merge in prepareQuery, which starts from all rows.
				if (newRecord.deletedFlag) {
					deleteList.add(newRecord);
				}
				if (!newRecord.type
						.equalsIgnoreCase("PainRecord")) {// remove
															// filterObjects
															// from
															// being
															// displayed
					deleteList.add(newRecord);
				}
			}
			
			Log.d(TAG, "All records retrieved. Time: " + System.currentTimeMillis());
		} catch (SQLException e) {
			// a list whose records lack their items is not returned as complete
			Log.e(TAG, "cannot read the records' items", e);
			return null;
		}
		// removeAll drops every occurrence of each listed record, so entries repeated in
		// deleteList cause no harm.
		resultsList.removeAll(deleteList);
		// The total is taken after removal but before the lite cap, so it reports the full number
		// of matches.
		appHelper.totalResultCount = resultsList.size();
		Settings settings = null;
		try {
			// Settings is the first row of its table. A missing row or a failed query leaves
			// settings null, which turns off the lite cap below.
			settings = (Settings) this.getObjectList(Settings.class).get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only recordTimeTime and recordDate are sorted here; other orders keep the SQL order.
		if (filterObject != null && filterObject.orderBy != null) {
			/* sort by record time option */
			if (filterObject.orderBy
					.equals("recordTimeTime")) {
				// Sorts by time since midnight only, ignoring the date. Records without a time go
				// last when ascending and first when descending.
				Collections.sort(resultsList, new Comparator<PainRecord>() {
					boolean isAscending = filterObject.isAscending;
					Calendar cal = Calendar.getInstance();

					@Override
					public int compare(PainRecord lhs, PainRecord rhs) {
						if (lhs.getRecordTime() != null) {
							if (rhs.getRecordTime() != null) {
								Date date1 = (Date) lhs.getRecordTime()
										.clone();
								Date date2 = (Date) rhs.getRecordTime()
										.clone();
								int value1 = (int) Util
										.getHoursMinutesInMillisFromMidnight(date1
												.getTime());
								int value2 = (int) Util
										.getHoursMinutesInMillisFromMidnight(date2
												.getTime());
								return isAscending ? value1 - value2
										: -(value1 - value2);
							} else {
								return isAscending ? -1 : 1;
							}
						} else {
							return isAscending ? 1 : -1;
						}
					}
				});
			} else if (filterObject.orderBy
					.equals("recordDate")) {
				// Sorts by the full timestamp. A record whose recordTime is null makes compare
				// throw a NullPointerException, which nothing here catches.
				Collections.sort(resultsList, new Comparator<PainRecord>() {
					boolean isAscending = filterObject.isAscending;

					@Override
					public int compare(PainRecord lhs, PainRecord rhs) {
						Long date1 = lhs.getRecordTime().getTime();
						Long date2 = rhs.getRecordTime().getTime();
						if (!isAscending) {
							return date2.compareTo(date1);
						} else {
							return date1.compareTo(date2);
						}
					}
				});
			}

		}
				
		
		
		// In the lite version the list is cut to settings.noOfRecords (without settings it is not
		// cut). subList returns a view backed by resultsList, not a copy.
		if(ManageMyPainHelper.getInstance().isLiteVersion() && settings != null && appHelper.totalResultCount > settings.noOfRecords) {			
			// The guard keeps noOfRecords below the list size; a negative noOfRecords would make
			// subList throw.
			return resultsList.subList(0, settings.noOfRecords);
		}else{
			Log.d(TAG, "Records sorted. Time: " + System.currentTimeMillis());
			return resultsList;
		}
	}
	
	
	/**
	 * Loads every row of the six item tables into maps keyed by item id, filed under the kind
	 * constants. A SQLException stops the filling and leaves the later kinds absent.
	 * populateRecordCompositList then fails on each such link, prints the stack trace and skips
	 * it.
	 */
	public HashMap<Integer, HashMap> getFieldsTable() {
		HashMap<Integer, HashMap> fieldsMap = new HashMap<Integer, HashMap>();
		try{
			HashMap<Integer, Location> locationsTable = new HashMap<Integer, Location>();
			Dao<Location, String> locationDao = dbHelper
					.getGenericDao(Location.class);
			List<Location> allLocations = locationDao.queryForAll();
			for (Location location : allLocations) {
				locationsTable.put(location.id, location);
			}
			fieldsMap.put(LOCATION, locationsTable);
			
			// The package's Character is written fully qualified, because the simple name resolves
			// to java.lang.Character.
			HashMap<Integer, com.calrinor.mmp.db.dao.Character> charsTable = new HashMap<Integer, com.calrinor.mmp.db.dao.Character>();
			Dao<com.calrinor.mmp.db.dao.Character, String> characterDao = dbHelper
					.getGenericDao(com.calrinor.mmp.db.dao.Character.class);
			List<com.calrinor.mmp.db.dao.Character> allCharacters = characterDao.queryForAll();
			for (com.calrinor.mmp.db.dao.Character character : allCharacters) {
				charsTable.put(character.id, character);
			}
			fieldsMap.put(CHARACTER, charsTable);
			
			HashMap<Integer, Environment> envsTable = new HashMap<Integer, Environment>();
			Dao<Environment, String> envDao = dbHelper
					.getGenericDao(Environment.class);
			List<Environment> allEnvs = envDao.queryForAll();
			for (Environment environment : allEnvs) {
				envsTable.put(environment.id, environment);
			}
			fieldsMap.put(ENVIRONMENT, envsTable);
			
			
			HashMap<Integer, AlleviatingFactor> allFactorsTable = new HashMap<Integer, AlleviatingFactor>();
			Dao<AlleviatingFactor, String> alleviatingFactorDao = dbHelper
					.getGenericDao(AlleviatingFactor.class);
			List<AlleviatingFactor> allAlleviatingFactors = alleviatingFactorDao.queryForAll();
			for (AlleviatingFactor alleviatingFactor : allAlleviatingFactors) {
				allFactorsTable.put(alleviatingFactor.id, alleviatingFactor);
			}
			fieldsMap.put(ALLEVIATING_FACTOR, allFactorsTable);
			
			HashMap<Integer, AggravatingFactor> aggFactorsTable = new HashMap<Integer, AggravatingFactor>();
			Dao<AggravatingFactor, String> aggravatingFactorDao = dbHelper
					.getGenericDao(AggravatingFactor.class);
			List<AggravatingFactor> allAggravatingFactors = aggravatingFactorDao.queryForAll();
			for (AggravatingFactor aggravatingFactor : allAggravatingFactors) {
				aggFactorsTable.put(aggravatingFactor.id, aggravatingFactor);
			}
			fieldsMap.put(AGGRAVATING_FACTOR, aggFactorsTable);
			
			
			HashMap<Integer, Symptom> symptomsTable = new HashMap<Integer, Symptom>();
			Dao<Symptom, String> symptomDao = dbHelper
					.getGenericDao(Symptom.class);
			List<Symptom> allSymptoms = symptomDao.queryForAll();
			for (Symptom symptom : allSymptoms) {
				symptomsTable.put(symptom.id, symptom);
			}
			fieldsMap.put(SYMPTOM, symptomsTable);
		}catch(SQLException e){
			e.printStackTrace();
		}
		return fieldsMap;
	}
	
	/*
	 * Returns list of mapping objects from the passed in mapping or search
	 * table. Used in building the Hashtable which is then mapped to the
	 * compositeList in PainRecord
	 */
	@SuppressWarnings("rawtypes")
	private List getMappingList(PainRecord record, Class mappingObjectClass,
			PainRecord searchRecord) {
		// Queries the given link table for rows whose record_id equals the record's id. A failure
		// gives an empty list, so the record's item list comes out empty rather than null.
		List mappingList;
		try {
			Dao mappingRecordDao = dbHelper.getGenericDao(mappingObjectClass);
			QueryBuilder mappingQueryBuilder = mappingRecordDao
					.queryBuilder();
			Where whereClauseMappingObjects = mappingQueryBuilder
					.where();
			whereClauseMappingObjects.eq("record_id", record.id);

			mappingList = mappingRecordDao
					.query(mappingQueryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			mappingList = new ArrayList();
		}
		return mappingList;
	}

	/*
	 * populates a mapping record of passed in mapping objects and returns as a
	 * Hashtable
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Hashtable populateRecordCompositList(List mappingList,
			int fieldType, HashMap<Integer, HashMap> fieldsTable) {
		// Returns an item Hashtable keyed by item id, so two links to the same item leave one
		// entry. A null mappingList gives an empty table.
		Hashtable objectList = new Hashtable();
		if (mappingList != null) {
			Iterator mappingIt = mappingList.iterator();
			while (mappingIt.hasNext()) {
				// fieldType must be one of the six constants: each case advances the iterator
				// exactly once, and no other value does.
				switch (fieldType) {

				case LOCATION:
					LocationHasRecord locationHasRecord = (LocationHasRecord) mappingIt
							.next();
					// mappings whose referenced object has no valid name are deleted
					try {
						// The link's item is replaced by the shared instance from the lookup
						// table. A dangling id leaves it null, and the link is then skipped.
						locationHasRecord.location = (Location) fieldsTable
								.get(fieldType)
								.get(locationHasRecord.location.id);
						if (locationHasRecord.location != null) {
							// A null name or the literal text "null" counts as invalid. The delete
							// removes every LocationHasRecord row for that location across all
							// records, not only this one.
							if (locationHasRecord.location.name == null
									|| locationHasRecord.location.name
											.equals("null")) {
								DeleteBuilder dbLocationHasRecord;
								dbLocationHasRecord = dbHelper
										.getGenericDao(
												LocationHasRecord.class)
										.deleteBuilder();
								dbLocationHasRecord.where().eq("location_id",
										(locationHasRecord.location.id));
								dbHelper.getGenericDao(
										LocationHasRecord.class)
										.delete(dbLocationHasRecord.prepare());
							} else {
								objectList
										.put(locationHasRecord.location
												.getId(),
												locationHasRecord.location);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;

				case CHARACTER:
					CharacterHasRecord characterHasRecord = (CharacterHasRecord) mappingIt
							.next();
					try {
						// mappings whose referenced object has no valid name are deleted
						characterHasRecord.character = (com.calrinor.mmp.db.dao.Character) fieldsTable
								.get(fieldType)
								.get(characterHasRecord.character.id);
						if (characterHasRecord.character != null) {
							if (characterHasRecord.character.name == null
									|| characterHasRecord.character.name
											.equals("null")) {
								DeleteBuilder dbCharacterHasRecord;
								dbCharacterHasRecord = dbHelper
										.getGenericDao(
												CharacterHasRecord.class)
										.deleteBuilder();
								dbCharacterHasRecord
										.where()
										.eq("character_id",
												(characterHasRecord.character.id));
								dbHelper.getGenericDao(
										CharacterHasRecord.class)
										.delete(dbCharacterHasRecord.prepare());
							} else {
								objectList.put(
										characterHasRecord.character.getId(),
										characterHasRecord.character);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case SYMPTOM:
					SymptomHasRecord symptomHasRecord = (SymptomHasRecord) mappingIt
							.next();
					// mappings whose referenced object has no valid name are deleted
					try {
						symptomHasRecord.symptom = (Symptom) fieldsTable.get(
								fieldType).get(symptomHasRecord.symptom.id);
						if (symptomHasRecord.symptom != null) {
							if (symptomHasRecord.symptom.name == null
									|| symptomHasRecord.symptom.name
											.equals("null")) {
								DeleteBuilder dbSymptomHasRecord;
								dbSymptomHasRecord = dbHelper
										.getGenericDao(SymptomHasRecord.class)
										.deleteBuilder();
								dbSymptomHasRecord.where().eq("symptom_id",
										(symptomHasRecord.symptom.id));
								dbHelper.getGenericDao(SymptomHasRecord.class)
										.delete(dbSymptomHasRecord.prepare());
							} else {
								objectList.put(symptomHasRecord.symptom
										.getId(), symptomHasRecord.symptom);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case ALLEVIATING_FACTOR:
					AlleviatingFactorHasRecord alleviatingFactorHasRecord = (AlleviatingFactorHasRecord) mappingIt
							.next();
					// mappings whose referenced object has no valid name are deleted
					try {
						// Factors are cloned because the values stored on each link are copied
						// onto the item; sharing the table instance would let one record's values
						// overwrite another's. A missing id makes clone run on null, which throws
						// and is caught below, so the link is skipped.
						alleviatingFactorHasRecord.factor = ((AlleviatingFactor) fieldsTable
								.get(fieldType)
								.get(alleviatingFactorHasRecord.factor.id))
								.clone();
						if (alleviatingFactorHasRecord.factor != null) {
							if (alleviatingFactorHasRecord.factor.name == null
									|| alleviatingFactorHasRecord.factor.name
											.equals("null")) {
								DeleteBuilder dbAlleviatingFactorHasRecord;
								dbAlleviatingFactorHasRecord = dbHelper
										.getGenericDao(
												AlleviatingFactorHasRecord.class)
										.deleteBuilder();
								dbAlleviatingFactorHasRecord
										.where()
										.eq("factor_id",
												(alleviatingFactorHasRecord.factor.id));
								dbHelper.getGenericDao(
										AlleviatingFactorHasRecord.class)
										.delete(dbAlleviatingFactorHasRecord
												.prepare());
							} else {
								// Effectiveness, dose and mode belong to the link, not to the
								// factor, so each record shows its own values.
								alleviatingFactorHasRecord.factor.isEffective = alleviatingFactorHasRecord.isEffective;
								alleviatingFactorHasRecord.factor.medicationDoseValue = alleviatingFactorHasRecord.medicationDose;
								alleviatingFactorHasRecord.factor.mode = alleviatingFactorHasRecord.mode;
								objectList
										.put(alleviatingFactorHasRecord.factor
												.getId(),
												alleviatingFactorHasRecord.factor);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case AGGRAVATING_FACTOR:
					AggravatingFactorHasRecord aggravatingFactorHasRecord = (AggravatingFactorHasRecord) mappingIt
							.next();
					// mappings whose referenced object has no valid name are deleted
					try {
						aggravatingFactorHasRecord.factor = ((AggravatingFactor) fieldsTable
								.get(fieldType)
								.get(aggravatingFactorHasRecord.factor.id))
								.clone();
						if (aggravatingFactorHasRecord.factor != null) {
							if (aggravatingFactorHasRecord.factor.name == null
									|| aggravatingFactorHasRecord.factor.name
											.equals("null")) {
								DeleteBuilder dbAggravatingFactorHasRecord;
								dbAggravatingFactorHasRecord = dbHelper
										.getGenericDao(
												AggravatingFactorHasRecord.class)
										.deleteBuilder();
								dbAggravatingFactorHasRecord
										.where()
										.eq("factor_id",
												(aggravatingFactorHasRecord.factor.id));
								dbHelper.getGenericDao(
										AggravatingFactorHasRecord.class)
										.delete(dbAggravatingFactorHasRecord
												.prepare());
							} else {
								// Only the dose is stored per link for aggravating factors.
								aggravatingFactorHasRecord.factor.medicationDoseValue = aggravatingFactorHasRecord.medicationDose;
								objectList
										.put(aggravatingFactorHasRecord.factor
												.getId(),
												aggravatingFactorHasRecord.factor);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case ENVIRONMENT:
					EnvironmentHasRecord environmentHasRecord = (EnvironmentHasRecord) mappingIt
							.next();
					// mappings whose referenced object has no valid name are deleted
					try {
						environmentHasRecord.environment = (Environment) fieldsTable
								.get(fieldType)
								.get(environmentHasRecord.environment.id);
						// Environments follow the same rules as locations: a dangling id is
						// skipped, and an invalid name deletes every link to that environment.
						if (environmentHasRecord.environment != null) {
							if (environmentHasRecord.environment.name == null
									|| environmentHasRecord.environment.name
											.equals("null")) {
								DeleteBuilder dbEnvironmentHasRecord;
								dbEnvironmentHasRecord = dbHelper
										.getGenericDao(
												EnvironmentHasRecord.class)
										.deleteBuilder();
								dbEnvironmentHasRecord.where().eq(
										"environment_id",
										(environmentHasRecord.environment.id));
								dbHelper.getGenericDao(
										EnvironmentHasRecord.class).delete(
										dbEnvironmentHasRecord.prepare());
							} else {
								objectList.put(
										environmentHasRecord.environment
												.getId(),
										environmentHasRecord.environment);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				}

			}
		}
		return objectList;
	}

	/*
	 * Gets all the search fields (objects used for searching) of that record
	 */
	@SuppressWarnings("rawtypes")
	public PainRecord getRecord(int recordId) {
		// Returns null when no record has this id or on SQL failure. Mapping lists are filled the
		// same way getFilter and getOverlay fill theirs.
		PainRecord record;
		try {
			Dao recordDao = dbHelper
					.getGenericDao(PainRecord.class);
			// The raw Dao takes the int id directly; a missing id returns null before any link
			// table is read.
			record = (PainRecord) recordDao.queryForId(recordId);
			if (record == null) {
				return null;
			}

			// Unlike getRecordList, each link table is queried for this single record alone, and
			// the item tables are still loaded in full.
			HashMap<Integer, HashMap> fieldsMap = getFieldsTable();
			
			List locationList = getMappingList(record,
					LocationHasRecord.class, null);
			Hashtable locationHash = populateRecordCompositList(locationList,
					LOCATION, fieldsMap);
			record.locationList = locationHash;

			List characterList = getMappingList(record,
					CharacterHasRecord.class, null);
			Hashtable characterHash = populateRecordCompositList(characterList,
					CHARACTER, fieldsMap);
			record.characterList = characterHash;

			List environmentList = getMappingList(record,
					EnvironmentHasRecord.class, null);
			Hashtable envHash = populateRecordCompositList(environmentList,
					ENVIRONMENT, fieldsMap);
			record.environmentList = envHash;

			List alleviatingFactorList = getMappingList(record,
					AlleviatingFactorHasRecord.class, null);
			Hashtable alleviatingFactorHash = populateRecordCompositList(
					alleviatingFactorList, ALLEVIATING_FACTOR, fieldsMap);
			record.alleviatingFactorList = alleviatingFactorHash;

			List aggravatingFactorList = getMappingList(record,
					AggravatingFactorHasRecord.class, null);
			Hashtable aggravatingFactorHash = populateRecordCompositList(
					aggravatingFactorList, AGGRAVATING_FACTOR, fieldsMap);
			record.aggravatingFactorList = aggravatingFactorHash;

			List symptomList = getMappingList(record,
					SymptomHasRecord.class, null);
			Hashtable symptomHash = populateRecordCompositList(symptomList,
					SYMPTOM, fieldsMap);
			record.symptomList = symptomHash;


		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		return record;
	}

	/*
	 * Gets a filter object from the DB
	 */
	public PainRecord getFilter() {
		// Loads the first row of type 'Filter'. Its items are filled like a record's, its operator
		// values come from FilterOperatorValues rows that carry its record_id, and null is
		// returned when no such row exists or a query fails.
		List<PainRecord> filterList = new ArrayList<PainRecord>();
		try {
			Dao<PainRecord, String> recordDao = dbHelper
					.getGenericDao(PainRecord.class);
			QueryBuilder<PainRecord, String> builder = recordDao.queryBuilder();
			builder.where().eq("type", "Filter");
			filterList = recordDao.query(builder.prepare());
			if (filterList.size() > 0) {
				PainRecord record = filterList.get(0);

				HashMap<Integer, HashMap> fieldsMap = getFieldsTable();
				
				List locationList = getMappingList(record,
						LocationHasRecord.class, null);
				Hashtable locationHash = populateRecordCompositList(
						locationList, LOCATION, fieldsMap);
				record.locationList = locationHash;

				List characterList = getMappingList(record,
						CharacterHasRecord.class, null);
				Hashtable characterHash = populateRecordCompositList(
						characterList, CHARACTER, fieldsMap);
				record.characterList = characterHash;

				List environmentList = getMappingList(record,
						EnvironmentHasRecord.class, null);
				Hashtable envHash = populateRecordCompositList(environmentList,
						ENVIRONMENT, fieldsMap);
				record.environmentList = envHash;

				List alleviatingFactorList = getMappingList(record,
						AlleviatingFactorHasRecord.class, null);
				Hashtable alleviatingFactorHash = populateRecordCompositList(
						alleviatingFactorList, ALLEVIATING_FACTOR, fieldsMap);
				record.alleviatingFactorList = alleviatingFactorHash;

				List aggravatingFactorList = getMappingList(record,
						AggravatingFactorHasRecord.class, null);
				Hashtable aggravatingFactorHash = populateRecordCompositList(
						aggravatingFactorList, AGGRAVATING_FACTOR, fieldsMap);
				record.aggravatingFactorList = aggravatingFactorHash;

				List symptomList = getMappingList(record,
						SymptomHasRecord.class, null);
				Hashtable symptomHash = populateRecordCompositList(symptomList,
						SYMPTOM, fieldsMap);
				record.symptomList = symptomHash;

				// The type is set back to the value it was queried by.
				record.type = "Filter";
				Dao<FilterOperatorValues, String> filterOperatorValuesDao = dbHelper
						.getGenericDao(FilterOperatorValues.class);
				QueryBuilder<FilterOperatorValues, String> filter_builder = filterOperatorValuesDao
						.queryBuilder();
				Where<FilterOperatorValues, String> whereClause_filter = filter_builder
						.where();
				// Operator values are linked to the filter row through record_id, the same column
				// the item links use.
				whereClause_filter.eq("record_id", record.id);
				SearchCriteria filterObject = new SearchCriteria();
				filterObject.filterOperatorValues = filterOperatorValuesDao
						.query(filter_builder.prepare());
				record.searchCriteria = filterObject;
				// The filter row's note holds the filter criteria word; an empty note leaves
				// SearchCriteria's own value in place.
				if (record.note != null && !record.note.equals("")) {
					record.searchCriteria.filterCriteria = record.note;
				}
				return record;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * Gets the overlay object from the DB
	 */
	public PainRecord getOverlay() {
		// Works as getFilter does for the row of type 'Overlay', except that the note is not
		// copied into the criteria.
		List<PainRecord> filterList = new ArrayList<PainRecord>();
		try {
			Dao<PainRecord, String> recordDao = dbHelper
					.getGenericDao(PainRecord.class);
			QueryBuilder<PainRecord, String> builder = recordDao.queryBuilder();
			builder.where().eq("type", "Overlay");
			filterList = recordDao.query(builder.prepare());
			if (filterList.size() > 0) {
				PainRecord record = filterList.get(0);

				HashMap<Integer, HashMap> fieldsMap = getFieldsTable();
				
				List locationList = getMappingList(record,
						LocationHasRecord.class, null);
				Hashtable locationHash = populateRecordCompositList(
						locationList, LOCATION, fieldsMap);
				record.locationList = locationHash;

				List characterList = getMappingList(record,
						CharacterHasRecord.class, null);
				Hashtable characterHash = populateRecordCompositList(
						characterList, CHARACTER, fieldsMap);
				record.characterList = characterHash;

				List environmentList = getMappingList(record,
						EnvironmentHasRecord.class, null);
				Hashtable envHash = populateRecordCompositList(environmentList,
						ENVIRONMENT, fieldsMap);
				record.environmentList = envHash;

				List alleviatingFactorList = getMappingList(record,
						AlleviatingFactorHasRecord.class, null);
				Hashtable alleviatingFactorHash = populateRecordCompositList(
						alleviatingFactorList, ALLEVIATING_FACTOR, fieldsMap);
				record.alleviatingFactorList = alleviatingFactorHash;

				List aggravatingFactorList = getMappingList(record,
						AggravatingFactorHasRecord.class, null);
				Hashtable aggravatingFactorHash = populateRecordCompositList(
						aggravatingFactorList, AGGRAVATING_FACTOR, fieldsMap);
				record.aggravatingFactorList = aggravatingFactorHash;

				List symptomList = getMappingList(record,
						SymptomHasRecord.class, null);
				Hashtable symptomHash = populateRecordCompositList(symptomList,
						SYMPTOM, fieldsMap);
				record.symptomList = symptomHash;

				Dao<FilterOperatorValues, String> filterOperatorValuesDao = dbHelper
						.getGenericDao(FilterOperatorValues.class);
				QueryBuilder<FilterOperatorValues, String> filter_builder = filterOperatorValuesDao
						.queryBuilder();
				Where<FilterOperatorValues, String> whereClause_filter = filter_builder
						.where();
				whereClause_filter.eq("record_id", record.id);
				SearchCriteria filterObject = new SearchCriteria();
				filterObject.filterOperatorValues = filterOperatorValuesDao
						.query(filter_builder.prepare());
				record.searchCriteria = filterObject;

				return record;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// With no overlay row or after a failure an empty PainRecord is returned rather than null,
		// unlike getFilter.
		return new PainRecord();

	}

	/*
	 * return boolean value for record creation success
	 */
	public boolean createRecord(PainRecord record) {
		// Delegates to the helper and passes on its success flag.
		return dbHelper.createRecord(record);
	}

	/*
	 * return boolean value for record update success
	 */
	public boolean updateRecord(PainRecord record) {
		// Stamps the current time before saving, so every update through this proxy moves
		// updateDate forward.
		record.setUpdateDate(System.currentTimeMillis());
		return dbHelper.updateRecord(record);
	}

	/*
	 * return boolean value for record update success
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean updateObject(Class classObj, Object object) {
		// Returns false after printing the stack trace when the DAO or the update fails.
		try {
			Dao dao = dbHelper.getGenericDao(classObj);
			dao.update(object);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * return boolean value for record update success
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean updateObjectList(Class classObj, List objectList) {
		// The log prints only whether the list is empty, not the objects.
		try {
			Log.d(TAG, "Updating Object List - class = "
					+ classObj.getSimpleName()
					+ " obj = "
					+ (objectList.isEmpty()));
			Dao dao = dbHelper.getGenericDao(classObj);
			// Objects are updated one at a time with no transaction opened here. Those updated
			// before a failure stay updated, the rest are not, and false is returned with the list
			// kept.
			for (Object object : objectList) {
				dao.update(object);
			}
			// The caller's list is emptied only after every update succeeded.
			objectList.clear();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * Return record list size based on custom field
	 */
	@SuppressWarnings("rawtypes")
	public int getObjectListSizeByQuery(Class object, Class searchObject,
			int objectId) {
		// Counts link rows that point at objectId; a failure or an empty result gives 0.
		int size = 0;
		try {
			// Both factor classes share one column name, so they map to Factor.
			searchObject = (searchObject.equals(AlleviatingFactor.class) || searchObject
					.equals(AggravatingFactor.class)) ? Factor.class
					: searchObject;
			// The table is the simple name of object and the column is the search class's simple
			// name plus "_id"; e.g. (AlleviatingFactorHasRecord, AlleviatingFactor, 7) gives
			// "Select count(*) from AlleviatingFactorHasRecord where Factor_id = 7".
			String sql = "Select count(*) from " + object.getSimpleName()
					+ " where " + searchObject.getSimpleName() + "_id = "
					+ objectId;
			GenericRawResults<String[]> rawResults = dbHelper.getGenericDao(
					object).queryRaw(sql);
			List<String[]> results = rawResults.getResults();
			if (results.size() > 0) {
				size = Integer.parseInt(results.get(0)[0]);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return size;
	}

	/*
	 * Return number of records using the medication with the given name
	 */
	@SuppressWarnings("rawtypes")
	public int getMedicationListSizeByName(String medicationName) {
		// Looks up the first alleviating factor and the first aggravating factor with this exact
		// name, and adds up the link rows that point at each.
		int size = 0;
		try {
			List<AlleviatingFactor> alleviatingFactors = dbHelper
					.getGenericDao(AlleviatingFactor.class).queryBuilder()
					.where().eq("name", medicationName).query();
			List<AggravatingFactor> aggravatingFactors = dbHelper
					.getGenericDao(AggravatingFactor.class).queryBuilder()
					.where().eq("name", medicationName).query();
			// The counts are taken only when both lookups found a factor; otherwise 0 is returned.
			if (alleviatingFactors.size() != 0 && aggravatingFactors.size() != 0) {
				String sql = "Select count(*) from alleviatingfactorhasrecord"
						+ " where factor_id = " + alleviatingFactors.get(0).id;
				GenericRawResults<String[]> rawResults = dbHelper
						.getGenericDao(AlleviatingFactorHasRecord.class)
						.queryRaw(sql);
				List<String[]> results = rawResults.getResults();
				sql = "Select count(*) from aggravatingfactorhasrecord"
						+ " where factor_id = " + aggravatingFactors.get(0).id;
				rawResults = dbHelper.getGenericDao(
						AggravatingFactorHasRecord.class).queryRaw(sql);
				List<String[]> resultsAgg = rawResults.getResults();
				if (resultsAgg.size() > 0) {
					size += Integer.parseInt(resultsAgg.get(0)[0]);
				}
				if (results.size() > 0) {
					size += Integer.parseInt(results.get(0)[0]);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return size;
	}

	/*
	 * Set record (where deleted custom record is used) updated date
	 */
	@SuppressWarnings("rawtypes")
	public void setRecordUpdatedByCustomEntry(Class object, Class searchObject,
			int objectId) {
		// Gives every record that links to the given item a new update time.
		try {
			searchObject = (searchObject.equals(AlleviatingFactor.class) || searchObject
					.equals(AggravatingFactor.class)) ? Factor.class
					: searchObject;
			// Uses the same table and column naming as getObjectListSizeByQuery. The join with
			// PainRecord returns only links whose record row still exists.
			String sql = "Select Record_id from " + object.getSimpleName()
					+ ", PainRecord" + " where "
					+ searchObject.getSimpleName() + "_id = " + objectId
					+ " and Record_id = PainRecord.id";
			GenericRawResults<String[]> rawResults = dbHelper.getGenericDao(
					object).queryRaw(sql);
			List<String[]> results = rawResults.getResults();
			if (results.size() > 0) {
				for (int i = 0; i < results.size(); i++) {
					int recordId = Integer.parseInt(results.get(i)[0]);
					// Each record is reloaded by id and saved with a fresh update time through the
					// helper.
					PainRecord record = dbHelper.getRecord(recordId);
					record.setUpdateDate(System.currentTimeMillis());
					dbHelper.updateRecord(record);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/*
	 * return boolean for field delete success
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean deleteField(Class classObject, Object object) {
		// Deletes the given object through the DAO for its class; returns false after printing the
		// stack trace on SQLException.
		try {
			dbHelper.getGenericDao(classObject).delete(object);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * return boolean for record delete success
	 */
	public boolean deleteRecord(PainRecord record) {
		// The record row is deleted before its link rows, so if deleting the links fails, false is
		// returned although the record row is already gone.
		try {
			dbHelper.getGenericDao(PainRecord.class).delete(record);
			dbHelper.deleteMappingRecords(record);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * check if a composite field name exists in the database
	 */
	@SuppressWarnings({ "rawtypes" })
	public Object getObjectByName(Class classObject, String objectName) {
		// Returns the first row with that exact name, or null when no row matches or on SQL
		// failure.
		try {
			Dao dao = dbHelper.getGenericDao(classObject);
			QueryBuilder<Object, String> filter_builder = dao.queryBuilder();

			// eq compares the name column with the exact text given.
			filter_builder.where().eq("name", objectName);
			return dao.queryForFirst(filter_builder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
