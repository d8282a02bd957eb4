/*
 * Fills ManageMyPainHelper's record list from the record proxy. The flow is: choose a filter,
 * choose the sort criteria, query, then store the result and clear forceUpdateRecordList. Later
 * runs do nothing until something such as the delete command sets the flag again.
 */
package com.calrinor.mmp.main.controller;

import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.application.bin.SearchCriteria;
import com.calrinor.mmp.main.model.PainManagementProxy;

import com.calrinor.mmp.db.dao.PainRecord;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the record list into the helper, through the current (or stored) filter and in the
 * current sort order, when it is missing or marked for reload. Synchronous and UI-free.
 */
public class FetchPainRecordCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
		ManageMyPainHelper appHelper = ManageMyPainHelper.getInstance();
		// A loaded list is reused unless a reload is forced. An empty list still counts as loaded.
		if (!appHelper.forceUpdateRecordList && appHelper.getRecordList() != null)
			return;
		PainManagementProxy proxy = (PainManagementProxy) getFacade().retrieveProxy(PainManagementProxy.class.getName());
		PainRecord filter = null;
		// With removeFilter set, the filter stays null and every record is queried. Otherwise the
		// helper's filter is used, or failing that the proxy's stored filter, which is then cached
		// in the helper.
		if (!appHelper.removeFilter) {
			filter = appHelper.getCurrentFilter();
			if (filter == null) {
				filter = proxy.getFilter();
				if (filter != null)
					appHelper.setCurrentFilter(filter);
			}
		}
		// A filter's own criteria win, including their sort. The helper's sort tables apply only
		// when there is no filter or the filter has no criteria. For example, a currentSortOrder
		// that maps to "ASC" gives isAscending true.
		SearchCriteria criteria = filter != null && filter.searchCriteria != null ? filter.searchCriteria : new SearchCriteria();
		if (filter == null || filter.searchCriteria == null) {
			criteria.orderBy = appHelper.sortByTable.get(appHelper.currentSortBy);
			criteria.isAscending = "asc".equalsIgnoreCase(appHelper.sortOrderTable.get(appHelper.currentSortOrder));
		}
		List<PainRecord> list = proxy.getRecordList(filter, criteria);
		// The result is copied into a new list, and a null result becomes an empty one.
		// getRecordList is therefore never null afterwards, which the early return relies on.
		appHelper.setRecordList(list != null ? new ArrayList<PainRecord>(list) : new ArrayList<PainRecord>());
		appHelper.forceUpdateRecordList = false;
	}
}
