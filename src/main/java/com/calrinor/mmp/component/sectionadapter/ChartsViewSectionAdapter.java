/*
 * Sets up a ReportPartsSectionAdapter with six chart parts, one per record field. Each label is
 * paired with the server key at the same index.
 */
package com.calrinor.mmp.component.sectionadapter;

import com.calrinor.mmp.R;
import com.calrinor.mmp.sync.network.JSONParser;

/**
 * The charts a server report shows: a pie chart of each field, as on the results' charts tab.
 */
public class ChartsViewSectionAdapter extends ReportPartsSectionAdapter {

	public ChartsViewSectionAdapter() {
		// Both arrays must keep the same length and order, because index i names one part for the
		// check box, for chosen and for the key that toJson emits.
		super(new int[] { R.string.record_section_location, R.string.record_section_character, R.string.record_section_symptom,
				R.string.record_section_aggravating, R.string.record_section_alleviating, R.string.record_section_environment },
				new String[] { JSONParser.SERVER_STRING_LOCATION, JSONParser.SERVER_STRING_CHARACTER, JSONParser.SERVER_STRING_SYMPTOM,
						JSONParser.SERVER_STRING_AGGRAVATING_FACTOR, JSONParser.SERVER_STRING_ALLEVIATING_FACTOR,
						JSONParser.SERVER_STRING_ENVIRONMENT });
	}

	@Override
	protected ComponentType getComponentType() {
		return ComponentType.ChartsView;
	}
}
