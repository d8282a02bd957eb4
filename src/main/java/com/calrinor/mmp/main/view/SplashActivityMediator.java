/*
 * On registration it links the application helper into the main facade. It then starts a
 * background thread that fetches pain records, fills the module access table when it is still
 * null, and only then asks the splash activity to start the main activity.
 */
package com.calrinor.mmp.main.view;

import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.main.MainFacade;
import com.calrinor.mmp.main.SplashActivity;

import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class SplashActivityMediator extends Mediator {
	
	ManageMyPainHelper appHelper;
	
	public SplashActivityMediator(String name, Object viewComponent) {
		super(name, viewComponent);
	}
	
	@Override
	public void onRegister() {
		super.onRegister();

		//link the application helper to the facade
		appHelper = ((MainFacade) getFacade()).appHelper = (ManageMyPainHelper) getActivity().getApplication();

		loadSplashScreen();

	}
	
	
	public SplashActivity getActivity() {
		return (SplashActivity) viewComponent;
	}
	
	
	private void loadSplashScreen() {
		Thread splashThread = new Thread() {
	        @Override
	        public void run() {
	           // PureMVC delivers notifications synchronously, so the record fetch finishes on
	           // this thread before the next step. Any exception is printed, and the main activity
	           // is then not started.
	           try {				
				// get pain record
				sendNotification("fetch_pain_record_notification", getActivity());
				
				//populate module access table if null
				if(appHelper.moduleAccessTable == null)
					appHelper.populateModuleAccessTable();

	        	getActivity().startMainActivity();

	           } catch (Exception e) {
							e.printStackTrace();
				}
	        }
		};
		splashThread.start();  	
	}
}
