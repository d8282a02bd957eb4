/*
 * Screen for editing the list of values behind the application's current field or, when the
 * mediator holds a medication, that medication's pain conditions. onCreate stops at once if
 * appHelper.currentField is null; otherwise it hands itself to MainFacade with a notification and
 * wires cancel, save and add buttons. Add and edit run in child activities under request codes 0,
 * 1 and 2, and onActivityResult refreshes the mediator, records a custom-list update time and
 * tracks pain-condition changes. Unsaved edits are judged from the adapter plus someFieldChanged;
 * saveChanges and clearChanges then commit or undo them before leaving.
 */
package com.calrinor.mmp.main;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.entity.PainCondition;
import com.calrinor.mmp.main.view.ModifyListActivityMediator;
import com.calrinor.mmp.settings.ProfileOptionsProxy;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.sync.SyncableActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class is used to modify the list of the current field
 * Uses ModifyListActivityMediator
 *
 */

public class ModifyListActivity extends SyncableActivity implements Thread.UncaughtExceptionHandler{

	/**
	 * Set by startEditListItemActivity to the item's old name; the request-1 result later searches
	 * activityMediator.objectList for this name to rename it.
	 */
	@SuppressWarnings("unused") //This variable is used when this activity is started with Modify List Item,
	//that time this variable will contain the field which needs to be modified
	private String modifyField;

    /**
     * Only dismissed in onPause, and only when not null.
     */
    private ProgressDialog progressDialog;
    private final static String TAG = "ModifyListActivity";
    
    /**
     * List to keep the record of the fields which are required to be deleted
     */
    public ArrayList<String> deleteFields = new ArrayList<String>();
    
    public ModifyListActivityMediator activityMediator;
    
    /**
     * Global application instance
     */
    ManageMyPainHelper appHelper;
    
    /**
     * True when the pain-condition list differs from addedConditions after a request-2 result;
     * reset to false in onCreate and clearChanges, and OR'd into isChanged.
     */
    public boolean someFieldChanged;
    
