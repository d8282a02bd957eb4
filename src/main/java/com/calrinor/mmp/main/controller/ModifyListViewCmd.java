/*
 * The body must be the ModifyListActivity. A new mediator replaces any old one and is registered
 * before init. Its medication field, read right after construction, decides where the list comes
 * from.
 */
package com.calrinor.mmp.main.controller;

import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.main.ModifyListActivity;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.main.view.ModifyListActivityMediator;
import com.calrinor.mmp.settings.ProfileOptionsProxy;
import com.calrinor.mmp.sync.AccountsUtil;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * modify_list_view_notification: sets up the modify-list screen with the items of the helper's
 * current field, or in medication mode with the pain conditions of the profile being edited (that
 * very list, so the screen's changes are the profile's).
 */
public class ModifyListViewCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
		ModifyListActivity activity = (ModifyListActivity) notification.getBody();
		ManageMyPainHelper appHelper = ManageMyPainHelper.getInstance();
		getFacade().removeMediator(ModifyListActivityMediator.class.getName());
		ModifyListActivityMediator mediator = new ModifyListActivityMediator(ModifyListActivityMediator.class.getName(), activity);
		getFacade().registerMediator(mediator);
		// With no medication, the list is loaded from the proxy for the class that
		// helper.currentField names.
		if (mediator.medication == null) {
			PainManagementProxy proxy = (PainManagementProxy) getFacade().retrieveProxy(PainManagementProxy.class.getName());
			mediator.init(proxy.getObjectList(appHelper.getCurrentClassObject(appHelper.currentField)));
		} else {
			// The profile is loaded from the account only when none is being edited, so edits made
			// earlier on the profile screen are kept. FetchCompletenessCmd, by contrast, always
			// reloads it.
			if (ProfileOptionsProxy.tempProfile == null)
				ProfileOptionsProxy.tempProfile = AccountsUtil.getUserProfile(activity);
			mediator.init(ProfileOptionsProxy.tempProfile.getPainConditions());
		}
	}
}
