/*
 * Converts user preference field lists between the local PainRecord/IBaseDataAware model and the
 * server's ApiContentUserPreferencesRecord. The server's lists hold ApiFieldObject entries with a
 * value, type, visibility, position and fid. Outgoing records are built either from a PainRecord's
 * field lists by type or from a map of api objects keyed to their model fields, and
 * getFieldFromApiRecordOfType routes each model class to its api list. Incoming lists become model
 * fields through fieldObjectsToDataAware, which resolves local ids through the Context stored by
 * setContext.
 */
package com.norretix.mmplibrary.data.apitranslator;

import android.content.Context;

import com.norretix.mmplibrary.data.Constants;
import com.norretix.mmplibrary.data.DataBaseHelper;
import com.norretix.mmplibrary.data.FieldListProxy;
import com.norretix.mmplibrary.data.apiobject.ApiContentUserPreferencesRecord;
import com.norretix.mmplibrary.data.apiobject.ApiContentUserPreferencesRecord.ApiFieldObject;
import com.norretix.mmplibrary.data.apiobject.ApiRecord;
import com.norretix.mmplibrary.data.dao.AggravatingFactor;
import com.norretix.mmplibrary.data.dao.AlleviatingFactor;
import com.norretix.mmplibrary.data.dao.Environment;
import com.norretix.mmplibrary.data.dao.IneffectiveFactor;
import com.norretix.mmplibrary.data.dao.Location;
import com.norretix.mmplibrary.data.dao.MeaningfulActivities;
import com.norretix.mmplibrary.data.dao.MedicationFactor;
import com.norretix.mmplibrary.data.dao.PainRecord;
import com.norretix.mmplibrary.data.dao.Symptom;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.gson.RecordSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiUserPrefsToPainRecord
{
	private static Context	ctx;

	public static void setContext(Context context)
	{
		ctx = context;
	}

	// ----------------------------------------------------------
	/**
	 * Create a new api user preferences record.
	 * 
	 * @param localUserPreferences
	 *            Prefences Fields from local
	 */
	public static ApiRecord<ApiContentUserPreferencesRecord> toApiUserPreferences(PainRecord localUserPreferences)
	{
		ApiRecord<ApiContentUserPreferencesRecord> obj = new ApiRecord<ApiContentUserPreferencesRecord>();

		obj.record_type = RecordSerializer.ApiRecordType.USER_PREFERENCES_RECORD;
		// Only the creation date is carried over from the record; the content is built from its
		// field lists.
		obj.created = localUserPreferences.createDate;
		obj.content = new ApiContentUserPreferencesRecord();

		List<? extends IBaseDataAware> fL;
		for (Class c : Constants.FieldTypes)
		{
			fL = localUserPreferences.getFieldListOfType(c);
			// IneffectiveFactor maps to the same alleviating_factor list, so it is skipped here
			// and only AlleviatingFactor fields fill that list.
			if (!c.equals(IneffectiveFactor.class))
			{
				// The returned list is the content's own field, so addAll writes into the outgoing
				// record.
				getFieldFromApiRecordOfType(obj.content, c).addAll(dataAwareToFieldObjects(fL, c, false));
			}
		}

		return obj;
	}

	public static ApiRecord<ApiContentUserPreferencesRecord> toApiUserPreferences(
			Map<ApiFieldObject, IBaseDataAware> fieldMap)
	{
		ApiRecord<ApiContentUserPreferencesRecord> obj = new ApiRecord<ApiContentUserPreferencesRecord>();

		obj.record_type = RecordSerializer.ApiRecordType.USER_PREFERENCES_RECORD;
		obj.content = new ApiContentUserPreferencesRecord();

		// Each api object goes to the list chosen by the runtime class of its model field. A class
		// with no api list gets a throwaway list, so that object is not sent. Order within each
		// list follows the map's key iteration order.
		for (ApiFieldObject apiField : fieldMap.keySet())
		{
			getFieldFromApiRecordOfType(obj.content, fieldMap.get(apiField).getClass()).add(apiField);
		}

		return obj;
	}

	// ----------------------------------------------------------
	/**
	 * retrieves the list of ApiFieldObjects from the ApiContentUserPreferences
	 * object
	 * 
	 * @param obj
	 *            ApiContentUserPreferencesRecord
	 * @param fType
	 *            the type of Class referenced (Location, Symptom, etc)
	 */
	public static List<ApiFieldObject> getFieldFromApiRecordOfType(ApiContentUserPreferencesRecord obj, Class fType)
	{
		if (fType.equals(Location.class)) return obj.location;
		if (fType.equals(Symptom.class)) return obj.symptom;
		if (fType.equals(com.norretix.mmplibrary.data.dao.Character.class)) return obj.character;
		if (fType.equals(AlleviatingFactor.class)) return obj.alleviating_factor;
		// Ineffective factors share the alleviating list. Unmatched types get a new empty list
		// whose contents go nowhere.
		if (fType.equals(IneffectiveFactor.class)) return obj.alleviating_factor;
		if (fType.equals(AggravatingFactor.class)) return obj.aggravating_factor;
		if (fType.equals(Environment.class)) return obj.environment;
		if (fType.equals(MeaningfulActivities.class)) return obj.meaningful_activities;
		return new ArrayList<ApiContentUserPreferencesRecord.ApiFieldObject>();
	}

	// ----------------------------------------------------------
	/**
	 * Translates list of fieldobjects to declared fieldlist of type and type of
	 * object field AS DISPLAYED
	 */
	public static List fieldObjectsToDataAware(List<ApiFieldObject> apiFL, Class<? extends IBaseDataAware> type)
	{

		List l = new ArrayList();

		IBaseDataAware dataAwareField;
		// Ids come from the local database through the Context last passed to setContext.
		DataBaseHelper db = DataBaseHelper.getHelper(ctx);

		for (ApiFieldObject apiField : apiFL)
		{
			// Entries without a value are skipped, because the value is both the field name and
			// the key for the id lookup.
			if (apiField == null || apiField.value == null) continue;

			try
			{
				// Needs an accessible no-argument constructor; on failure the exception is caught
				// below and the entry is dropped.
				dataAwareField = type.newInstance();
				dataAwareField.setName(apiField.value);
				// The server's fid is kept alongside the locally looked-up id.
				dataAwareField.setFid(apiField.fid);
				dataAwareField.setId(db.getFieldId(type, apiField.value));

				l.add(dataAwareField);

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
	 * Translates local usperprefs field list to api FieldObject list
	 */
	public static List<ApiFieldObject> dataAwareToFieldObjects(List fieldL,
			Class<? extends IBaseDataAware> type, boolean onlyShow)
	{
		List<ApiFieldObject> l = new ArrayList<ApiFieldObject>();

		ApiFieldObject obj;
		for (IBaseDataAware baseField : (List<IBaseDataAware>) fieldL)
		{
			obj = new ApiFieldObject();
			obj.value = baseField.name;
			// The value type is "medication" for a MedicationFactor flagged isMedication,
			// otherwise "default" for a system default, otherwise "custom". For example, a
			// system-default field that is not a medication is sent as "default".
			obj.value_type = baseField instanceof MedicationFactor && ((MedicationFactor) baseField).isMedication ? "medication"
					: baseField.getSystemDefault() ? "default" : "custom";
			// The server type name is derived from the field's runtime class, not from the type
			// argument.
			obj.type = FieldListProxy.getServerTypeFromClass(baseField.getClass());
			// Visibility is sent as 1 or 0.
			obj.isShow = baseField.getShow() ? 1 : 0;
			obj.position = baseField.position;
			obj.fid = baseField.getFid();
			l.add(obj);
		}

		return l;
	}

}
