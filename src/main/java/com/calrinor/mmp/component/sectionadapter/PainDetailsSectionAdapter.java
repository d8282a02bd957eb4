/*
 * Builds the pain-details part of a report form: eight child check boxes choose which detail
 * categories are included, and two spinners choose the sort field and the sort order. getView
 * inflates and wires the row, and the shared listener copies each box's state into map while
 * keeping the inherited parentCheckBox in step. The spinner listeners record the chosen raw item
 * strings. toJson later reads map, those strings and the parent box to build the array of server
 * category names, followed by a sort-order object and a sort-by object. The child-box fields stay
 * null until getView first runs, and toJson uses that to fall back on the parent box alone.
 */
package com.calrinor.mmp.component.sectionadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.sync.network.JSONParser;
import com.calrinor.mmp.util.LangMap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PainDetailsSectionAdapter extends AbstractReportSectionAdapter {

	CheckBox locations_cb;
	CheckBox symptoms_cb;
	CheckBox character_cb;
	CheckBox aggravating_cb;
	CheckBox environment_cb;
	CheckBox alleviating_cb;
	CheckBox severity_cb;
	CheckBox notes_cb;
	
	Spinner create_report_spinner_pain_details_sort_by;
	Spinner create_report_spinner_pain_details_sort_order;

	/**
	 * Written by the spinner listeners in getView; toJson reads only the matching string values,
	 * not these indexes.
	 */
	private int mSortOrderSpinnerPosition = 0;
	private int mSortBySpinnerPosition = 0;
	
	/**
	 * Defaults equal the labels toJson tests for, so a bound spinner with no recorded selection
	 * yields descending order and date-created sorting.
	 */
	public String mSortOrderSpinnerValue = ManageMyPainHelper.getAppContext().getString(R.string.data_sort_by_descending_label);
	public String mSortBySpinnerValue = ManageMyPainHelper.getAppContext()
			.getString(R.string.data_sort_by_date_created_label);

	/**
	 * Section to included flag; every key starts true here, and getView may clear and refill it
	 * from the parent box on the first inflation.
	 */
	public Map<DetailsSection, Boolean> map = new HashMap<>();
	public Map<DetailsSection, String> sortMap = new HashMap<>();

	/**
	 * All eight sections start selected, which only matters once a view exists, because toJson
	 * ignores map while the box fields are null.
	 */
	public PainDetailsSectionAdapter() {
		super();
		map.put(DetailsSection.LOCATIONS, true);
		map.put(DetailsSection.SYMPTOMS, true);
		map.put(DetailsSection.CHARACTER, true);
		map.put(DetailsSection.AGGRAVATING, true);
		map.put(DetailsSection.ENVIRONMENT, true);
		map.put(DetailsSection.ALLEVIATING, true);
		map.put(DetailsSection.SEVERITY, true);
		map.put(DetailsSection.NOTES, true);
	}
	
	public enum DetailsSection{
		LOCATIONS,SYMPTOMS,CHARACTER,
		AGGRAVATING,ENVIRONMENT,ALLEVIATING,
		SEVERITY,NOTES
	}
	
	/**
	 * Shared by all eight child boxes; a box is told apart only by its view id, so an id outside
	 * these eight leaves map unchanged but still drives the parent logic below.
	 */
	CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView.getId() == R.id.locations_cb) {
				map.put(DetailsSection.LOCATIONS, isChecked);
			} else if(buttonView.getId() == R.id.symptoms_cb){
				map.put(DetailsSection.SYMPTOMS, isChecked);
			}else if(buttonView.getId() == R.id.character_cb){
				map.put(DetailsSection.CHARACTER, isChecked);
			}else if(buttonView.getId() == R.id.aggravating_cb){
				map.put(DetailsSection.AGGRAVATING, isChecked);
			}else if(buttonView.getId() == R.id.alleviating_cb){
				map.put(DetailsSection.ALLEVIATING, isChecked);
			}else if(buttonView.getId() == R.id.environment_cb){
				map.put(DetailsSection.ENVIRONMENT, isChecked);
			}else if(buttonView.getId() == R.id.severity_cb){
				map.put(DetailsSection.SEVERITY, isChecked);
			}else if(buttonView.getId() == R.id.notes_cb){
				map.put(DetailsSection.NOTES, isChecked);
			}
			
			// Any child turned on forces the parent on; the inherited isCheckedFromList flag is
			// raised just before each parent change made from here.
			if(isChecked){
				isCheckedFromList = true;
				parentCheckBox.setChecked(true);
			}
			
			// Runs after map is updated, so unchecking the last selected section leaves no true
			// value and turns the parent off. For example, with only NOTES true, unchecking
			// notes_cb gives eight false values and the parent goes unchecked.
			if(!map.containsValue(true)){
				isCheckedFromList = true;
				parentCheckBox.setChecked(false);
			}
		}
	};
	
	@Override
	protected ComponentType getComponentType() {
		return ComponentType.PainDetails;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Kept in the inherited field before anything else so the base class can use the current
		// parent group.
		this.parent = parent;
		LayoutInflater inflater = this.getActivity().getLayoutInflater();

		LinearLayout yourConvertView;

		if (convertView == null)
		{
			yourConvertView = (LinearLayout) inflater.inflate(R.layout.section_layout_pain_details, parent, false);
			// The first view's boxes take the parent's state below, and so does the map (until then
			// toJson follows the parent alone).
			if (locations_cb == null)
				map.clear();
		}
		else
		{
			yourConvertView = (LinearLayout) convertView;
		}

		// Re-resolved on every call, so these fields always point at the boxes of the most
		// recently bound row; toJson and the listeners use whichever view was bound last.
		locations_cb = (CheckBox) yourConvertView.findViewById(R.id.locations_cb);
		symptoms_cb = (CheckBox) yourConvertView.findViewById(R.id.symptoms_cb);
		character_cb = (CheckBox) yourConvertView.findViewById(R.id.character_cb);
		aggravating_cb = (CheckBox) yourConvertView.findViewById(R.id.aggravating_cb);
		alleviating_cb = (CheckBox) yourConvertView.findViewById(R.id.alleviating_cb);
		environment_cb = (CheckBox) yourConvertView.findViewById(R.id.environment_cb);
		severity_cb = (CheckBox) yourConvertView.findViewById(R.id.severity_cb);
		notes_cb = (CheckBox) yourConvertView.findViewById(R.id.notes_cb);

		create_report_spinner_pain_details_sort_order = (Spinner)yourConvertView.findViewById(R.id.create_report_spinner_pain_details_sort_order);
		create_report_spinner_pain_details_sort_by = (Spinner)yourConvertView.findViewById(R.id.create_report_spinner_pain_details_sort_by);
		
		// Stores the raw adapter item, not the displayed LangMap text, so toJson can compare it
		// with the data_sort_by_* labels.
		create_report_spinner_pain_details_sort_by.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				mSortBySpinnerPosition = arg2;
				mSortBySpinnerValue = create_report_spinner_pain_details_sort_by
						.getItemAtPosition(arg2).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// Same pattern for the order spinner; its stored string must match the ascending or
		// descending label, or toJson will have no order value to send.
		create_report_spinner_pain_details_sort_order.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				mSortOrderSpinnerPosition = arg2;
				mSortOrderSpinnerValue = create_report_spinner_pain_details_sort_order
						.getItemAtPosition(arg2).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// Child boxes take the parent's state before this call attaches the listener. On a freshly
		// inflated view that means the map is not written here (on the first view it is filled
		// below). A recycled view still carries the listener from an earlier call, so on it these
		// calls do update the map.
		locations_cb.setChecked(parentCheckBox.isChecked());
		symptoms_cb.setChecked(parentCheckBox.isChecked());
		character_cb.setChecked(parentCheckBox.isChecked());
		aggravating_cb.setChecked(parentCheckBox.isChecked());
		alleviating_cb.setChecked(parentCheckBox.isChecked());
		environment_cb.setChecked(parentCheckBox.isChecked());
		severity_cb.setChecked(parentCheckBox.isChecked());
		notes_cb.setChecked(parentCheckBox.isChecked());
		
		// These branches fill the keys of the first view (its map was cleared) or of an entry
		// removed from the public map.
		if(!map.containsKey(DetailsSection.LOCATIONS)){
			map.put(DetailsSection.LOCATIONS, parentCheckBox.isChecked());
		}
		if(!map.containsKey(DetailsSection.SYMPTOMS)){
			map.put(DetailsSection.SYMPTOMS, parentCheckBox.isChecked());
		}
		if(!map.containsKey(DetailsSection.CHARACTER)){
			map.put(DetailsSection.CHARACTER, parentCheckBox.isChecked());
		}
		if(!map.containsKey(DetailsSection.AGGRAVATING)){
			map.put(DetailsSection.AGGRAVATING, parentCheckBox.isChecked());
		}
		if(!map.containsKey(DetailsSection.ENVIRONMENT)){
			map.put(DetailsSection.ENVIRONMENT, parentCheckBox.isChecked());
		}
		if(!map.containsKey(DetailsSection.ALLEVIATING)){
			map.put(DetailsSection.ALLEVIATING, parentCheckBox.isChecked());
		}
		if(!map.containsKey(DetailsSection.SEVERITY)){
			map.put(DetailsSection.SEVERITY, parentCheckBox.isChecked());
		}
		if(!map.containsKey(DetailsSection.NOTES)){
			map.put(DetailsSection.NOTES, parentCheckBox.isChecked());
		}
		
		
		// Attached only after the boxes and map have been set, so that setup does not fire the
		// listener on a fresh view.
		locations_cb.setOnCheckedChangeListener(listener);
		symptoms_cb.setOnCheckedChangeListener(listener);
		character_cb.setOnCheckedChangeListener(listener);
		aggravating_cb.setOnCheckedChangeListener(listener);
		alleviating_cb.setOnCheckedChangeListener(listener);
		environment_cb.setOnCheckedChangeListener(listener);
		severity_cb.setOnCheckedChangeListener(listener);
		notes_cb.setOnCheckedChangeListener(listener);
		
		// Starts empty and is filled below; the adapter holds the raw string-array values while
		// both the closed view and the dropdown show LangMap's mapping of each value.
		ArrayAdapter<CharSequence> adapterSortBy = new ArrayAdapter<CharSequence>(
				getActivity(),
				android.R.layout.simple_spinner_dropdown_item,
				android.R.id.text1) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v)
						.setText(LangMap
								.getMap(create_report_spinner_pain_details_sort_by
										.getAdapter().getItem(position)
										.toString()));
				// Only the closed spinner view is made to wrap its content; dropdown rows keep
				// their default height.
				v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				return v;
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				((TextView) v)
						.setText(LangMap
								.getMap(create_report_spinner_pain_details_sort_by
										.getAdapter().getItem(position)
										.toString()));
				return v;
			}
		};
		
		// A new adapter is built and filled on every getView call, including for recycled views.
		String[] sortByValues = getActivity().getResources().getStringArray(R.array.create_report_spinner_pain_details_sort_by);
		
		for (int j = 0; j < sortByValues.length; j++){
			adapterSortBy.add(sortByValues[j]);
		}

		ArrayAdapter<CharSequence> adapterSortOrder = new ArrayAdapter<CharSequence>(
				getActivity(),
				android.R.layout.simple_spinner_dropdown_item,
				android.R.id.text1) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v)
						.setText(LangMap
								.getMap(create_report_spinner_pain_details_sort_order
										.getAdapter().getItem(position)
										.toString()));
				v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				return v;
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				((TextView) v)
						.setText(LangMap
								.getMap(create_report_spinner_pain_details_sort_order
										.getAdapter().getItem(position)
										.toString()));
				return v;
			}
		};

		String[] arrayOrder = getActivity().getResources()
				.getStringArray(
						R.array.create_report_spinner_pain_details_sort_order);

		for (int j = 0; j < arrayOrder.length; j++) {
			adapterSortOrder.add(arrayOrder[j]);
		}

		// Adapters are set after the listeners are attached, so any selection the spinner reports
		// for the new adapter reaches the listeners above.
		create_report_spinner_pain_details_sort_order
				.setAdapter(adapterSortOrder);
		create_report_spinner_pain_details_sort_by.setAdapter(adapterSortBy);

		// The prepared view goes through the base class before it is stored in the inherited
		// viewHolder and returned.
		super.getView(position, yourConvertView, parent);

		viewHolder = yourConvertView;
		return viewHolder;
	}

	/**
	 * Looks up the boxes inside the given layout rather than using the fields. If those boxes
	 * carry the shared listener, each setChecked(true) also writes map and keeps the parent
	 * checked.
	 */
	@Override
	public void selectAll(LinearLayout accordion_ll) {

		CheckBox located_ll = (CheckBox) accordion_ll.findViewById(R.id.locations_cb);
		located_ll.setChecked(true);

		CheckBox symptoms_ll = (CheckBox) accordion_ll.findViewById(R.id.symptoms_cb);
		symptoms_ll.setChecked(true);

		CheckBox character_ll = (CheckBox) accordion_ll.findViewById(R.id.character_cb);
		character_ll.setChecked(true);
		
		CheckBox aggravating_ll = (CheckBox) accordion_ll.findViewById(R.id.aggravating_cb);
		aggravating_ll.setChecked(true);
		
		CheckBox alleviating_ll = (CheckBox) accordion_ll.findViewById(R.id.alleviating_cb);
		alleviating_ll.setChecked(true);
		
		CheckBox environment_ll = (CheckBox) accordion_ll.findViewById(R.id.environment_cb);
		environment_ll.setChecked(true);
		
		CheckBox severity_ll = (CheckBox) accordion_ll.findViewById(R.id.severity_cb);
		severity_ll.setChecked(true);
		
		CheckBox notes_ll = (CheckBox) accordion_ll.findViewById(R.id.notes_cb);
		notes_ll.setChecked(true);
	}

	/**
	 * Mirror of selectAll. With the listener attached, the last box unchecked leaves map with no
	 * true value, which also unchecks the parent.
	 */
	@Override
	public void unselectAll(LinearLayout accordion_ll) {

		CheckBox located_ll = (CheckBox) accordion_ll.findViewById(R.id.locations_cb);
		located_ll.setChecked(false);

		CheckBox symptoms_ll = (CheckBox) accordion_ll.findViewById(R.id.symptoms_cb);
		symptoms_ll.setChecked(false);

		CheckBox character_ll = (CheckBox) accordion_ll.findViewById(R.id.character_cb);
		character_ll.setChecked(false);
		
		CheckBox aggravating_ll = (CheckBox) accordion_ll.findViewById(R.id.aggravating_cb);
		aggravating_ll.setChecked(false);
		
		CheckBox alleviating_ll = (CheckBox) accordion_ll.findViewById(R.id.alleviating_cb);
		alleviating_ll.setChecked(false);
		
		CheckBox environment_ll = (CheckBox) accordion_ll.findViewById(R.id.environment_cb);
		environment_ll.setChecked(false);
		
		CheckBox severity_ll = (CheckBox) accordion_ll.findViewById(R.id.severity_cb);
		severity_ll.setChecked(false);
		
		CheckBox notes_ll = (CheckBox) accordion_ll.findViewById(R.id.notes_cb);
		notes_ll.setChecked(false);
	}

	/**
	 * Emits one server string per included section in a fixed order in which alleviating comes
	 * before environment, then appends the sort-order and sort-by objects. Once a view is bound, a
	 * section is sent only when its map value is non-null and true. Before that, every section
	 * follows the parent box. For example, with a bound view and only LOCATIONS and NOTES true,
	 * the result is [location, notes, {sort_order}, {sort_by}].
	 */
	public JSONArray toJson() {
		JSONArray array = new JSONArray();
		
		// A null field means no view has been bound yet, so the parent box decides; the same test
		// repeats for each section below.
		if(locations_cb != null){
			if(map.get(DetailsSection.LOCATIONS) != null && map.get(DetailsSection.LOCATIONS).booleanValue()){
				array.put(JSONParser.SERVER_STRING_LOCATION);
			}				
		}else if(parentCheckBox.isChecked()){
			array.put(JSONParser.SERVER_STRING_LOCATION);
		}
		
		if(symptoms_cb != null){
			if(map.get(DetailsSection.SYMPTOMS) != null && map.get(DetailsSection.SYMPTOMS).booleanValue()){
				array.put(JSONParser.SERVER_STRING_SYMPTOM);
			}				
		}else if(parentCheckBox.isChecked()){
			array.put(JSONParser.SERVER_STRING_SYMPTOM);
		}
		
		if(character_cb != null){
			if(map.get(DetailsSection.CHARACTER) != null && map.get(DetailsSection.CHARACTER).booleanValue()){
				array.put(JSONParser.SERVER_STRING_CHARACTER);
			}				
		}else if(parentCheckBox.isChecked()){
			array.put(JSONParser.SERVER_STRING_CHARACTER);
		}
		
		if(aggravating_cb != null){
			if(map.get(DetailsSection.AGGRAVATING) != null && map.get(DetailsSection.AGGRAVATING).booleanValue()){
				array.put(JSONParser.SERVER_STRING_AGGRAVATING_FACTOR);
			}				
		}else if(parentCheckBox.isChecked()){
			array.put(JSONParser.SERVER_STRING_AGGRAVATING_FACTOR);
		}
		
		if(alleviating_cb != null){
			if(map.get(DetailsSection.ALLEVIATING) != null && map.get(DetailsSection.ALLEVIATING).booleanValue()){
				array.put(JSONParser.SERVER_STRING_ALLEVIATING_FACTOR);
			}				
		}else if(parentCheckBox.isChecked()){
			array.put(JSONParser.SERVER_STRING_ALLEVIATING_FACTOR);
		}
		
		if(environment_cb != null){
			if(map.get(DetailsSection.ENVIRONMENT) != null && map.get(DetailsSection.ENVIRONMENT).booleanValue()){
				array.put(JSONParser.SERVER_STRING_ENVIRONMENT);
			}				
		}else if(parentCheckBox.isChecked()){
			array.put(JSONParser.SERVER_STRING_ENVIRONMENT);
		}
		
		if(severity_cb != null){
			if(map.get(DetailsSection.SEVERITY) != null && map.get(DetailsSection.SEVERITY).booleanValue()){
				array.put(JSONParser.SERVER_STRING_SEVERITY);
			}				
		}else if(parentCheckBox.isChecked()){
			array.put(JSONParser.SERVER_STRING_SEVERITY);
		}
		
		if(notes_cb != null){
			if(map.get(DetailsSection.NOTES) != null && map.get(DetailsSection.NOTES).booleanValue()){
				array.put(JSONParser.SERVER_STRING_NOTES);
			}				
		}else if(parentCheckBox.isChecked()){
			array.put(JSONParser.SERVER_STRING_NOTES);
		}
		
		// Sort by and sort order parameters for pain details
		
		try {
			//sort_order
			JSONObject sortOrder = new JSONObject();
			// Stays null when the stored label matches neither order label; org.json's put then
			// removes the key, so an empty object is appended.
			String value=null;
			
			// Without a bound spinner, descending order is sent.
			if(create_report_spinner_pain_details_sort_order != null){
				if (mSortOrderSpinnerValue
						.equals(ManageMyPainHelper.getAppContext().getString(
								R.string.data_sort_by_descending_label))) {
					value = ManageMyPainHelper
							.getAppContext()
							.getString(
									R.string.server_string_sort_order_descending);
				} else if (mSortOrderSpinnerValue
						.equals(ManageMyPainHelper.getAppContext().getString(
								R.string.data_sort_by_ascending_label))) {
					value = ManageMyPainHelper.getAppContext().getString(
							R.string.server_string_sort_order_ascending);
				}
			}else{
				value = ManageMyPainHelper.getAppContext().getString(
						R.string.server_string_sort_order_descending);
			}
			
			sortOrder.put(ManageMyPainHelper.getAppContext().getString(
					R.string.server_string_sort_order), value);		
			array.put(sortOrder);
			
			//sort_by
			JSONObject sortBy = new JSONObject();
			// Null when the stored sort-by text matches none of the four labels, which again gives
			// an empty object.
			String valueSortBy=null;
			
			// Without a bound spinner, sorting by creation date is sent.
			if(create_report_spinner_pain_details_sort_by != null){
				if (mSortBySpinnerValue
						.equals(ManageMyPainHelper.getAppContext().getString(
								R.string.data_sort_by_date_created_label))) {
					valueSortBy = ManageMyPainHelper
							.getAppContext()
							.getString(
									R.string.server_string_sort_by_date_created);
				} else if (mSortBySpinnerValue
						.equals(ManageMyPainHelper.getAppContext().getString(
								R.string.data_sort_by_pain_duration_label))) {
					valueSortBy = ManageMyPainHelper.getAppContext().getString(
							R.string.server_string_sort_by_duration);
				}
				else if (mSortBySpinnerValue
						.equals(ManageMyPainHelper.getAppContext().getString(
								R.string.data_sort_by_severity_label))) {
					valueSortBy = ManageMyPainHelper.getAppContext().getString(
							R.string.server_string_sort_by_severity);
				}
				else if (mSortBySpinnerValue
						.equals(ManageMyPainHelper.getAppContext().getString(
								R.string.data_sort_by_time_of_day_label))) {
					valueSortBy = ManageMyPainHelper.getAppContext().getString(
							R.string.server_string_sort_by_time_of_day);
				}
			}else{
				valueSortBy = ManageMyPainHelper.getAppContext().getString(
						R.string.server_string_sort_by_date_created);
			}
			sortBy.put(ManageMyPainHelper.getAppContext().getString(
					R.string.server_string_sort_by),
					valueSortBy);		
			array.put(sortBy);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return array;
	}
}
