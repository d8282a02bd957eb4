/*
 * Builds the calendar tab's month in three passes. Overlay items become display names with
 * matching string keys. Each record in the month adds the keys of the items it holds to its day's
 * set. Each day is then marked with the indices of the names whose keys its set contains.
 * fragment.month is kept on the tab, so a month already chosen stays, and only a first run falls
 * back to the latest record's month.
 */
package com.calrinor.mmp.results.controller;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.results.CalendarFragment;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * calendar_init_notification (ReportFacade.startCalendarActivity, body the calendar tab): counts
 * the helper's records by day of the tab's month (at first the month of the latest record) and
 * marks on each day the overlay items its records hold. The overlay is appHelper.calendarRecord,
 * the stored one when none is set yet. An alleviating factor of mode 1 or 0 matches only when
 * effective or not effective, mode 4 is two items (effective, not effective), other modes match
 * either. No record with a time: the empty state.
 */
public class CalendarInitCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
		CalendarFragment fragment = (CalendarFragment) notification.getBody();
		// PureMVC handles this synchronously, so the fetch has finished before the record list is
		// read.
		sendNotification("fetch_record_notification", fragment.getActivity());
		ManageMyPainHelper appHelper = ManageMyPainHelper.getInstance();
		Calendar latest = null;
		for (PainRecord record : appHelper.getRecordList())
			if (record.getRecordTime() != null && (latest == null || record.getRecordTime().after(latest.getTime()))) {
				latest = Calendar.getInstance();
				latest.setTime(record.getRecordTime());
			}
		if (latest == null) {
			fragment.showMonth(null, null, null);
			return;
		}
		if (fragment.month == null) {
			fragment.month = Calendar.getInstance();
			// clear zeroes the time fields, so month holds only a year, a month and day 1; records
			// are matched by year and month alone.
			fragment.month.clear();
			fragment.month.set(latest.get(Calendar.YEAR), latest.get(Calendar.MONTH), 1);
		}
		if (appHelper.calendarRecord == null)
			appHelper.calendarRecord = ((PainManagementProxy) getFacade().retrieveProxy(PainManagementProxy.class.getName()))
					.getOverlay();

		// names and keys stay parallel: keys.get(k) belongs to names.get(k), and the marks hold
		// these k. The list index i in each key matches only while getLists orders its fields the
		// same way for the overlay and for the records.
		List<String> names = new ArrayList<String>(), keys = new ArrayList<String>();
		List<Hashtable<Integer, ? extends IBaseDataAware>> overlayLists = appHelper.calendarRecord.getLists();
		for (int i = 0; i < overlayLists.size(); i++)
			for (IBaseDataAware item : overlayLists.get(i).values()) {
				// For example, a mode 4 factor with id 7 in list 4 gives the keys 4:7:true and
				// 4:7:false, a mode 1 factor only 4:7:true, and any other item the bare 4:7.
				int mode = item instanceof AlleviatingFactor ? ((AlleviatingFactor) item).mode : -1;
				if (mode == 1 || mode == 4) {
					names.add(appHelper.getString(R.string.calendar_effective_label, item.name));
					keys.add(i + ":" + item.id + ":true");
				}
				if (mode == 0 || mode == 4) {
					names.add(appHelper.getString(R.string.calendar_not_effective_label, item.name));
					keys.add(i + ":" + item.id + ":false");
				}
				if (mode != 0 && mode != 1 && mode != 4) {
					names.add(item.name);
					keys.add(i + ":" + item.id);
				}
			}

		// Indexed by day of month minus one, 0 to 30; days the month lacks stay at zero and
		// unmarked.
		int[] counts = new int[31];
		List<Set<String>> held = new ArrayList<Set<String>>();
		for (int day = 0; day < 31; day++)
			held.add(new HashSet<String>());
		Calendar cal = Calendar.getInstance();
		for (PainRecord record : appHelper.getRecordList()) {
			if (record.getRecordTime() == null)
				continue;
			cal.setTime(record.getRecordTime());
			if (cal.get(Calendar.YEAR) != fragment.month.get(Calendar.YEAR) || cal.get(Calendar.MONTH) != fragment.month.get(Calendar.MONTH))
				continue;
			int day = cal.get(Calendar.DAY_OF_MONTH) - 1;
			counts[day]++;
			List<Hashtable<Integer, ? extends IBaseDataAware>> recordLists = record.getLists();
			for (int i = 0; i < recordLists.size(); i++)
				for (IBaseDataAware item : recordLists.get(i).values()) {
					// The bare key is added for every item, and a factor also adds its
					// effectiveness, so a factor held as effective meets both a plain overlay key
					// and an effective one.
					held.get(day).add(i + ":" + item.id);
					if (item instanceof AlleviatingFactor)
						held.get(day).add(i + ":" + item.id + ":" + ((AlleviatingFactor) item).isEffective);
				}
		}
		List<List<Integer>> marks = new ArrayList<List<Integer>>();
		for (int day = 0; day < 31; day++) {
			marks.add(new ArrayList<Integer>());
			for (int k = 0; k < keys.size(); k++)
				if (held.get(day).contains(keys.get(k)))
					marks.get(day).add(k);
		}
		fragment.showMonth(counts, marks, names);
	}
}
