/*
 * Lists the pain conditions of ProfileOptionsProxy.tempProfile, one row each. Tapping a row's text
 * opens AddPainConditionActivity in edit mode. The rows are a snapshot copied in dataChanged, so
 * profile changes show only after the owner calls dataChanged and then notifies the adapter.
 */
package com.calrinor.mmp.component.sectionadapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.main.AddPainConditionActivity;
import com.calrinor.mmp.main.AutoCompleteClassAbstract;
import com.calrinor.mmp.main.entity.PainCondition;
import com.calrinor.mmp.settings.ProfileOptionsProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * My profile's pain conditions (of the profile being edited); tapping one edits it (request 0).
 */
public class PainConditionsSectionAdapter extends BaseAdapter {

	private final Activity activity;
	/**
	 * The list is replaced, never changed in place, by dataChanged.
	 */
	private List<PainCondition> conditions = new ArrayList<PainCondition>();

	public PainConditionsSectionAdapter(Activity activity) {
		this.activity = activity;
		dataChanged();
	}

	/** Reloads the conditions from the profile being edited. */
	public void dataChanged() {
		// A null tempProfile gives an empty list and zero rows. Copying into a new ArrayList means
		// this adapter does not share the profile's list object, so the rows stay fixed until the
		// next dataChanged.
		conditions = ProfileOptionsProxy.tempProfile == null ? new ArrayList<PainCondition>()
				: new ArrayList<PainCondition>(ProfileOptionsProxy.tempProfile.getPainConditions());
	}

	@Override
	public int getCount() {
		return conditions.size();
	}

	@Override
	public Object getItem(int position) {
		return conditions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = activity.getLayoutInflater().inflate(R.layout.section_layout_profile_row, parent, false);
		TextView name_tv = (TextView) row.findViewById(R.id.profile_row_tv);
		name_tv.setText(conditions.get(position).getCondition());
		name_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The condition is read from the list at tap time and sent as the "pain" extra
				// along with the edit action. The result returns to the activity under request
				// code 0.
				activity.startActivityForResult(new Intent(activity, AddPainConditionActivity.class)
						.putExtra(AutoCompleteClassAbstract.INTENT_ACTION, AutoCompleteClassAbstract.EDIT_NEW_CONDITION_ID)
						.putExtra("pain", conditions.get(position)), 0);
			}
		});
		return row;
	}
}
