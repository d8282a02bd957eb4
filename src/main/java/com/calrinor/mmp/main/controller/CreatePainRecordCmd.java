/*
 * The body must be a PainRecord. It is saved through the main module's record proxy and sent back
 * unchanged as the body of the status notification.
 */
package com.calrinor.mmp.main.controller;

import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.main.model.PainManagementProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Stores the record of the notification, as a new record or over the stored one with its id, and
 * answers record_creation_status_notification with type "true" or "false".
 */
public class CreatePainRecordCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
		PainRecord record = (PainRecord) notification.getBody();
		PainManagementProxy proxy = (PainManagementProxy) getFacade().retrieveProxy(PainManagementProxy.class.getName());
		// An id above 0 marks a stored row, which is updated. An id of 0 or less, as on a new
		// record, is created. String.valueOf turns the boolean into the type "true" or "false".
		boolean stored = record.id > 0 ? proxy.updateRecord(record) : proxy.createRecord(record);
		sendNotification("record_creation_status_notification", record, String.valueOf(stored));
	}
}
