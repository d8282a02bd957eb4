/*
 * Reuses the record accordion in filter mode to edit a PainRecord that stands for the filter. On
 * apply, the timing section's spinners and checkboxes, the severity and the chosen radio button
 * become a SearchCriteria list of field/operator/value conditions. The filter is stored through
 * PainManagementProxy as a record of type record_type_filter and becomes the helper's current
 * filter. The screen closes only after the sync started afterwards.
 */
package com.calrinor.mmp.main;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.application.bin.SearchCriteria;
import com.calrinor.mmp.component.sectionadapter.TimingSectionAdapter;
import com.calrinor.mmp.component.sectiondrawer.RecordAccordionDrawer;
import com.calrinor.mmp.component.sectiondrawer.SectionDrawer;
import com.calrinor.mmp.db.dao.FilterOperatorValues;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.sync.SyncableActivity;

/**
 * The filter screen: the record's sections in filter mode edit the stored filter record (its
 * items, severity and the timing section's date, time, duration and pain type conditions), and
 * the user picks whether records must have any, all, none or only of the chosen items. Apply
 * saves the filter, makes it the one the record list is fetched through, syncs and closes with
 * RESULT_OK.
 */
public class FilterRecordActivity extends SyncableActivity {

	/** The filterCriteria values, in the order of the radio buttons. */
	private static final int[] CRITERIA = { R.string.database_filter_value_any, R.string.database_filter_value_all,
			R.string.database_filter_value_none, R.string.database_filter_value_only };
	/**
	 * Parallel to CRITERIA: index i of each must describe the same choice.
	 */
	private static final int[] CRITERIA_BUTTONS = { R.id.filter_any_rb, R.id.filter_all_rb, R.id.filter_none_rb,
			R.id.filter_only_rb };
	/** The stored operators; the spinners show them by getReverseOperator. */
	private static final String[] OPERATORS = { "==", ">", "<", "><" };

