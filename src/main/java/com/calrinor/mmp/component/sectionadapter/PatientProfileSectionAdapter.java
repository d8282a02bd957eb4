/*
 * Sets up a ReportPartsSectionAdapter with six profile parts (gender, birth date, height, weight,
 * conditions, medications). Each label is paired by index with its server key.
 */
package com.calrinor.mmp.component.sectionadapter;

import com.calrinor.mmp.R;
import com.calrinor.mmp.sync.network.JSONParser;

/**
 * The parts of the user's profile a server report shows.
 */
public class PatientProfileSectionAdapter extends ReportPartsSectionAdapter {

	public PatientProfileSectionAdapter() {
		// The label and key arrays are matched by position, so a new part must go into both at the
		// same index.
		super(new int[] { R.string.report_profile_gender, R.string.report_profile_birth_date, R.string.report_profile_height,
				R.string.report_profile_weight, R.string.report_profile_conditions, R.string.report_profile_medications },
				new String[] { JSONParser.SERVER_STRING_GENDER, JSONParser.SERVER_STRING_BIRTH_DATE, JSONParser.SERVER_STRING_HEIGHT,
						JSONParser.SERVER_STRING_WEIGHT, JSONParser.SERVER_STRING_CONDITION, JSONParser.SERVER_STRING_MEDICATIONS });
	}

	@Override
	protected ComponentType getComponentType() {
		return ComponentType.PatientProfile;
	}
}
