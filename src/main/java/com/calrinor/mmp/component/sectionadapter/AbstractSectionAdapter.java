/*
 * Sections are built only through createAdapterByType, which wires the activity and the indicator
 * before any getView. Subclasses set the has flags as their inputs are filled and call
 * changeIndicationColor; isHaveChanged folds the flags into one populated state. Filter sections
 * use the lazily built operator adapters, whose positions follow array_operator_spinner_full.
 */
package com.calrinor.mmp.component.sectionadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.PainRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the accordion sections that are not item lists (timing, medication, report parts): a
 * one-item list adapter whose view is the section's form. The drawer creates it through
 * createAdapterByType, hands it the record (or filter) it edits and the row's panel and list, and
 * the section repaints the row's indicator as its data changes.
 */
public abstract class AbstractSectionAdapter extends BaseAdapter {

	public LinearLayout accordion_panel_ll;
	public ListView accordion_panel_lv;

	protected ViewGroup parent;
	/** The section's view, built by the first getView and returned from then on. */
	protected View viewHolder;

	/**
	 * Each boolean marks one filled input; the int counts below count as set when above zero.
	 */
	protected boolean hasData, hasDate, hasTime, hasDuration, hasText, hasStartDate, hasEndDate, radioSelected;
	protected int hasTypeOfPain, hasDosage;
	/** The pain types of a stored filter. */
	protected String painType;
	protected String[] array_spinner;
	/** The labels of the extended operator adapter, in its order. */
	protected List<String> array_operator_spinner_full;

	private Activity activity;
	private ImageView circle_iv;
	private PainRecord newRecord;
	private boolean filter;
	private ArrayAdapter<String> operatorAdapter, extendedOperatorAdapter;

	/**
	 * The section of that type, on the activity, painting its state on circle_iv (may be null).
	 */
	public static AbstractSectionAdapter createAdapterByType(ComponentType type, Activity activity, ImageView circle_iv) {
		AbstractSectionAdapter adapter;
		switch (type) {
		case Timing:
			adapter = new TimingSectionAdapter();
			break;
		case MedicationDescription:
			adapter = new MedicationDescriptionSectionAdapter();
			break;
		case MedicationInstructions:
			adapter = new MedicationInstructionsSectionAdapter();
			break;
		case PainDetails:
			adapter = new PainDetailsSectionAdapter();
			break;
		case PatientProfile:
			adapter = new PatientProfileSectionAdapter();
			break;
		case ChartsView:
			adapter = new ChartsViewSectionAdapter();
			break;
		case TimelineView:
			adapter = new TimelineViewSectionAdapter();
			break;
		case CalendarView:
			adapter = new CalendarViewSectionAdapter();
			break;
		default:
			// Any other ComponentType is rejected with IllegalArgumentException, so callers must
			// pass a form section type.
			throw new IllegalArgumentException("no section adapter for " + type);
		}
		// setActivity runs first because it builds array_operator_spinner_full, which the operator
		// adapters read.
		adapter.setActivity(activity);
		adapter.circle_iv = circle_iv;
		return adapter;
	}

	protected void setActivity(Activity activity) {
		this.activity = activity;
		// Positions are fixed: 0 All, 1 equal, 2 greater, 3 less, 4 in between; spinner selections
		// index this order.
		array_operator_spinner_full = new ArrayList<String>(Arrays.asList(activity.getString(R.string.all_spinner_label),
				activity.getString(R.string.equal_spinner_label), activity.getString(R.string.greater_spinner_label),
				activity.getString(R.string.less_spinner_label), activity.getString(R.string.in_between_spinner_label)));
	}

	public Activity getActivity() {
		return activity;
	}

	public Context getContext() {
		return activity;
	}

	public ManageMyPainHelper getAppHelper() {
		return ManageMyPainHelper.getInstance();
	}

	public PainRecord getNewRecord() {
		return newRecord;
	}

	public void setNewRecord(PainRecord newRecord) {
		this.newRecord = newRecord;
	}

	/** Whether the section edits a filter's criteria rather than a record. */
	public boolean isFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}

	/** All, equal, more, less (the labels getReverseOperator gives). */
	public ArrayAdapter<String> getOperatorAdapter() {
		if (operatorAdapter == null)
			operatorAdapter = createSpinnerAdapter(array_operator_spinner_full.subList(0, 4));
		return operatorAdapter;
	}

	/** The operators and "in between" (position 4). */
	public ArrayAdapter<String> getExtendedOperatorAdapter() {
		if (extendedOperatorAdapter == null)
			extendedOperatorAdapter = createSpinnerAdapter(array_operator_spinner_full);
		return extendedOperatorAdapter;
	}

	private ArrayAdapter<String> createSpinnerAdapter(List<String> labels) {
		// The labels are copied into a new ArrayList, so the adapter does not hold a subList view
		// of array_operator_spinner_full.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
				new ArrayList<String>(labels));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Paints the row's indicator (green when isHaveChanged, red otherwise, as an open section) and
	 * tags it populated or unpopulated for the drawer.
	 */
	public void changeIndicationColor() {
		// Sections created with a null circle_iv skip painting.
		if (circle_iv == null)
			return;
		boolean populated = isHaveChanged();
		circle_iv.setBackgroundResource(populated ? R.drawable.pain_record_indicator_selected_expanded
				: R.drawable.pain_record_indicator_unselected_expanded);
		// The tag is the property value, so the drawer must compare it with the same property; a
		// missing property gives a null tag.
		circle_iv.setTag(getAppHelper().getProperty(populated ? "populated_section_tag" : "unpopulated_section_tag"));
	}

	/** Whether the section holds data: any of its flags is set. */
	public boolean isHaveChanged() {
		// With only hasDosage = 2 set the section counts as populated; with every flag false and
		// both counts 0 it does not.
		return hasData || hasDate || hasTime || hasDuration || hasText || hasStartDate || hasEndDate || radioSelected
				|| hasTypeOfPain > 0 || hasDosage > 0;
	}

	protected abstract ComponentType getComponentType();

	@Override
	public int getCount() {
		// Always one row: the section's whole form.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// The item is the section's type, not its data.
		return getComponentType();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