	public ManageMyPainHelper appHelper;
	/** The filter being edited: the stored one, read afresh, or a new one. */
	public PainRecord filter;
	private PainManagementProxy proxy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_layout_filter_record);
		appHelper = (ManageMyPainHelper) getApplication();
		// The facade's proxy is used for reading and saving; the helper's copy is filled only when
		// missing.
		proxy = (PainManagementProxy) MainFacade.getInst("main_module").retrieveProxy(PainManagementProxy.class.getName());
		if (appHelper.painManagementProxy == null)
			appHelper.painManagementProxy = proxy;
		filter = proxy.getFilter();
		if (filter == null) {
			filter = new PainRecord();
			// A new filter is typed as a filter record and tagged with this device's id.
			filter.type = appHelper.getProperty("record_type_filter");
			filter.deviceId = appHelper.getDeviceIdLong();
		}
		// Without stored criteria, the default SearchCriteria value picks the radio button.
		String criteria = filter.searchCriteria != null ? filter.searchCriteria.filterCriteria : new SearchCriteria().filterCriteria;
		for (int i = 0; i < CRITERIA.length; i++) {
			// Matched case-insensitively; if nothing matches, no button is checked.
			if (getString(CRITERIA[i]).equalsIgnoreCase(criteria))
				((RadioButton) findViewById(CRITERIA_BUTTONS[i])).setChecked(true);
		}
		SectionDrawer.getInstance(RecordAccordionDrawer.class).drawSection(this, null, filter, true);
		findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				appHelper.sendClick(FilterRecordActivity.this, getString(R.string.ga_apply_filter));
				saveChanges();
			}
		});
	}

	/**
	 * Applies the filter: its conditions from the sections, saved through the proxy as the stored
	 * filter and made the current one.
	 */
	@Override
	public void saveChanges() {
		SearchCriteria criteria = new SearchCriteria();
		// With no button checked the id is -1, so filterCriteria keeps the SearchCriteria default.
		int checked = ((RadioGroup) findViewById(R.id.filter_criteria_rg)).getCheckedRadioButtonId();
		for (int i = 0; i < CRITERIA.length; i++) {
			if (checked == CRITERIA_BUTTONS[i])
				criteria.filterCriteria = getString(CRITERIA[i]);
		}
		criteria.orderBy = appHelper.sortByTable.get(appHelper.currentSortBy);
		// Only an "asc" sort order gives ascending; anything else, including a missing entry,
		// gives descending.
		criteria.isAscending = "asc".equalsIgnoreCase(appHelper.sortOrderTable.get(appHelper.currentSortOrder));

		View timing = getTimingView();
		// The record time in milliseconds, or null when unset; a null value skips the date and
		// time conditions.
		Long time = filter.getRecordTime() != null ? filter.getRecordTime().getTime() : null;
		Spinner date_operator_sp = (Spinner) timing.findViewById(R.id.date_operator_sp);
		// For "in between", the date value is the two bounds joined by a comma. With createDate
		// 1000 and updateDate 2000 it is "1000,2000".
		boolean between = getString(R.string.in_between_spinner_label).equals(date_operator_sp.getSelectedItem());
		addCondition(criteria, R.string.database_fieldname_record_date, date_operator_sp,
				between ? filter.getCreateDate() + "," + filter.getUpdateDate() : time);
		addCondition(criteria, R.string.database_fieldname_record_time, (Spinner) timing.findViewById(R.id.time_operator_sp), time);
		addCondition(criteria, R.string.database_fieldname_pain_duration,
				(Spinner) timing.findViewById(R.id.pain_length_operator_sp), filter.lengthOfPainValue);
		String painTypes = "";
		int[] boxes = { R.id.length_pain_intermittent_cb, R.id.length_pain_constant_cb, R.id.length_pain_breakthrough_cb };
		int[] types = { R.string.database_timing_value_intermittent, R.string.database_timing_value_constant,
				R.string.database_timing_value_breakthrough };
		// Each ticked box adds its timing value to a comma list. Ticking intermittent and
		// breakthrough gives their two strings joined by ",", tested with the in operator.
		for (int i = 0; i < boxes.length; i++) {
			if (((CheckBox) timing.findViewById(boxes[i])).isChecked())
				painTypes += (painTypes.length() > 0 ? "," : "") + getString(types[i]);
		}
		if (painTypes.length() > 0)
			criteria.filterOperatorValues.add(condition(R.string.database_fieldname_pain_type,
					getString(R.string.database_operator_in), painTypes));
		// A severity of 0 adds no severity condition.
		if (filter.severity > 0)
			criteria.filterOperatorValues.add(condition(R.string.server_string_severity,
					getString(R.string.database_operator_equal_to), String.valueOf(filter.severity)));

		filter.searchCriteria = criteria;
		// The stored filter keeps its criteria in the note (PainManagementProxy.getFilter).
		filter.note = criteria.filterCriteria;
		// An id above 0 means the filter is already stored, so it is updated; otherwise it is
		// created. On failure nothing else changes and the screen stays open.
		if (!(filter.id > 0 ? proxy.updateRecord(filter) : proxy.createRecord(filter))) {
			Toast.makeText(this, R.string.error_during_process, Toast.LENGTH_SHORT).show();
			return;
		}
		// Becomes the current filter only after it has been stored.
		appHelper.setCurrentFilter(filter);
		appHelper.setChanged(true);
		setResult(RESULT_OK);
		// The screen closes in onAfterSync once this sync ends.
		doSyncOnChanges();
	}

	/**
	 * The timing section's view (built now if the section was never opened: it then shows the
	 * stored conditions).
	 */
	private View getTimingView() {
		LinearLayout accordion_ll = (LinearLayout) findViewById(R.id.accordion_ll);
		// Scans the accordion rows for the one whose panel list uses the TimingSectionAdapter.
		for (int i = 0; i < accordion_ll.getChildCount(); i++) {
			ListView list = (ListView) accordion_ll.getChildAt(i).findViewById(R.id.accordion_panel_lv);
			if (list.getAdapter() instanceof TimingSectionAdapter)
				return list.getAdapter().getView(0, null, list);
		}
		// Throws when the accordion has no timing section.
		throw new IllegalStateException("no timing section");
	}

	/**
	 * Adds the field's condition when its spinner shows an operator (not "All") and there is a
	 * value to compare with.
	 */
	private void addCondition(SearchCriteria criteria, int field, Spinner operator_sp, Object value) {
		// Tries all four stored operators against the spinner's label; at most one matches. So a
		// field gets at most one condition, and "All" or a null value adds none. Example: the
		// label of ">" adds (field, ">", value).
		for (String operator : OPERATORS) {
			if (value != null && appHelper.getReverseOperator(operator).equals(operator_sp.getSelectedItem()))
				criteria.filterOperatorValues.add(condition(field, operator, String.valueOf(value)));
		}
	}

	private FilterOperatorValues condition(int field, String operator, String value) {
		FilterOperatorValues condition = new FilterOperatorValues();
		// The field name is the string resource's text, not its id.
		condition.fieldName = getString(field);
		condition.filterOperator = operator;
		condition.operatorValue = value;
		return condition;
	}

	@Override
	public void onAfterSync() {
		finishActivity();
	}
}