    @Override
	protected void onStart() {
		super .onStart();
		// Paired with reportActivityStop in onStop so analytics sees each visible period of this
		// screen.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
    
	@Override
    protected void onStop()
    {		
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_layout_modify_list);
		setTitle(getString(R.string.modify_list_screen_header));
		
		//Initialize the global application instance
		appHelper = (ManageMyPainHelper)getApplication();
		
		
		/**
		* If current field is null, that mean some thing went wrong
		* simply finish the activity
		*/
		if(appHelper.currentField==null){
			// The listeners below are not attached in this case, so the buttons do nothing before
			// the screen closes.
			finishActivity();
		}else{
			
			//Since everything is fine, Notify the facade with the modify list view notification with current activity instance
			MainFacade.getInst("main_module").sendNotification("modify_list_view_notification", this);
			
			// Reset after the facade notification so a newly opened screen starts with no unsaved
			// pain-condition change.
			someFieldChanged = false;//Initialize the flag to false
			
			
			findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ManageMyPainHelper.getInstance().sendClick(ModifyListActivity.this, getString(R.string.ga_cancel));
					onBackPressed();
				}
			});
			
			findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ManageMyPainHelper.getInstance().sendClick(ModifyListActivity.this, getString(R.string.ga_save));
					saveChanges();
				}
			});
			
			findViewById(R.id.add_new_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ManageMyPainHelper.getInstance().sendClick(ModifyListActivity.this, getString(R.string.ga_add_new));
					
					// Without a medication the generic item editor opens under request 0; with
					// one, the pain-condition picker opens under request 2 with the fromMedication
					// extra.
					if(activityMediator.medication == null){
						startAddListItemActivity();
					}else{
						startActivityForResult(new Intent(ModifyListActivity.this, AddPainConditionActivity.class).putExtra("fromMedication", true), 2);
					}
				}
			});
		}
	}
	
	/**
	 * Start the create pain record Activity
	 */
	public void startCreatePainRecordActivity(){
		Intent myIntent = new Intent(this, CreatePainRecordActivity.class);
		this.startActivity(myIntent);
		// Finishing right after starting the next screen keeps this one out of the back stack.
		finish();
	}
	
	/**
	 * Start add list item Activity
	 */
	public void startAddListItemActivity() {
		Intent myIntent = new Intent(this, AddOrModifyListItemActivity.class);
		// Request code 0 routes the result to the add branch of onActivityResult.
		startActivityForResult(myIntent, 0);
	}
	
	/**
	 * Start edit list item Activity
	 */
	public void startEditListItemActivity(String fieldName, int associatedRecordsCount) {
		Intent myIntent = new Intent(this, AddOrModifyListItemActivity.class);
		// The old name must be kept here because the result only carries the new name under
		// field_new_name.
		modifyField = fieldName;/**Save the name of field, that needs to be modified*/
		myIntent.putExtra("fieldname", fieldName);
		myIntent.putExtra("fieldcount", associatedRecordsCount);
		startActivityForResult(myIntent,1);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Log.i(TAG, "Unregistering sync broadcast receiver");
		// Both the sync progress dialog and this screen's own dialog are dismissed whenever the
		// screen leaves the foreground.
		AccountsUtil.getProgressDialog(this).dismiss();
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	@SuppressWarnings("unused")
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Runs for every result, cancelled ones included, before the request code is inspected.
		if (activityMediator != null)
	        activityMediator.datasetChanged();
    
		// A successful add stores the current time in milliseconds as the custom lists'
		// last-update time through AccountsUtil.
		if (resultCode == RESULT_OK && requestCode == 0) {
			long updateTimeCustomLists = System.currentTimeMillis();
			AccountsUtil.setLastUpdatedCustomLists(this, updateTimeCustomLists);
			Log.v(TAG, "Saving custom lists updateTime = " + updateTimeCustomLists);
			
			if (activityMediator != null)
	            activityMediator.datasetChanged();
		} else {
			if (resultCode == RESULT_OK && requestCode == 1) {
				long updateTimeCustomLists = System.currentTimeMillis();
				AccountsUtil.setLastUpdatedCustomLists(this, updateTimeCustomLists);
				Log.v(TAG, "Saving custom lists updateTime = " + updateTimeCustomLists);
				
				appHelper.datasetChanged();
				
				// Only the first item whose name equals modifyField is renamed; the break leaves
				// any later duplicate unchanged, and if nothing matches the list is left as it
				// was.
				String newName = intent.getStringExtra("field_new_name");
				for (Object item : activityMediator.objectList) {
					IBaseDataAware obj = (IBaseDataAware)item;
					if (obj.getName().equals(modifyField)) {
						obj.setName(newName);
						break;
					}					
				}
				activityMediator.datasetChanged();
				return;
			} else if (resultCode == RESULT_OK && requestCode == 2) {
				if (activityMediator != null) {
		            activityMediator.datasetChanged();
		            /*
		             * If conditions removed or added then flag is set to true
		             */
		            if(activityMediator.addedConditions.size() == activityMediator.objectList.size()){
		            	for(int i=0; i<activityMediator.addedConditions.size(); i++){
    		            	if(!activityMediator.addedConditions.get(i).equals(activityMediator.objectList.get(i))){
    		            		someFieldChanged = true;
    		            		break;
    		            	}
    		            }
    		        }else{
    		        	someFieldChanged = true;
    		        }
				}
			} else if (requestCode == MyProfileActivity.REQUEST_EDIT_MEDICATION) {
				// This branch ignores resultCode. It restarts this screen with its own intent;
				// FLAG_ACTIVITY_FORWARD_RESULT passes any result owed by this screen on to the new
				// instance. The old instance is finished before the new one starts.
				Log.v(TAG, "Editing medication in My Profile");
				// This will recalculate the screen and any data that needs to be populated from this activity
				Intent in = getIntent().addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				ModifyListActivity.this.finish();
				startActivity(in);
			}
		}
    }
	
	
	
	
	
	@Override
	public boolean isChanged() {
		// Either the adapter reporting edited data or a changed pain-condition list counts as
		// unsaved work.
		return (activityMediator.adapter.hasDataChanged() || someFieldChanged);
	}

	@Override
	public void saveChanges() {
		// Plain fields are saved as a record and medications through saveMedication; both paths
		// mark the application helper as changed.
		if (activityMediator.medication == null){
			activityMediator.saveRecord();
			appHelper.setChanged(true);
		} else{
			activityMediator.saveMedication();
			appHelper.setChanged(true);
		}
	}
	
	
	@Override
	public void onUpPressed() {
		ManageMyPainHelper.getInstance().sendOptionSelect(this, getString(R.string.ga_up));
		// With unsaved work the user is asked first; otherwise up navigation runs without a
		// prompt.
		if(isChanged()){
			confirmSaveWithoutChanges(true);
		}else{
			executeUpCommand(false);
		}
	}
	
	@Override
	protected void confirmSaveWithoutChanges(final boolean isUpNavigation, int message_id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because the dialog cannot be cancelled, the back key cannot dismiss it. Yes saves and
        // stays on the screen; No discards changes and then leaves by up navigation or finish;
        // Cancel only closes the dialog.
        builder.setMessage(message_id).setCancelable(false)
        .setPositiveButton(R.string.yes_button_text,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                    	saveChanges();
                    	dialog.dismiss();
                    }
                })
        .setNegativeButton(R.string.no_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	
                    	clearChanges();
                    	
                    	if(isUpNavigation)
							executeUpCommand(true);
						else{
							finishActivity();
						}
                    	dialog.dismiss();
                    }
                }).setNeutralButton(R.string.cancel_button_text, null);
        AlertDialog alert = builder.create();
        alert.show();
		
	}
	
	
	@Override
	public void clearChanges() {
		someFieldChanged = false;//Reset it to default value
		
		// Discards pending edits in the adapter and the helper's updated-field list.
		activityMediator.adapter.clear();
        
        /*
         * When user tries to leave the current activity
         * without saving changes then we just remove those fields
         */
        appHelper.updatedFieldDataSource.clear();
        
        // In medication mode the temporary profile's pain conditions are reset from the stored
        // profile, and addedConditions is rebuilt from them so later request-2 comparisons start
        // from saved data.
        if (activityMediator.medication != null) {
            ProfileOptionsProxy.tempProfile.setPainConditions(AccountsUtil.getUserProfile(this).getPainConditions());
            activityMediator.addedConditions.clear();
            List<PainCondition> reInitPainConditionsList = ProfileOptionsProxy.tempProfile.getPainConditions();
            for(PainCondition pc : reInitPainConditionsList){
                activityMediator.addedConditions.add(pc);
            }
        }
	}
	
	/**
	 * This method will refresh the list after performing updates
	 */
	public void refreshData(){
		// Reloads the current field's objects from the database and shares the same list with
		// appHelper.currentFieldDataSource. On SQLException the stack trace is printed and the old
		// list stays in place.
		DataBaseHelper dbHelper = DataBaseHelper.getHelper(this);
		
		try {
			
			activityMediator.objectList = dbHelper
					.getObjectList(appHelper.getCurrentClassObject(appHelper.currentField));
			appHelper.currentFieldDataSource = activityMediator.objectList;
			activityMediator.datasetChanged();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onAfterSync() {
		
	}
	
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Logs the failure, sets an RTC alarm for SplashActivity.pendingIntent one millisecond
		// ahead, then ends the process with status 2, so the app comes back through that intent.
		Log.e(TAG, "Uncaught exception in:"+this.getLocalClassName());
		ex.printStackTrace();
		
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1, SplashActivity.pendingIntent);
		System.exit(2);
	}

}
