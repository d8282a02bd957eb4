/*
 * Backs the settings screen. On construction it registers itself as the activity's mediator, reads
 * the installed version name into appVersion, and draws the settings section into accordion_ll
 * through the SectionDrawer singleton.
 */
package com.calrinor.mmp.main.view;

import android.content.pm.PackageManager;
import android.widget.LinearLayout;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.sectiondrawer.SectionDrawer;
import com.calrinor.mmp.component.sectiondrawer.SettingsDrawer;
import com.calrinor.mmp.main.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class SettingsActivityMediator extends Mediator {
	List<String> accordionItemList = new ArrayList<String>();
	String appVersion;
	/**
	 * Static, so it outlives any one activity: once true, later mediators skip drawing unless
	 * something sets it back to false.
	 */
	public static boolean isDrawn = false;

	ManageMyPainHelper appHelper;

    public SettingsActivityMediator(String name, Object viewComponent) {
      super( name, viewComponent );
      getActivity().mediator = this;
      try {
			// If the package lookup fails, the trace is printed and appVersion stays null.
			appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
      initLayout();
    }
    
    public SettingsActivity getActivity() {
		return (SettingsActivity) viewComponent;
	}

	private void initLayout() {
		LinearLayout accordion_ll = (LinearLayout) getActivity().findViewById(R.id.accordion_ll);
		// Drawing happens only while the flag is false, and the flag is set afterwards whether or
		// not drawing ran.
		if(!SettingsActivityMediator.isDrawn)
			SectionDrawer.getInstance(SettingsDrawer.class).drawSection(getActivity(), accordion_ll);
		SettingsActivityMediator.isDrawn = true;
	}	
}
