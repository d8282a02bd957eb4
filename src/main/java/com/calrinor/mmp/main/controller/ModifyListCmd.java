/*
 * Saves helper.updatedFieldDataSource as the list of the class chosen by helper.currentField,
 * through the record proxy. The status notification carries a null body.
 */
package com.calrinor.mmp.main.controller;

import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.main.model.PainManagementProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * modify_list_notification: stores the list items changed on the modify-list screen and answers
 * modify_list_status_notification, type "true" when stored.
 */
public class ModifyListCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
		ManageMyPainHelper appHelper = ManageMyPainHelper.getInstance();
		PainManagementProxy proxy = (PainManagementProxy) getFacade().retrieveProxy(PainManagementProxy.class.getName());
		// Both inputs come from ManageMyPainHelper, so the modify-list screen must set
		// currentField and updatedFieldDataSource before it sends the notification.
		boolean stored = proxy.updateObjectList(appHelper.getCurrentClassObject(appHelper.currentField), appHelper.updatedFieldDataSource);
		sendNotification("modify_list_status_notification", null, String.valueOf(stored));
	}
}
