/*
 * Rebuilds the details list of ViewPainRecordActivity from ManageMyPainHelper.currentRecord.
 * Single values get a line only when set. Each list and the note go through add, which drops empty
 * text, and names joins the names of a list's items. Because the command changes views, it must
 * run on the UI thread.
 */
package com.calrinor.mmp.main.controller;

import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.results.ViewPainRecordActivity;
import com.calrinor.mmp.util.Util;
import com.calrinor.mmp.util.GeneralUtils;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * view_pain_record_details_notification: draws the helper's current record on the view screen
 * (one line per value it holds) and closes the screen's loading dialog.
 */
public class ViewPainRecordDetailsCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
		ViewPainRecordActivity activity = (ViewPainRecordActivity) notification.getBody();
		PainRecord record = ManageMyPainHelper.getInstance().currentRecord;
		LinearLayout details = (LinearLayout) activity.findViewById(R.id.view_record_details_ll);
		// Cleared first so running the command again does not stack a second copy of the lines.
		details.removeAllViews();
		if (record.getRecordTime() != null)
			add(details, R.string.view_record_time_label, GeneralUtils.formatDate(activity, record.getRecordTime()) + " "
					+ GeneralUtils.formatTime(activity, record.getRecordTime()));
		// A severity or duration of 0 or less counts as unset and gets no line.
		if (record.severity > 0)
			add(details, R.string.view_record_severity_label, String.valueOf(record.severity));
		// The amount shown comes from Util.convertDurationReverse for the stored unit. A null unit
		// is labelled with the seconds string.
		if (record.lengthOfPainValue > 0)
			add(details, R.string.view_record_duration_label,
					Util.convertDurationReverse(record.lengthOfPainValue, record.lengthOfPainUnit) + " "
							+ (record.lengthOfPainUnit == null ? activity.getString(R.string.database_duration_units_seconds) : record.lengthOfPainUnit));
		// An empty map joins to "", which add skips, so lists with no items leave no line. A null
		// or empty note is skipped the same way.
		add(details, R.string.view_record_location_label, names(record.locationList.values()));
		add(details, R.string.view_record_symptom_label, names(record.symptomList.values()));
		add(details, R.string.view_record_character_label, names(record.characterList.values()));
		add(details, R.string.view_record_environment_label, names(record.environmentList.values()));
		add(details, R.string.view_record_alleviating_label, names(record.alleviatingFactorList.values()));
		add(details, R.string.view_record_aggravating_label, names(record.aggravatingFactorList.values()));
		add(details, R.string.view_record_note_label, record.note);
		// Cancelled last, so the loading dialog stays up until every line has been added.
		if (activity.progressDialog != null)
			activity.progressDialog.cancel();
	}

	private static void add(LinearLayout details, int label, String value) {
		if (TextUtils.isEmpty(value))
			return;
		TextView line = new TextView(details.getContext());
		// label must be a format string with one argument. For example, a label "Severity: %1$s"
		// with "7" gives "Severity: 7". The padding is in raw pixels.
		line.setText(details.getContext().getString(label, value));
		line.setPadding(0, 8, 0, 8);
		details.addView(line);
	}

	private static String names(Collection<? extends IBaseDataAware> items) {
		List<String> names = new ArrayList<String>();
		for (IBaseDataAware item : items)
			names.add(item.name);
		// Order follows the map's values() iteration. For example, items named "Head" and "Neck"
		// give "Head, Neck".
		return TextUtils.join(", ", names);
	}
}
