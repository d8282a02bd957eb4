/*
 * Copies a user profile between the server's ApiContentUserProfileRecord and the local
 * UserProfile, in both directions. Scalar fields are copied one to one, dates pass through
 * GeneralUtils conversions, and booleans travel as 1 or 0. Medications and pain conditions are
 * converted item by item through ApiMedicationToMedication and ApiConditionToPainCondition.
 */
package com.norretix.mmplibrary.data.apitranslator;

import com.norretix.mmplibrary.data.GeneralUtils;
import com.norretix.mmplibrary.data.UserProfile;
import com.norretix.mmplibrary.data.apiobject.ApiContentUserProfileRecord;
import com.norretix.mmplibrary.data.apiobject.ApiMedication;
import com.norretix.mmplibrary.data.apiobject.ApiPainCondition;
import com.norretix.mmplibrary.data.apiobject.ApiRecord;
import com.norretix.mmplibrary.data.entity.Medication;
import com.norretix.mmplibrary.data.entity.PainCondition;
import com.norretix.mmplibrary.data.gson.RecordSerializer;

import java.util.ArrayList;

public class ApiRecordToUserProfile
{
	// ----------------------------------------------------------
	/**
	 * Create a new UserProfile instance.
	 * 
	 * @param apiRecord
	 *            apirecord to translate from
	 */
	public static UserProfile fromApiObject(ApiRecord<ApiContentUserProfileRecord> apiRecord)
	{
		UserProfile userProfile = new UserProfile();

		userProfile.birthday = GeneralUtils.convertToDate(apiRecord.content.birth_date);
		userProfile.completeness = apiRecord.content.completeness;
		userProfile.countryCode = apiRecord.content.country;
		userProfile.creditsCount = apiRecord.content.credits_count;
		userProfile.encryption_key = apiRecord.content.encryption_key;
		userProfile.gender = apiRecord.content.gender;
		// A missing height or weight becomes 0.0, written back into the api content object itself
		// before it is copied.
		if (apiRecord.content.height == null) apiRecord.content.height = 0.0;
		userProfile.height = apiRecord.content.height;
		userProfile.name = apiRecord.content.name;
		if (apiRecord.content.weight == null) apiRecord.content.weight = 0.0;
		userProfile.weight = apiRecord.content.weight;
		// Rating flags arrive as numbers, and any value above zero counts as rated.
		userProfile.android_lite_rated = apiRecord.content.android_lite_rated.intValue() > 0;
		userProfile.android_pro_rated = apiRecord.content.android_pro_rated.intValue() > 0;
		// The profile was just read from the server, so it starts with no pending local changes
		// and takes the server's updated time.
		userProfile.updatedLocally = false;
		userProfile.updated = apiRecord.updated;

		if (apiRecord.content.medications != null) for (ApiMedication apiMedication : apiRecord.content.medications)
			userProfile.addMedication(ApiMedicationToMedication.fromApiObject(apiMedication, apiRecord.content));

		if (apiRecord.content.condition != null) for (ApiPainCondition apiPainCondition : apiRecord.content.condition)
			userProfile.addPainCondition(ApiConditionToPainCondition.fromApiObject(apiPainCondition));

		return userProfile;
	}

	// ----------------------------------------------------------
	/**
	 * Create a new api user profile record.
	 * 
	 * @param userProfile
	 *            UserProfile to translate from
	 */
	public static ApiRecord toApiObject(UserProfile userProfile)
	{
		ApiRecord<ApiContentUserProfileRecord> apiRecord = new ApiRecord<ApiContentUserProfileRecord>();

		apiRecord.record_type = RecordSerializer.ApiRecordType.USER_PROFILE_RECORD;
		apiRecord.content = new ApiContentUserProfileRecord();

		// The birthday is formatted for JSON here and parsed back with GeneralUtils.convertToDate
		// in fromApiObject.
		apiRecord.content.birth_date = GeneralUtils.formatDateToJson(userProfile.birthday);
		apiRecord.content.completeness = userProfile.completeness;
		apiRecord.content.country = userProfile.countryCode;
		apiRecord.content.credits_count = userProfile.creditsCount;
		apiRecord.content.encryption_key = userProfile.encryption_key;
		apiRecord.content.gender = userProfile.gender;
		apiRecord.content.height = userProfile.height;
		apiRecord.content.name = userProfile.name;
		apiRecord.content.weight = userProfile.weight;
		// Encoded as 1 or 0, matching the greater-than-zero check in fromApiObject.
		apiRecord.content.android_lite_rated = userProfile.android_lite_rated ? 1 : 0;
		apiRecord.content.android_pro_rated = userProfile.android_pro_rated ? 1 : 0;

		// Current and previous medications both go into the single medications list, current ones
		// first.
		apiRecord.content.medications = new ArrayList<ApiMedication>();
		for (Medication medication : userProfile.getCurrentMedications())
		{
			apiRecord.content.medications.add(ApiMedicationToMedication.toApiObject(medication));
		}

		for (Medication medication : userProfile.getPreviousMedications())
		{
			apiRecord.content.medications.add(ApiMedicationToMedication.toApiObject(medication));
		}

		// Lists are built fresh, so a profile with no conditions or medications still sends empty
		// lists rather than null.
		apiRecord.content.condition = new ArrayList<ApiPainCondition>();
		for (PainCondition painCondition : userProfile.getPainConditions())
		{
			apiRecord.content.condition.add(ApiConditionToPainCondition.toApiObject(painCondition));
		}

		return apiRecord;
	}
}
