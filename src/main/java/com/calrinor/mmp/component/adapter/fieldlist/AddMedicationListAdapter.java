/*
 * Backs the list of pain conditions that can be ticked for the medication held by the host
 * AddMedicationalInformationActivity. Both methods cast the activity to that class. A row shows as
 * checked when the medication's matching condition reports data. Toggling a row writes a marker
 * into that condition instead of going through the base class's record update and limit check.
 */
package com.calrinor.mmp.component.adapter.fieldlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.calrinor.mmp.R;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.AddMedicationalInformationActivity;
import com.calrinor.mmp.main.entity.PainCondition;

public class AddMedicationListAdapter extends FieldListAdapter {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		CheckBox field_name_cb = (CheckBox) view.findViewById(R.id.field_name_cb);
		AddMedicationalInformationActivity medActivity 
                    = (AddMedicationalInformationActivity) activity;
		int index = medActivity.getMedication().getPainConditions().indexOf(
                        (IBaseDataAware) dataSource.get(position));
		// Condition data above zero marks the condition as selected. This runs after super has
		// attached the checkbox listener, so checking here fires onCheckedChanged below, which
		// stores the marker again.
		if(index != -1  && medActivity.getMedication().getPainConditions().get(index).getData(null) > 0) {
			field_name_cb.setChecked(true);
		}
		return view;
	}

	@Override
	protected void onCheckedChanged(View row, boolean isChecked, int position) {
   		AddMedicationalInformationActivity medActivity = (AddMedicationalInformationActivity) activity;
   		PainCondition condition =(PainCondition) dataSource.get(position);
   		// indexOf must find the condition, because get fails on -1. Checking stores a new Object
   		// as the marker and unchecking stores null. No limit check or dataChanged flag applies
   		// here.
   		int index = medActivity.getMedication().getPainConditions().indexOf(condition);
   		if(isChecked) {
   			medActivity.getMedication().getPainConditions().get(index).setData(null, new Object());
   		} else {
   			medActivity.getMedication().getPainConditions().get(index).setData(null, null);
   		}
		changeIndicationColor(position);
	}
}
