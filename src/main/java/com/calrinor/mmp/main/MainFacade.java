/*
 * Builds the main module's PureMVC core: one shared facade per key that, when created, registers
 * the record proxy over the application context and binds each notification name to a command
 * instance. Screens and commands reach it through getInst("main_module"). Sending one of the
 * registered names runs that command's execute, and the commands find the proxy by its class name.
 */
package com.calrinor.mmp.main;

import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.exim.controller.ExImCmd;
import com.calrinor.mmp.main.controller.CreatePainRecordCmd;
import com.calrinor.mmp.main.controller.DeletePainRecordCmd;
import com.calrinor.mmp.main.controller.FetchCompletenessCmd;
import com.calrinor.mmp.main.controller.FetchPainRecordCmd;
import com.calrinor.mmp.main.controller.LoadMyProfileScreenCmd;
import com.calrinor.mmp.main.controller.ModifyListCmd;
import com.calrinor.mmp.main.controller.ModifyListViewCmd;
import com.calrinor.mmp.main.controller.SendUserProfileOnServerCmd;
import com.calrinor.mmp.main.controller.SaveOverlayCmd;
import com.calrinor.mmp.main.controller.ViewPainRecordDetailsCmd;
import com.calrinor.mmp.main.model.PainManagementProxy;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * Multiton facade of the main module ("main_module"): the record proxy and the commands of the
 * record, list and profile screens.
 */
public class MainFacade extends Facade {
	public ManageMyPainHelper appHelper;

	public MainFacade(String multitonKey) {
		super(multitonKey);
	}

	/**
	 * Get or create per key, so every caller of "main_module" shares one instance.
	 */
	public static synchronized MainFacade getInst(String multitonKey) {
		if (instanceMap.get(multitonKey) == null)
			instanceMap.put(multitonKey, new MainFacade(multitonKey));

		return ((MainFacade) instanceMap.get(multitonKey));
	}

	@Override
	protected void initializeModel() {
		// super runs first so the model exists before the proxy is registered into it.
		super.initializeModel();
		// The proxy is named by its class name, which is the key every command passes to
		// retrieveProxy.
		registerProxy(new PainManagementProxy(PainManagementProxy.class.getName(), ManageMyPainHelper.getAppContext()));
	}

	@Override
	protected void initializeController() {
		super.initializeController();
		// Each name maps to exactly one command. exim_init_notification is served by the command
		// from the export/import package, not by one from this module.
		registerCommand("fetch_pain_record_notification", new FetchPainRecordCmd());
		registerCommand("create_pain_record_notification", new CreatePainRecordCmd());
		registerCommand("delete_pain_record_notification", new DeletePainRecordCmd());
		registerCommand("view_pain_record_details_notification", new ViewPainRecordDetailsCmd());
		registerCommand("exim_init_notification", new ExImCmd());
		registerCommand("modify_list_view_notification", new ModifyListViewCmd());
		registerCommand("modify_list_notification", new ModifyListCmd());
		registerCommand("load_my_profile_screen_notification", new LoadMyProfileScreenCmd());
		registerCommand("fetch_completeness_notification", new FetchCompletenessCmd());
		registerCommand("send_user_profile_on_server_notification", new SendUserProfileOnServerCmd());
		registerCommand("create_overlay_notification", new SaveOverlayCmd());
	}
}
