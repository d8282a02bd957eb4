/*
 * Removes the helper's selected record through the record proxy and marks the cached list as
 * stale. Nothing is sent back.
 */
package com.calrinor.mmp.main.controller;

import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.main.model.PainManagementProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Deletes the helper's current record; the next fetch reloads the record list.
 */
public class DeletePainRecordCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
		ManageMyPainHelper appHelper = ManageMyPainHelper.getInstance();
		PainManagementProxy proxy = (PainManagementProxy) getFacade().retrieveProxy(PainManagementProxy.class.getName());
		proxy.deleteRecord(appHelper.currentRecord);
		// Without this flag, FetchPainRecordCmd returns early with the cached list, which would
		// still hold the deleted record.
		appHelper.forceUpdateRecordList = true;
	}
}
