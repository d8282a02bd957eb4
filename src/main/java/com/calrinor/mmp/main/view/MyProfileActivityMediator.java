/*
 * Mediator for the profile screen, which builds its sections from the cached
 * ProfileOptionsProxy.tempProfile. On first creation it asks the "main_module" facade for the
 * profile completeness. After a rotation it reloads the profile if needed and lays out at once. A
 * non-negative "fetch_completeness_result_notification" reloads the profile, stores the
 * completeness, aligns the account email and lays out, while -1 shows the type text and closes the
 * screen. initLayout also opens the medication named by an "extra_medication" extra for editing.
 * adapterNotifyChanged refreshes the section adapters that have been set.
 */
package com.calrinor.mmp.main.view;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.adapter.MedicationSectionAdapter;
import com.calrinor.mmp.component.sectionadapter.AccountInfoSectionAdapter;
import com.calrinor.mmp.component.sectionadapter.PainConditionsSectionAdapter;
import com.calrinor.mmp.component.sectiondrawer.MyProfileDrawer;
import com.calrinor.mmp.component.sectiondrawer.SectionDrawer;
import com.calrinor.mmp.main.AddMedicationalInformationActivity;
import com.calrinor.mmp.main.MainFacade;
import com.calrinor.mmp.main.MyProfileActivity;
import com.calrinor.mmp.main.entity.Medication;
import com.calrinor.mmp.settings.ProfileOptionsProxy;
import com.calrinor.mmp.sync.AccountsUtil;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class MyProfileActivityMediator extends Mediator {
	ManageMyPainHelper appHelper;
	public AccountInfoSectionAdapter accountInfoAdapter; //reference to adapter which display basic info about account
	public MedicationSectionAdapter medicationAdapter; //reference to adapter which display medication info of user
	/**
	 * Like the two adapters above, adapterNotifyChanged skips it while it is null.
	 */
	public PainConditionsSectionAdapter painConditionsAdapter;
	
	public MyProfileActivityMediator(String mediatorName, Object viewComponent) {
		super(mediatorName, viewComponent);
		
		appHelper = (ManageMyPainHelper)getActivity().getApplication();
		
		
		MainFacade activityFacade = MainFacade.getInst("main_module");
		// isRotate is a static flag on the activity; when it is set, the completeness request is
		// skipped and the cached or stored profile is used.
		if(!MyProfileActivity.isRotate)
			activityFacade.sendNotification("fetch_completeness_notification", getActivity());
		else{
			if(ProfileOptionsProxy.tempProfile == null)
				ProfileOptionsProxy.tempProfile = AccountsUtil.getUserProfile(getActivity());
			initLayout();
		}
	}
	
	
	public MyProfileActivity getActivity() {
		return (MyProfileActivity) viewComponent;
	}
	
	/**
	 * Runs on every rotation and every successful completeness result, so it first clears the
	 * earlier sections before the drawer adds new ones.
	 */
	private void initLayout()
	{
		LinearLayout content_ll = (LinearLayout)getActivity().findViewById(R.id.content_ll);
		// Removes the view at index 0 until one child remains, keeping the original last child;
		// for example, with 4 children it removes 3.
		if(content_ll.getChildCount() > 1)
		while(content_ll.getChildCount() > 1)
			content_ll.removeViewAt(0);
		
		//get typeface for section header
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getString(R.string.section_font_path));
		//draw section in the content_ll
		SectionDrawer.getInstance(MyProfileDrawer.class).drawSection(getActivity(), content_ll, this, null, false);
		
		if(ProfileOptionsProxy.tempProfile != null){
			int intComp = ProfileOptionsProxy.tempProfile.getCompleteness();
			// A negative completeness leaves the label and progress bar untouched.
			if(intComp >= 0)
			{
				((TextView)getActivity().findViewById(R.id.completeness)).setVisibility(View.VISIBLE);
				String progressValue = getActivity().getString(R.string.progress_value,intComp);
				((TextView)getActivity().findViewById(R.id.completeness)).setText(progressValue);
				((ProgressBar)getActivity().findViewById(R.id.progressBarFull)).setProgress(intComp);			
			}
			
			//keep the local account email in sync with the profile email
			if(ProfileOptionsProxy.tempProfile.getEmail() != null && !AccountsUtil.getAccountEmail(getActivity()).equals(ProfileOptionsProxy.tempProfile.getEmail())){
				AccountsUtil.setAccountEmail(getActivity(), ProfileOptionsProxy.tempProfile.getEmail());
			}
		}
		
		// The extra is removed before the search so that a later call of initLayout, such as after
		// a rotation, does not open the same medication again.
		if(getActivity().getIntent() != null && getActivity().getIntent().getStringExtra("extra_medication") != null){
			String med = getActivity().getIntent().getStringExtra("extra_medication");
			getActivity().getIntent().removeExtra("extra_medication");
			// Labels are rebuilt as "generic (brand)" plus " - strength units" when a strength
			// exists; for example "A (B) - 10mg". Current medications are searched first, and the
			// first match opens with request code 10.
			for(Medication currentMedication : ProfileOptionsProxy.tempProfile.getCurrentMedications()){
				String strength = "";
				if(currentMedication.getStrength() != null)
					strength = " - " + currentMedication.getStrength() + currentMedication.getUnitsDose();
				String name = currentMedication.getGenericName() + " (" + currentMedication.getBrandName() + ")" + strength;
				if(name.equals(med)) {
					Intent intent = new Intent(getActivity(), AddMedicationalInformationActivity.class);
					intent.putExtra("extra_medication", currentMedication);
					intent.putExtra("is_current", true);
					getActivity().startActivityForResult(intent, 10);
					return;
				}
			}

			// This loop is reached only when no current medication matched, because a match above
			// returns.
			for(Medication previousMedication : ProfileOptionsProxy.tempProfile.getPreviousMedications()){
				String strength = "";
				if(previousMedication.getStrength() != null)
					strength = " - " + previousMedication.getStrength() + previousMedication.getUnitsDose();
				String name = previousMedication.getGenericName() + " (" + previousMedication.getBrandName() + ")" + strength;
				if(name.equals(med)) {
					Intent intent = new Intent(getActivity(), AddMedicationalInformationActivity.class);
					intent.putExtra("extra_medication", previousMedication);
					intent.putExtra("is_current", false);
					getActivity().startActivityForResult(intent, 10);
					break;
				}
			}
		}
	}
	
	/**
	 * Each adapter that is set reloads its data before the list is told to redraw; the account
	 * section only refreshes its credits.
	 */
	public void adapterNotifyChanged(){
		if(painConditionsAdapter != null){
			painConditionsAdapter.dataChanged();
			painConditionsAdapter.notifyDataSetChanged();
		}
		if(medicationAdapter != null){
			medicationAdapter.dataChanged();
			medicationAdapter.notifyDataSetChanged();
		}
		if(accountInfoAdapter != null){
			accountInfoAdapter.updateAvailableCredits();
			accountInfoAdapter.notifyDataSetChanged();
		}
	}
	
	public void onRegister() {
		super.onRegister();
	}
	
	@Override
	public String[] listNotificationInterests() {
		String[] notify={"fetch_completeness_result_notification"};
		return notify;
	}
	
	@Override
	public void handleNotification(INotification notification) {
		super.handleNotification(notification);
		if(notification.getName().equalsIgnoreCase("fetch_completeness_result_notification"))
		{
			// The body must be an Integer; completeness is 0 or more on success.
			int intComp = (Integer)notification.getBody();
			if(intComp >= 0)
			{
				// A success always replaces the cached temp profile with the one stored on the
				// account.
				ProfileOptionsProxy.tempProfile = AccountsUtil.getUserProfile(getActivity());
				ProfileOptionsProxy.tempProfile.setCompleteness(intComp);
				
				//keep the local account email in sync with the profile email
				if(ProfileOptionsProxy.tempProfile.getEmail() != null && !AccountsUtil.getAccountEmail(getActivity()).equals(ProfileOptionsProxy.tempProfile.getEmail())){
					AccountsUtil.setAccountEmail(getActivity(), ProfileOptionsProxy.tempProfile.getEmail());
				}
				
				initLayout();
			}
			else if(intComp == -1){
				Toast.makeText(getActivity(), notification.getType(), Toast.LENGTH_SHORT).show();
				getActivity().finishActivity();
			}
		}
	}
}
