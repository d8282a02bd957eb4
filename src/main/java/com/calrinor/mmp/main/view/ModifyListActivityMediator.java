/*
 * Mediator for the list-editing screen, splitting one list of field values into common, custom,
 * previous-medication and current-medication sections, each with its own ModifyListAdapter and
 * ListView. The constructor binds the views and reads an optional "medication" extra; onRegister
 * fetches the proxy, which init then copies into the common and custom adapters, so the mediator
 * must be registered before init is called. datasetChanged repeats the same split to refresh the
 * sections. saveRecord shows a progress dialog and, after a one-second delay, sends
 * "modify_list_notification"; the "modify_list_status_notification" reply closes the dialog and
 * sets the activity result. saveMedication instead writes pain conditions into the shared
 * ProfileOptionsProxy.tempProfile.
 */
package com.calrinor.mmp.main.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.adapter.fieldlist.FieldListAdapter;
import com.calrinor.mmp.component.adapter.fieldlist.FieldListBuilder;
import com.calrinor.mmp.component.adapter.fieldlist.ModifyListAdapter;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.MedicationFactor;
import com.norretix.mmplibrary.data.dao.Settings;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.MainFacade;
import com.calrinor.mmp.main.ModifyListActivity;
import com.calrinor.mmp.main.entity.Medication;
import com.calrinor.mmp.main.entity.PainCondition;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.settings.ProfileOptionsProxy;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.util.GeneralUtils;
import com.norretix.mmplibrary.data.entity.PlainDate;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class ModifyListActivityMediator extends Mediator {
	
	ManageMyPainHelper appHelper;
	/**
	 * The list last given to init; datasetChanged, saveMedication and the status handler all read
	 * it, and the last two cast every element to PainCondition.
	 */
	public List objectList;
	/**
	 * Each section build overwrites this field, so afterwards it holds only the adapter of the
	 * last section built.
	 */
	public FieldListAdapter adapter;
	ListView modify_screen_lv;
	ListView modify_screen_2_lv;
	ListView modify_screen_prev_med_lv;
	ListView modify_screen_cur_med_lv;
	TextView title_tv;
	PainManagementProxy proxy;
	ProgressDialog progressDialog;
	/**
	 * Filled by init only when the list starts with a PainCondition; init appends to it without
	 * clearing it.
	 */
	public List<PainCondition> addedConditions;
	/**
	 * Non-null only when the activity was started with a "medication" extra; it hides the common
	 * section and changes what a successful save returns.
	 */
	public Medication medication;
	private final String TAG = "ModifyListActivityMediator";
	
	/**
	 * viewComponent must be a ModifyListActivity, because getActivity casts to it; the mediator
	 * also stores itself on the activity's activityMediator field.
	 */
	public ModifyListActivityMediator(String mediatorName, Object viewComponent) {
		super(mediatorName, viewComponent);
		appHelper = (ManageMyPainHelper)getActivity().getApplication();
		getActivity().activityMediator = this;
		modify_screen_lv = (ListView)getActivity().findViewById(R.id.modify_screen_lv);
		modify_screen_2_lv = (ListView) getActivity().findViewById(R.id.modify_screen_2_lv);
		modify_screen_prev_med_lv = (ListView) getActivity().findViewById(R.id.modify_screen_prev_med_lv);
		modify_screen_cur_med_lv = (ListView) getActivity().findViewById(R.id.modify_screen_cur_med_lv);
		addedConditions = new ArrayList<PainCondition>();
		TextView common_tv = (TextView)getActivity().findViewById(R.id.modify_screen_tv);
		TextView custom_tv = (TextView)getActivity().findViewById(R.id.modify_screen_2_tv);
		String currentField = appHelper.getHeaderInLocalLanguage(appHelper.currentField, true);
		if(getActivity().getIntent().getSerializableExtra("medication") != null){
			medication = (Medication) getActivity().getIntent().getSerializableExtra("medication");
		}
		
		// Both section labels are set first so that the medication case below can overwrite the
		// custom label with the bare field name.
		common_tv.setText(appHelper.getString(R.string.common_section_label, currentField));
		custom_tv.setText(appHelper.getString(R.string.custom_section_label, currentField));
		
		// In medication mode only the custom list and its header stay visible.
		if(medication != null){
			custom_tv.setText(currentField);
			getActivity().findViewById(R.id.linear_common_header).setVisibility(View.GONE);
			modify_screen_lv.setVisibility(View.GONE);
		}
	}
	
	public void onRegister() {
		super.onRegister();
		// init copies this proxy into the common and custom adapters, so it is null there if init
		// runs before registration.
		proxy = (PainManagementProxy)getFacade().retrieveProxy(PainManagementProxy.class.getName());
	}
	
	public ModifyListActivity getActivity() {
		return (ModifyListActivity) viewComponent;
	}
	
	/**
	 * Rebuilds all four sections from objectList with the same split as init, but does not touch
	 * addedConditions or the helper fields, and does not give the new adapters the proxy.
	 */
	public void datasetChanged(){
		
		List dataSource=new ArrayList();
		List customListSource=new ArrayList();
		List prevMedListSource=new ArrayList();
		List curMedListSource=new ArrayList();
		int index;
		Calendar c = Calendar.getInstance();
	    // Built from the year, the zero-based Calendar month and the day of today.
	    PlainDate currentDate = new PlainDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		
		boolean medicationFactor = false;
		
		for (index = 0; index < objectList.size(); index++){
			// Any MedicationFactor sets the flag, even one whose isMedication is false, so the
			// medications container can stay visible while both of its sublists are hidden as
			// empty.
			if(objectList.get(index) instanceof MedicationFactor){
				medicationFactor = true;
			}
			
			// A medication with an endDate before today goes to "previous"; a null endDate, today
			// or a later date goes to "current". Only a compareTo result of exactly -1 counts as
			// earlier.
			if(objectList.get(index) instanceof MedicationFactor && ((MedicationFactor)objectList.get(index)).isMedication){
				if(((MedicationFactor)objectList.get(index)).endDate != null
					&& ((MedicationFactor)objectList.get(index)).endDate.compareTo(currentDate) == -1){
					prevMedListSource.add(objectList.get(index));
				}else{
					curMedListSource.add(objectList.get(index));
				}
			}else{
				// Every element that is not a medication must implement IBaseDataAware, or this
				// cast throws. System defaults fill the common list and all others fill the custom
				// list.
				if(((IBaseDataAware) objectList.get(index)).getSystemDefault()){
					dataSource.add(objectList.get(index));
				}else{
					customListSource.add(objectList.get(index));
				}
			}
		}
		
		adapter = FieldListBuilder.create(ModifyListAdapter.class, getActivity()).build();
		adapter.setDataSource(dataSource, true);
		modify_screen_lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Height is row count times the row-height dimension, so the list shows all of its rows at
		// once; for example, 3 rows at 48px gives 144px, and an empty list gets height 0.
		modify_screen_lv.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (int) (adapter.getCount() * getActivity().getResources().getDimension(R.dimen.field_row_height))));
		
		adapter = FieldListBuilder.create(ModifyListAdapter.class, getActivity()).build();
		adapter.setDataSource(customListSource, true);
		modify_screen_2_lv.setAdapter(adapter);
		modify_screen_2_lv.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (int) (adapter.getCount() * getActivity().getResources().getDimension(R.dimen.field_row_height))));
		adapter.notifyDataSetChanged();
		
		// The custom container is hidden when it has no entries and shown again when entries
		// reappear on a refresh.
		getActivity().findViewById(R.id.custom_values_ll).setVisibility(customListSource.size() == 0 ? View.GONE : View.VISIBLE);
		
		if(!medicationFactor){
			getActivity().findViewById(R.id.medications_ll).setVisibility(View.GONE);
		}else{
			
			adapter = FieldListBuilder.create(ModifyListAdapter.class, getActivity()).build();
			adapter.setDataSource(prevMedListSource, true);
			modify_screen_prev_med_lv.setAdapter(adapter);
			modify_screen_prev_med_lv.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, (int) (adapter.getCount() * getActivity().getResources().getDimension(R.dimen.field_row_height))));
			adapter.notifyDataSetChanged();
			
			getActivity().findViewById(R.id.previous_medications_ll).setVisibility(prevMedListSource.size() == 0 ? View.GONE : View.VISIBLE);
			
			adapter = FieldListBuilder.create(ModifyListAdapter.class, getActivity()).build();
			adapter.setDataSource(curMedListSource, true);
			modify_screen_cur_med_lv.setAdapter(adapter);
			modify_screen_cur_med_lv.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, (int) (adapter.getCount() * getActivity().getResources().getDimension(R.dimen.field_row_height))));
			adapter.notifyDataSetChanged();
			
			getActivity().findViewById(R.id.current_medications_ll).setVisibility(curMedListSource.size() == 0 ? View.GONE : View.VISIBLE);
			
		}
		
	}
	
	/**
	 * Stores the list, publishes it and the proxy on the application helper, then builds the
	 * sections the same way datasetChanged does.
	 */
	public void init(List objectList) {
		this.objectList = objectList;
		
		// Only the first element is checked, but every element is then cast to PainCondition.
		if(!objectList.isEmpty() && objectList.get(0) instanceof PainCondition){
			for(Object object : objectList){
				addedConditions.add((PainCondition) object);
			}
		}
		
		appHelper.currentFieldDataSource = objectList;
		appHelper.painManagementProxy = proxy;
		int index;
		
		List dataSource=new ArrayList();
		List customListSource=new ArrayList();
		List prevMedListSource=new ArrayList();
		List curMedListSource=new ArrayList();
		
		
		boolean medicationFactor = false;
		Calendar c = Calendar.getInstance();
	    PlainDate currentDate = new PlainDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		
		for (index = 0; index < objectList.size(); index++){
			if(objectList.get(index) instanceof MedicationFactor){
				medicationFactor = true;
			}
			
			if(objectList.get(index) instanceof MedicationFactor && ((MedicationFactor)objectList.get(index)).isMedication){
				if(((MedicationFactor)objectList.get(index)).endDate != null
					&& ((MedicationFactor)objectList.get(index)).endDate.compareTo(currentDate) == -1){
					prevMedListSource.add(objectList.get(index));
				}else{
					curMedListSource.add(objectList.get(index));
				}
			}else{
				if(((IBaseDataAware) objectList.get(index)).getSystemDefault()){
					dataSource.add(objectList.get(index));
				}else{
					customListSource.add(objectList.get(index));
				}
			}
		}
		
		adapter = FieldListBuilder.create(ModifyListAdapter.class, getActivity()).build();
		adapter.setDataSource(dataSource, true);
		// Only the common and custom adapters receive the proxy; the medication adapters below do
		// not.
		adapter.proxy = this.proxy;
		modify_screen_lv.setAdapter(adapter);
		modify_screen_lv.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (int) (adapter.getCount() * getActivity().getResources().getDimension(R.dimen.field_row_height))));
		
		adapter = FieldListBuilder.create(ModifyListAdapter.class, getActivity()).build();
		adapter.setDataSource(customListSource, true);
		adapter.proxy = this.proxy;
		modify_screen_2_lv.setAdapter(adapter);
		modify_screen_2_lv.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (int) (adapter.getCount() * getActivity().getResources().getDimension(R.dimen.field_row_height))));
		
		getActivity().findViewById(R.id.custom_values_ll).setVisibility(customListSource.size() == 0 ? View.GONE : View.VISIBLE);
		
		if(!medicationFactor){
			getActivity().findViewById(R.id.medications_ll).setVisibility(View.GONE);
		}else{
			
			adapter = FieldListBuilder.create(ModifyListAdapter.class, getActivity()).build();
			adapter.setDataSource(prevMedListSource, true);
			modify_screen_prev_med_lv.setAdapter(adapter);
			modify_screen_prev_med_lv.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, (int) (adapter.getCount() * getActivity().getResources().getDimension(R.dimen.field_row_height))));
			adapter.notifyDataSetChanged();
			
			getActivity().findViewById(R.id.previous_medications_ll).setVisibility(prevMedListSource.size() == 0 ? View.GONE : View.VISIBLE);
			
			adapter = FieldListBuilder.create(ModifyListAdapter.class, getActivity()).build();
			adapter.setDataSource(curMedListSource, true);
			modify_screen_cur_med_lv.setAdapter(adapter);
			modify_screen_cur_med_lv.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, (int) (adapter.getCount() * getActivity().getResources().getDimension(R.dimen.field_row_height))));
			adapter.notifyDataSetChanged();
			
			getActivity().findViewById(R.id.current_medications_ll).setVisibility(curMedListSource.size() == 0 ? View.GONE : View.VISIBLE);
			
		}
		
		
	}

	/**
	 * Loads the temp profile from the account if none is cached, then adds every element to it as
	 * a PainCondition. Only conditions with getShow true go into the returned "array" extra.
	 */
	public void saveMedication(){
		if(ProfileOptionsProxy.tempProfile == null){
			ProfileOptionsProxy.tempProfile = AccountsUtil.getUserProfile(getActivity());
		}
		
		ArrayList<PainCondition> checkedObjectList = new ArrayList<PainCondition>();
		// Iterating over a copy means the loop does not fail with ConcurrentModificationException
		// if objectList is changed while the profile is updated.
		for(Object object : new ArrayList(objectList)){
			PainCondition condition = (PainCondition) object;
			if(condition.getShow())
				checkedObjectList.add(condition);
			ProfileOptionsProxy.tempProfile.addPainCondition(condition);
		}
		
		// The profile is timestamped and stored on the account before any upload, so offline saves
		// are kept locally.
		ProfileOptionsProxy.tempProfile.setUpdated(System.currentTimeMillis());
		AccountsUtil.setUserProfile(getActivity(), ProfileOptionsProxy.tempProfile);
		ProfileOptionsProxy.isSaved = true;
		if (GeneralUtils.isInternet(getActivity())){// If internet connection is
														// available then send
														// values on SERVER
														// first.
			sendUserProfileOnServer();
			// On this path the result is set, but this method does not finish the activity.
			getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("array", checkedObjectList));
		}
		else{
			getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("array", checkedObjectList));
			getActivity().finish();
		}
	}
	
	private void sendUserProfileOnServer() {
		MainFacade activityFacade = MainFacade.getInst("main_module");
		// Posts to the "main_module" facade with the activity as the notification body.
		activityFacade.sendNotification("send_user_profile_on_server_notification", getActivity());
	}
	
	/**
	 * Order matters: the progress dialog is shown and a message is queued before the settings row
	 * is updated. The notification is sent only when the handler runs, at least one second later.
	 */
	public void saveRecord(){
		
		long updateTime = System.currentTimeMillis();
		AccountsUtil.setLastUpdatedCustomLists(getActivity(), updateTime);
		Log.v(TAG, "Saving custom lists' updateTime = " + updateTime);
		// Code 0 is the only code saveHandler acts on.
		Message msg = new Message();
		msg.what=0;
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getActivity().getString(R.string.saving_message));
		progressDialog.show();
		saveHandler.sendMessageDelayed(msg, 1000);
		
		//setUpdateDate for setting
		DataBaseHelper helper = DataBaseHelper.getHelper(getActivity());
		try {
			Dao<Settings, Integer> settingsDao = helper.getDao(Settings.class);
			// Only the first Settings row is stamped; with no rows nothing is written.
			if(settingsDao.queryForAll().size() > 0){
				Settings setting = settingsDao.queryForAll().get(0);
				setting.updateDate = new Timestamp(new Date().getTime());
				settingsDao.update(setting);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * the mediator; any code other than 0 is ignored.
	 */
	public Handler saveHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				sendNotification("modify_list_notification", getActivity());
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public String[] listNotificationInterests() {
		String[] notify={"modify_list_status_notification"};
		return notify;
	}

	@Override
	public void handleNotification(INotification notification) {
		super.handleNotification(notification);
		// The name is matched ignoring case.
		if(notification.getName().equalsIgnoreCase("modify_list_status_notification")){
			// progressDialog is null if saveRecord never ran; the exception from cancel is
			// swallowed so handling goes on.
			try{
			progressDialog.cancel();
			}catch (Exception e) {
			}
			// Success is signalled by the notification type being "true" in any case; any other
			// type shows an error toast.
			if (notification.getType().equalsIgnoreCase("true")) {
				// The shared data source is reloaded from the proxy for the current field before
				// the helper is told the data changed.
				appHelper.currentFieldDataSource = proxy.getObjectList(appHelper
						.getCurrentClassObject(appHelper.currentField));
				appHelper.datasetChanged();
				// In list mode the deleted field names go back in "delete_fields", changes are
				// synced and the screen closes.
				if(medication == null){
					Intent result = new Intent();
					result.putExtra("delete_fields", getActivity().deleteFields.toArray(new String[]{}));
					getActivity().setResult(Activity.RESULT_OK, result);
					getActivity().doSyncOnChanges();
					getActivity().finish();
				}else{
					// In medication mode the shown conditions are returned, but the activity is
					// left open.
					ArrayList<PainCondition> checkedObjectList = new ArrayList<PainCondition>();
					for(Object object : objectList){
						PainCondition condition = (PainCondition) object;
						if(condition.getShow())
							checkedObjectList.add(condition);
					}
					getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("array", checkedObjectList));
				}
			} else {
				Toast.makeText(getActivity(), R.string.error_during_process,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
