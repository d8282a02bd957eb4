/*
 * Lists the profile being edited (ProfileOptionsProxy.tempProfile) as rows, current medications
 * first, then previous ones, leaving out those already marked for deletion. dataChanged rebuilds
 * the list and currentCount; tapping a row opens the medication editor for request 10, and the
 * remove button marks the medication PENDING_DELETE, rebuilds and redraws.
 */
package com.calrinor.mmp.component.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.main.AddMedicationalInformationActivity;
import com.calrinor.mmp.main.entity.Medication;
import com.calrinor.mmp.settings.ProfileOptionsProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * My profile's current, then previous, medications (of the profile being edited): tapping one
 * edits it (request 10), its remove button marks it to be deleted when the profile is saved.
 */
public class MedicationSectionAdapter extends BaseAdapter {

	private final Activity activity;
	private final List<Medication> medications = new ArrayList<Medication>();
	/**
	 * Number of current medications; rows below this position are current. With 2 current and 3
	 * previous, positions 0 and 1 open as current, 2 to 4 as previous.
	 */
	private int currentCount;

	public MedicationSectionAdapter(Activity activity) {
		this.activity = activity;
		dataChanged();
	}

	/** Reloads the medications not marked for deletion from the profile being edited. */
	public void dataChanged() {
		medications.clear();
		// Without a profile being edited the list stays empty.
		if (ProfileOptionsProxy.tempProfile == null)
			return;
		add(ProfileOptionsProxy.tempProfile.getCurrentMedications());
		currentCount = medications.size();
		add(ProfileOptionsProxy.tempProfile.getPreviousMedications());
	}

	private void add(List<Medication> list) {
		for (Medication medication : list) {
			// A marked medication stays in the profile but drops out of the list.
			if (medication.pendingChange != Medication.PENDING_DELETE)
				medications.add(medication);
		}
	}

	@Override
	public int getCount() {
		return medications.size();
	}

	@Override
	public Object getItem(int position) {
		return medications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		View row = activity.getLayoutInflater().inflate(R.layout.section_layout_profile_row, parent, false);
		final Medication medication = medications.get(position);
		TextView name_tv = (TextView) row.findViewById(R.id.profile_row_tv);
		name_tv.setText(medication.getDisplayName());
		name_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivityForResult(new Intent(activity, AddMedicationalInformationActivity.class)
						.putExtra("extra_medication", medication).putExtra("is_current", position < currentCount), 10);
			}
		});
		View remove_iv = row.findViewById(R.id.profile_row_remove_iv);
		remove_iv.setVisibility(View.VISIBLE);
		remove_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(activity, activity.getString(R.string.ga_remove));
				// Deleting is only a mark on the medication; dataChanged then drops it and
				// notifyDataSetChanged redraws the shorter list.
				medication.pendingChange = Medication.PENDING_DELETE;
				dataChanged();
				notifyDataSetChanged();
			}
		});
		return row;
	}
}
