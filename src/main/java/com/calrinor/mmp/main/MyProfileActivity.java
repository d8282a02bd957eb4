package com.calrinor.mmp.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.main.entity.Medication;
import com.calrinor.mmp.main.view.MyProfileActivityMediator;
import com.calrinor.mmp.settings.ProfileOptionsProxy;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.sync.SyncableActivity;
import com.calrinor.mmp.sync.UserProfile;
import com.calrinor.mmp.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity is responsible for displaying my profile screen
 * 
 */
public class MyProfileActivity extends SyncableActivity {
	/** Extra for letting the MyProfileActivity know to open a specific medication to edit in this screen */
	public static final String EXTRA_MEDICATION_TO_EDIT = "extra_medication";
	/** This is the Request value passed back to this activity if the user is changing email */
	public static final int REQUEST_CHANGE_EMAIL = 10050;
	/** Request value used when a medication is edited from My Profile */
	public static final int REQUEST_EDIT_MEDICATION = 10051;
	/** Key under which the temporary user profile is saved in the instance state */
	private static final String TEMP_SAVE_USER_PROFILE = "temp_save_user_profile";
	
	/** This is set to true when the instance state is saved */
	public static boolean isRotate = false;
	
	protected void onStart()
    {
        super.onStart();
        
        GoogleAnalytics.getInstance(this).reportActivityStart(this);        
    }

    protected void onStop()
    {
    		GoogleAnalytics.getInstance(this).reportActivityStop(this);        
        super.onStop();
    }
    
    @Override
	public void onAfterSync() {

	}
	
    /**
	 * This method is responsible for starting the activity for calling specific methods of classes.
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the Profile from the memory when the screen is reset again
		if(savedInstanceState != null){
			// The edited profile is restored before the facade is notified to load the screen, so
			// edits survive recreation.
			ProfileOptionsProxy.tempProfile = (UserProfile) savedInstanceState.getSerializable(TEMP_SAVE_USER_PROFILE);
		}
		
		//Setting the content view of layout 
		setContentView(R.layout.screen_layout_my_profile);
		setTitle(getString(R.string.my_profile_screen_header));
		
		findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(MyProfileActivity.this, getString(R.string.ga_save));
				saveChanges();
			}
		});
		
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(MyProfileActivity.this, getString(R.string.ga_cancel));
				onBackPressed();
			}
		});
		
		//Call the method for starting the activity
		startActivity();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Saves the temporary profile to memory
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// tempProfile is a static field, so it is also written to the bundle. That way it can be
		// restored if the process is recreated.
		outState.putSerializable(TEMP_SAVE_USER_PROFILE, ProfileOptionsProxy.tempProfile);
		
		// Set to true here and cleared on restore, on finish and after an email change.
		isRotate = true;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore temporary profile
		ProfileOptionsProxy.tempProfile = (UserProfile) savedInstanceState.getSerializable(TEMP_SAVE_USER_PROFILE);
		
		isRotate = false;
	}

	/**
	 * This method is responsible for getting instance of facade and notifying the facade to call activity creation method of mediator.
	 * */
	private void startActivity() {
		MainFacade activityFacade = MainFacade.getInst("main_module");
		activityFacade.sendNotification(
				"load_my_profile_screen_notification", this);
	}

