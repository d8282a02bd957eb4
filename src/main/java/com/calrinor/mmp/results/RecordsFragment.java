/*
 * Lists the helper's records as two-line rows, with date and time on top and severity with
 * location names below. A tap puts the record in the helper's currentRecord before opening
 * ViewPainRecordActivity. The adapter is rebuilt on every resume, after a fetch notification. The
 * tab has no handler, so the base class has no messages to drop.
 */
package com.calrinor.mmp.results;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.main.MainFacade;
import com.calrinor.mmp.util.GeneralUtils;

/**
 * The records tab: the helper's record list, newest first by default; tapping a record shows it.
 */
public class RecordsFragment extends ResultsFragment {

	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.tab_layout_records, container, false);
		listView = (ListView) root.findViewById(R.id.records_lv);
		listView.setEmptyView(root.findViewById(R.id.records_empty_tv));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition returns the adapter's own list element, so the record put in
				// currentRecord is the one shown in the row.
				ManageMyPainHelper.getInstance().currentRecord = (PainRecord) parent.getItemAtPosition(position);
				startActivity(new Intent(getActivity(), ViewPainRecordActivity.class));
			}
		});
		return root;
	}

	/**
	 * Shows the list as it is now (records viewed meanwhile may have been duplicated or deleted).
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Sent before the list is read; PureMVC handles notifications synchronously, so the
		// adapter is built on what the fetch leaves in the helper.
		MainFacade.getInst("main_module").sendNotification("fetch_pain_record_notification", getActivity());
		listView.setAdapter(new ArrayAdapter<PainRecord>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1,
				ManageMyPainHelper.getInstance().getRecordList()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// A record without a time gets an empty top line rather than a formatted date.
				PainRecord record = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(record.getRecordTime() == null ? ""
						: GeneralUtils.formatDate(getContext(), record.getRecordTime()) + " "
								+ GeneralUtils.formatTime(getContext(), record.getRecordTime()));
				((TextView) row.findViewById(android.R.id.text2)).setText(getString(R.string.records_row_details, record.severity,
						TextUtils.join(", ", names(record))));
				return row;
			}
		});
	}

	/**
	 * Collects the location names in the iteration order of locationList's values; an empty table
	 * gives an empty list and so an empty join.
	 */
	private static java.util.List<String> names(PainRecord record) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (com.calrinor.mmp.db.dao.Location location : record.locationList.values())
			names.add(location.name);
		return names;
	}

	/**
	 * No handler: this tab queues no messages, and the base class skips the drop when the handler
	 * is null.
	 */
	@Override
	protected Handler getHandler() {
		return null;
	}
}
