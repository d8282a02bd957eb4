/*
 * Groups severities in a TreeMap keyed by the millisecond of each day's local midnight, so the
 * days come out in ascending order. It then walks the days once, keeping a running sum and count
 * for the cumulative series.
 */
package com.calrinor.mmp.results.controller;

import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.results.TimelineFragment;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * line_chart_init_notification (ReportFacade.startTimelineActivity, body the timeline tab): the
 * severities of the helper's records (0 is unset and left out) by day in the device's time zone,
 * in date order, as four series over those days: the day's lowest, highest and average severity,
 * and the average of all severities up to the end of that day. No severity: the empty state.
 */
public class TimelineInitCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
		TimelineFragment fragment = (TimelineFragment) notification.getBody();
		sendNotification("fetch_record_notification", fragment.getActivity());
		TreeMap<Long, List<Integer>> days = new TreeMap<Long, List<Integer>>();
		for (PainRecord record : ManageMyPainHelper.getInstance().getRecordList()) {
			// Negative severities are dropped along with the unset 0, and records without a time
			// are skipped.
			if (record.severity <= 0 || record.getRecordTime() == null)
				continue;
			Calendar cal = Calendar.getInstance();
			cal.setTime(record.getRecordTime());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			if (!days.containsKey(cal.getTimeInMillis()))
				days.put(cal.getTimeInMillis(), new ArrayList<Integer>());
			days.get(cal.getTimeInMillis()).add(record.severity);
		}
		if (days.isEmpty()) {
			fragment.showTimeline(null, null);
			return;
		}
		int n = days.size(), i = 0, count = 0;
		Date[] dates = new Date[n];
		double[] low = new double[n], high = new double[n], average = new double[n], cumulative = new double[n];
		double total = 0;
		for (Map.Entry<Long, List<Integer>> day : days.entrySet()) {
			dates[i] = new Date(day.getKey());
			// Seeding low and high with the day's first value lets min and max start from a real
			// severity; the list is never empty, because a day only exists once a value is added.
			low[i] = high[i] = day.getValue().get(0);
			double sum = 0;
			for (int severity : day.getValue()) {
				low[i] = Math.min(low[i], severity);
				high[i] = Math.max(high[i], severity);
				sum += severity;
			}
			average[i] = sum / day.getValue().size();
			total += sum;
			count += day.getValue().size();
			// For example, days holding 3 and 5, then 8, give low 3 and 8, high 5 and 8, average 4
			// and 8, and cumulative 8/2 = 4 then 16/3 ≈ 5.33.
			cumulative[i++] = total / count;
		}
		// The same dates array serves all four series, since each has one value per day.
		fragment.showTimeline(Arrays.asList(dates, dates, dates, dates), Arrays.asList(low, high, average, cumulative));
	}
}
