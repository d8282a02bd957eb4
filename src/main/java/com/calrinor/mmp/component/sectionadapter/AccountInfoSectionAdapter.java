/*
 * Shows two rows for My profile: row 0 is the account email, read fresh on every getItem, and row
 * 1 is the credits count cached in the credits field. The count is read only at construction, so a
 * caller must call updateAvailableCredits and then notify the adapter before a new count shows.
 */
package com.calrinor.mmp.component.sectionadapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.sync.AccountsUtil;

/**
 * My profile's account section: the account's email and the report credits last known.
 */
public class AccountInfoSectionAdapter extends BaseAdapter {

	private final Activity activity;
	private int credits;

	public AccountInfoSectionAdapter(Activity activity) {
		this.activity = activity;
		updateAvailableCredits();
	}

	/** Reads the credits kept with the account (none known counts as 0). */
	public void updateAvailableCredits() {
		// Math.max clamps any negative result, so a returned -1 shows as 0 while 5 stays 5.
		credits = Math.max(0, AccountsUtil.getCreditsCount(activity));
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? activity.getString(R.string.account_email_label, AccountsUtil.getAccountEmail(activity))
				: activity.getString(R.string.account_credits_label, credits);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused.
		View row = activity.getLayoutInflater().inflate(R.layout.section_layout_profile_row, parent, false);
		((TextView) row.findViewById(R.id.profile_row_tv)).setText((String) getItem(position));
		return row;
	}
}
