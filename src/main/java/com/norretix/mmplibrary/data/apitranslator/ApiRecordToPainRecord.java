/*
 * Translates pain records between the server's ApiRecord/ApiContentPainRecord shape and the local
 * PainRecord model, in both directions. fromApiRecord copies the scalar fields, turns each api
 * field list into typed model fields through objectFieldsToDataAware, and rebuilds filter
 * SearchCriteria from the flat custom_keys map. toApiRecord reverses this with
 * dataAwaresToObjectList and getFieldFromApiRecordOfType, then flattens SearchCriteria back into
 * custom_keys. Alleviating and ineffective factors share one api list and are told apart by an
 * effectiveness flag of 1 or 0. Database id lookups use the Context stored statically by
 * setContext, which every call shares.
 */
package com.norretix.mmplibrary.data.apitranslator;

import android.content.Context;

import com.norretix.mmplibrary.data.Constants;
import com.norretix.mmplibrary.data.DataBaseHelper;
import com.norretix.mmplibrary.data.SearchCriteria;
import com.norretix.mmplibrary.data.apiobject.ApiContentPainRecord;
import com.norretix.mmplibrary.data.apiobject.ApiRecord;
import com.norretix.mmplibrary.data.dao.AggravatingFactor;
import com.norretix.mmplibrary.data.dao.AlleviatingFactor;
import com.norretix.mmplibrary.data.dao.Environment;
import com.norretix.mmplibrary.data.dao.FilterOperatorValues;
import com.norretix.mmplibrary.data.dao.IneffectiveFactor;
import com.norretix.mmplibrary.data.dao.Location;
import com.norretix.mmplibrary.data.dao.MeaningfulActivities;
import com.norretix.mmplibrary.data.dao.MedicationFactor;
import com.norretix.mmplibrary.data.dao.PainRecord;
import com.norretix.mmplibrary.data.dao.Symptom;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.gson.RecordSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ApiRecordToPainRecord
{

	/**
	 * Shared by all the static methods here; in this class it is read only when
	 * objectFieldsToDataAware asks DataBaseHelper for field ids.
	 */
	private static Context ctx;

	public static void setContext(Context context)
	{
		ctx = context;
	}

	// ----------------------------------------------------------
	/**
	 * Converts api record to PainRecord
	 */
	public static PainRecord fromApiRecord(ApiRecord<ApiContentPainRecord> apiRecord)
	{
		PainRecord painRecord = new PainRecord();

		ApiContentPainRecord apiContentPainRecord = apiRecord.content;

		painRecord.idOnServer = apiRecord.record_id;
		painRecord.createDate = apiRecord.created;
		painRecord.updateDate = apiRecord.updated;
		painRecord.lengthOfPainType = apiContentPainRecord.pain_type;
		painRecord.note = apiContentPainRecord.notes;
		// Nullable api numbers are copied only when present, so an omitted value leaves the
		// PainRecord field at whatever it was constructed with.
		if (apiContentPainRecord.pain_duration != null) painRecord.lengthOfPainValue = apiContentPainRecord.pain_duration;
		painRecord.lengthOfPainUnit = apiContentPainRecord.pain_duration_unit;
		painRecord.setType(Constants.RecordType.from(apiContentPainRecord.pain_record_type));
		if (apiContentPainRecord.severity != null)
		{
			painRecord.severity = apiContentPainRecord.severity;
		}
		if (apiContentPainRecord.time_offset != null) painRecord.setTimeOffset(apiContentPainRecord.time_offset);

		// timing carries epoch milliseconds, the same unit toApiRecord writes from getTime().
		if (apiContentPainRecord.timing != null)
		painRecord.setRecordTime(new Date(apiContentPainRecord.timing.longValue()));

		// The server sends deleted as a number, and any value above zero marks the record deleted.
		if (apiContentPainRecord.deleted != null) painRecord.deletedFlag = apiContentPainRecord.deleted == null ? false : apiContentPainRecord.deleted.intValue() > 0;

		// ----------------------------------------------------------
		// Get list of api fields by type, convert to our model fields, and add
		// ----------------------------------------------------------
		if (apiContentPainRecord.location != null)
		painRecord.getFieldListOfType(Location.class).addAll(
				objectFieldsToDataAware(apiContentPainRecord.location, Location.class));

		if (apiContentPainRecord.symptom != null)
		painRecord.getFieldListOfType(Symptom.class).addAll(
				objectFieldsToDataAware(apiContentPainRecord.symptom, Symptom.class));

		if (apiContentPainRecord.character != null)
		painRecord.getFieldListOfType(com.norretix.mmplibrary.data.dao.Character.class).addAll(
				objectFieldsToDataAware(apiContentPainRecord.character,
						com.norretix.mmplibrary.data.dao.Character.class));

		// Add both types
		if (apiContentPainRecord.alleviating_factor != null)
		{
			// Both factor lists are filled from the same alleviating_factor entries.
			// objectFieldsToDataAware keeps a medication entry for IneffectiveFactor only when its
			// effectiveness is 0, and for AlleviatingFactor only when it is 1, so {value "Heat",
			// effectiveness 1} lands in the alleviating list alone.
			painRecord.getFieldListOfType(IneffectiveFactor.class).addAll(
					objectFieldsToDataAware(apiContentPainRecord.alleviating_factor, IneffectiveFactor.class));

			painRecord.getFieldListOfType(AlleviatingFactor.class).addAll(
					objectFieldsToDataAware(apiContentPainRecord.alleviating_factor, AlleviatingFactor.class));
		}

		if (apiContentPainRecord.aggravating_factor != null)
		painRecord.getFieldListOfType(AggravatingFactor.class).addAll(
				objectFieldsToDataAware(apiContentPainRecord.aggravating_factor, AggravatingFactor.class));

		if (apiContentPainRecord.environment != null)
		painRecord.getFieldListOfType(Environment.class).addAll(
				objectFieldsToDataAware(apiContentPainRecord.environment, Environment.class));

		if (apiContentPainRecord.meaningful_activities != null)
		painRecord.getFieldListOfType(MeaningfulActivities.class).addAll(
				objectFieldsToDataAware(apiContentPainRecord.meaningful_activities, MeaningfulActivities.class));

		// ----------------------------------------------------------
		// Construct Search Criteria
		// ----------------------------------------------------------
		if (apiContentPainRecord.custom_keys != null)
		{
			// Criteria are rebuilt only for Filter records that carry an "order" key; other
			// records leave searchCriteria as constructed even when custom_keys is present.
			if (painRecord.getType().equals(Constants.RecordType.Filter)
				&& apiContentPainRecord.custom_keys.containsKey("order"))
			{
				painRecord.searchCriteria = new SearchCriteria();
				painRecord.searchCriteria.orderBy = apiContentPainRecord.custom_keys.get("order");
				painRecord.searchCriteria.groupBy = apiContentPainRecord.custom_keys.get("group");
				painRecord.searchCriteria.filterCriteria = apiContentPainRecord.custom_keys.get("criteria");
				// Ascending is stored as the string "1" or "0", and any other value reads as
				// descending.
				painRecord.searchCriteria.isAscending = apiContentPainRecord.custom_keys.get("ascending").equals("1");

				// Every key that is not one of the four reserved names and does not end in
				// "_operator" is a filtered field, paired with its "<key>_operator" entry. For
				// example, keys {order, group, criteria, ascending, severity, severity_operator}
				// yield one FilterOperatorValues with fieldName "severity", the value stored under
				// "severity" and the operator stored under "severity_operator".
				for (String key : apiContentPainRecord.custom_keys.keySet())
				{
					if (!(key.equals("order") || key.equals("group") || key.equals("criteria"))
							&& !key.equals("ascending") && !key.endsWith("_operator"))
					{
						// The list is created lazily, so it stays null when the filter has no
						// field criteria.
						if (painRecord.searchCriteria.filterOperatorValues == null)
							painRecord.searchCriteria.filterOperatorValues = new ArrayList<FilterOperatorValues>();
						FilterOperatorValues filterOperatorValues = new FilterOperatorValues();
						filterOperatorValues.fieldName = key;
						filterOperatorValues.operatorValue = apiContentPainRecord.custom_keys.get(key);
						filterOperatorValues.filterOperator = apiContentPainRecord.custom_keys.get(key + "_operator");

						painRecord.searchCriteria.filterOperatorValues.add(filterOperatorValues);
					}
				}
			}
		}

		return painRecord;
	}

	// ----------------------------------------------------------
	/**
	 * Converts PainRecord to api record
	 */
	public static ApiRecord<ApiContentPainRecord> toApiRecord(PainRecord pr)
	{
		ApiRecord<ApiContentPainRecord> apiRecord = new ApiRecord<ApiContentPainRecord>();

		apiRecord.record_type = RecordSerializer.ApiRecordType.PAIN_RECORD;
		apiRecord.record_id = pr.idOnServer;
		apiRecord.created = pr.createDate;
		apiRecord.content = new ApiContentPainRecord();

		ApiContentPainRecord apiContentPainRecord = apiRecord.content;
		// The type is sent by its enum name, which fromApiRecord maps back through
		// RecordType.from.
		apiContentPainRecord.pain_record_type = pr.getType().name();

		apiContentPainRecord.notes = pr.note;
		// deviceId is turned into its string form by concatenation with an empty string.
		apiContentPainRecord.device_id = pr.deviceId + "";
		apiContentPainRecord.pain_duration = pr.lengthOfPainValue;
		apiContentPainRecord.pain_duration_unit = pr.lengthOfPainUnit;
		apiContentPainRecord.pain_type = pr.lengthOfPainType;
		apiContentPainRecord.severity = pr.severity;

		apiContentPainRecord.time_offset = pr.getTimeOffset();
		// getTime() gives epoch milliseconds, which fromApiRecord turns back into a Date.
		apiContentPainRecord.timing = pr.getRecordTime().getTime();

		// Encoded as 1 or 0 to match the greater-than-zero check in fromApiRecord.
		apiContentPainRecord.deleted = pr.deletedFlag ? 1 : 0;
		// ----------------------------------------------------------
		// Get field list by dao type, convert to ApiModel field list, and add
		// to ApiRecord
		// ----------------------------------------------------------
		List<? extends IBaseDataAware> fL;

		// getFieldFromApiRecordOfType returns the content's own list object, so addAll writes
		// straight into the outgoing record. AlleviatingFactor and IneffectiveFactor both append
		// to alleviating_factor, and each entry is told apart by the effectiveness it receives. A
		// type with no api list gets a throwaway list, so its fields are not sent.
		for (Class c : Constants.FieldTypes)
		{
			fL = pr.getFieldListOfType(c);

			getFieldFromApiRecordOfType(apiContentPainRecord, c).addAll(dataAwaresToObjectList(fL, c));

		}

		if (pr.searchCriteria != null)
		{
			if (apiContentPainRecord.custom_keys == null) apiContentPainRecord.custom_keys = new HashMap<String, String>();
			// Reserved keys and per-field pairs share one map, mirroring the parsing in
			// fromApiRecord.
			apiContentPainRecord.custom_keys.put("order", pr.searchCriteria.orderBy);
			apiContentPainRecord.custom_keys.put("group", pr.searchCriteria.groupBy);
			apiContentPainRecord.custom_keys.put("criteria", pr.searchCriteria.filterCriteria);
			apiContentPainRecord.custom_keys.put("ascending", pr.searchCriteria.isAscending ? "1" : "0");

			// A filter without field criteria has no operator values
			if (pr.searchCriteria.filterOperatorValues != null)
			{
				for (FilterOperatorValues filteroperator : pr.searchCriteria.filterOperatorValues)
				{
					// Each field writes two entries, its value under the field name and its
					// operator under name + "_operator", which is the pairing fromApiRecord parses
					// back.
					apiContentPainRecord.custom_keys.put(filteroperator.fieldName, filteroperator.operatorValue);
					apiContentPainRecord.custom_keys.put(filteroperator.fieldName + "_operator",
							filteroperator.filterOperator);
				}
			}
		}

		return apiRecord;
	}

	// ----------------------------------------------------------
	/**
	 * Takes the list of api field objects and converts into our data aware
	 * fields
	 */
	public static List objectFieldsToDataAware(List apiFieldObjectList, Class<? extends IBaseDataAware> type)
	{

		// A raw List is used because its element type is the reflectively created type argument.
		List l = new ArrayList();

		IBaseDataAware dataAwareField;
		// Ids are looked up by name in the local database, using the Context last passed to
		// setContext.
		DataBaseHelper db = DataBaseHelper.getHelper(ctx);

		for (Object o : apiFieldObjectList)
		{
			// Null entries are skipped. Entries that are neither strings nor handled by the
			// MedicationFactor branch produce nothing.
			if (o == null) continue;
			try
			{
				// Needs type to have an accessible no-argument constructor; when instantiation
				// fails, the exception is caught below and the entry is dropped.
				dataAwareField = type.newInstance();

				// Simple String object translation
				if (o instanceof String)
				{
					// A plain string entry becomes a field with that name and the matching local
					// id, whatever the requested type.
					dataAwareField.setName((String) o);
					dataAwareField.setId(db.getFieldId(type, (String) o));

					l.add(dataAwareField);
				}
				else if (dataAwareField instanceof MedicationFactor)
				{
					MedicationFactor mf = (MedicationFactor) dataAwareField;
					// Non-string entries are cast to ApiFactor, which carries the name, the dosage
					// and the effectiveness.
					ApiContentPainRecord.ApiFactor apiFactor = (ApiContentPainRecord.ApiFactor) o;

					mf.setName(((ApiContentPainRecord.ApiFactor) o).value);
					// Factors without a value are dropped before any id lookup.
					if (mf.getName() == null) continue;

					mf.setId(db.getFieldId(type, mf.getName()));
					mf.medicationDoseValue = apiFactor.dosage;

					// Effectiveness decides membership: 0 keeps the entry for IneffectiveFactor
					// and 1 keeps it for AlleviatingFactor, while AggravatingFactor keeps it
					// regardless. An entry with null effectiveness is therefore kept only as
					// aggravating.
					if (type.equals(IneffectiveFactor.class) && apiFactor.effectiveness != null
							&& apiFactor.effectiveness.equals(0)) l.add(dataAwareField);
					else if (type.equals(AlleviatingFactor.class) && apiFactor.effectiveness != null
							&& apiFactor.effectiveness.equals(1)) l.add(dataAwareField);
					else if (type.equals(AggravatingFactor.class)) l.add(dataAwareField);
				}
			}
			catch (InstantiationException e)
			{

			}
			catch (IllegalAccessException e)
			{

			}
		}
		return l;
	}

	// ----------------------------------------------------------
	/**
	 * Takes the list of data aware model fields and converts them to an api
	 * object list
	 */
	public static List dataAwaresToObjectList(List<? extends IBaseDataAware> fList, Class<? extends IBaseDataAware> type)
	{
		// Builds the mixed list the api expects, with ApiFactor objects for medication factors and
		// bare name strings for everything else.
		List l = new ArrayList();

		ApiContentPainRecord.ApiFactor apiFactor;
		for (IBaseDataAware dA : fList)
		{
			if (dA instanceof MedicationFactor)
			{
				apiFactor = new ApiContentPainRecord.ApiFactor();
				// Effectiveness is set next to 1 for AlleviatingFactor and to 0 for any other type
				// except AggravatingFactor, where it is left unset. This is how the shared
				// alleviating_factor list is split again on reading.
				apiFactor.value = dA.getName();
				// 0 for ineffectives, 1 for alleviating
				if (!type.equals(AggravatingFactor.class)) apiFactor.effectiveness = type
						.equals(AlleviatingFactor.class) ? 1 : 0;
				apiFactor.dosage = (((MedicationFactor) dA).medicationDoseValue);
				l.add(apiFactor);
			}
			else l.add(dA.getName());
		}
		return l;
	}

	// ----------------------------------------------------------
	/**
	 * Gets the corresponding List<Object>
	 */
	private static List getFieldFromApiRecordOfType(ApiContentPainRecord apiRecord, Class type)
	{
		// Alleviating and ineffective types both map to alleviating_factor. Unmatched types get a
		// fresh list, so anything added to it is discarded.
		if (type.equals(Location.class)) return apiRecord.location;
		if (type.equals(Symptom.class)) return apiRecord.symptom;
		if (type.equals(com.norretix.mmplibrary.data.dao.Character.class)) return apiRecord.character;
		if (type.equals(AlleviatingFactor.class)) return apiRecord.alleviating_factor;
		if (type.equals(IneffectiveFactor.class)) return apiRecord.alleviating_factor;
		if (type.equals(AggravatingFactor.class)) return apiRecord.aggravating_factor;
		if (type.equals(Environment.class)) return apiRecord.environment;
		if (type.equals(MeaningfulActivities.class)) return apiRecord.meaningful_activities;

		return new ArrayList();
	}
}