	/**
	 * This method will finish all pending transactions before moving further
	 */
    @Override
	public void saveChanges() {
		// To update the local saved records with latest details
    		ManageMyPainHelper.getInstance().forceUpdateRecordList = true;
		// Marks the profile as updated now, before it replaces the stored one.
		ProfileOptionsProxy.tempProfile.setUpdated(System.currentTimeMillis());
		
		// Pending change: 1 and 2 save the medication, 3 deletes it
		List<Medication> medicationsToRemove = new ArrayList<Medication>();
		// pendingChange 1 and 2 add the medication, and 3 deletes it. A renamed medication is
		// deleted by oldName, otherwise by its display name. Deleted entries are only collected
		// here, because removing them during the for-each would throw
		// ConcurrentModificationException.
		for (Medication medication : ProfileOptionsProxy.tempProfile.getCurrentMedications()) {
			if (medication.pendingChange == Medication.PENDING_ADD) {
				DataBaseHelper.getHelper(this).addMedication(medication);
			}
			else if (medication.pendingChange == Medication.PENDING_DELETE) {
				medicationsToRemove.add(medication);
				String name;
				if (medication.oldName == null)
					name = medication.getDisplayName();
				else
					name = medication.oldName;
				DataBaseHelper.getHelper(this).deleteMedicationByName(name);
			}
			else if (medication.pendingChange == Medication.PENDING_EDIT) {
				DataBaseHelper.getHelper(this).addMedication(medication);
			}
		}
		for (Medication medication : ProfileOptionsProxy.tempProfile.getPreviousMedications()) {
			if (medication.pendingChange == Medication.PENDING_ADD) {
				DataBaseHelper.getHelper(this).addMedication(medication);
			}
			else if (medication.pendingChange == Medication.PENDING_DELETE) {
				medicationsToRemove.add(medication);
				String name;
				if (medication.oldName == null)
					name = medication.getDisplayName();
				else
					name = medication.oldName;
				DataBaseHelper.getHelper(this).deleteMedicationByName(name);
			}
			else if (medication.pendingChange == Medication.PENDING_EDIT) {
				DataBaseHelper.getHelper(this).addMedication(medication);
			}
		}
		// Removed from both lists, since the collection holds entries from current and previous
		// medications.
		ProfileOptionsProxy.tempProfile.getCurrentMedications().removeAll(medicationsToRemove);
		ProfileOptionsProxy.tempProfile.getPreviousMedications().removeAll(medicationsToRemove);
		
		// Set the temporaryProfile to be the main profile
		AccountsUtil.setUserProfile(this, ProfileOptionsProxy.tempProfile);
		// Read back after storing, so it is the stored profile while the screen stays open for the
		// upload; closing the screen clears it.
		ProfileOptionsProxy.tempProfile = AccountsUtil.getUserProfile(this);
		
		ProfileOptionsProxy.isSaved = true;
		// Online, the profile is sent to the server and the activity is not finished here.
		// Offline, the screen closes at once.
		if (GeneralUtils.isInternet(this)) {
			sendUserProfileOnServer();
		} else {
			finishActivity();
		}
	}

    @Override
    protected void confirmSaveWithoutChanges(final boolean isUpNavigation, int message_id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message_id).setCancelable(false)
        .setPositiveButton(R.string.yes_button_text,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                    	// saveChanges finishes the screen or starts the upload, so no dismiss
                    	// follows.
                    	saveChanges();
                    }
                })
        .setNegativeButton(R.string.no_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	
                    	//To keep everything as it was when user opened up the screen
                    	clearChanges();
                    	
                    	if(isUpNavigation)
                    		executeUpCommand(true);
                    	else
                    		finishActivity();
                    }
                }).setNeutralButton(R.string.cancel_button_text, null);
        
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	/**
	 * Checks whether the profile has been changed
	 */
	@Override
	public boolean isChanged() {
		UserProfile currentProfile = AccountsUtil.getUserProfile(this);
		UserProfile newProfile = ProfileOptionsProxy.tempProfile;
		// Check to see if changes have been made
		if ((currentProfile != null && newProfile == null)
				|| (currentProfile == null && newProfile != null))
			return true;
		else
			return currentProfile != null && currentProfile.areProfilesDifferent(newProfile);
	}
	
	@Override
	public void finishActivity() {
		// Dropping the temporary profile makes the next visit start from the stored one.
		ProfileOptionsProxy.tempProfile = null;
		isRotate = false;
		super.finish();
	}
	
	/**
	 * This method will notify mediator of data changes
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyProfileActivityMediator mediator = (MyProfileActivityMediator) MainFacade
				.getInst("main_module").retrieveMediator(
						MyProfileActivityMediator.class.getName());
		// Codes 0, 1 and 10 refresh whatever the result, while 3 refreshes only on RESULT_OK.
		switch (requestCode) {
		case 0:
			mediator.adapterNotifyChanged();
			break;
		case 1:
			mediator.adapterNotifyChanged();
			break;
		case 3:
			if (resultCode == RESULT_OK) {
				MyProfileActivityMediator mediator1 = (MyProfileActivityMediator) MainFacade
						.getInst("main_module").retrieveMediator(
								MyProfileActivityMediator.class.getName());
				mediator1.adapterNotifyChanged();
			}
			break;
		case 10:
			mediator.adapterNotifyChanged();
			break;
		case REQUEST_CHANGE_EMAIL:
			// This is if the user clicked change email
			if (resultCode == RESULT_OK) {
				isRotate = false;
				// Re-sends the load notification so the screen is rebuilt after an email change.
				// Control then falls through to default, which only breaks.
				startActivity();
			}
		default:
			break;
		}
	}

	/***************************
	 ***** Sync Calls/Methods
	 **************************/

	/**
	 * Notify the facade with the notification to send the user profile on the server
	 * */
	private void sendUserProfileOnServer() {
		MainFacade activityFacade = MainFacade.getInst("main_module");
		activityFacade.sendNotification(
				"send_user_profile_on_server_notification", this);
	}

}
