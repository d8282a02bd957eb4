/*
 * Hosts the record editor. It registers a fresh CreatePainRecordActivityMediator with the facade,
 * and that mediator draws and saves the record. It answers SyncableActivity's questions about
 * unsaved changes through the mediator's static newRecord and its oldRecord. Field lists are
 * refreshed when the modify-list screen returns, and the screen closes only after the sync that
 * follows a save.
 */
package com.calrinor.mmp.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.view.CreatePainRecordActivityMediator;
import com.calrinor.mmp.sync.SyncableActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * The create/edit record screen: with extra isUpdate it edits appHelper.currentRecord, else it
 * makes a new record. Its mediator draws the record's accordion and saves it; the screen syncs
 * and closes with RESULT_OK once saved.
 */
public class CreatePainRecordActivity extends SyncableActivity {

	public ManageMyPainHelper appHelper;
	public CreatePainRecordActivityMediator mediator;
	public ProgressDialog progressDialog;

	/** Request code of a field's modify-list screen. */
	public static final int MODIFY_LIST_REQUEST = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_layout_create_record);
		appHelper = (ManageMyPainHelper) getApplication();
		progressDialog = new ProgressDialog(this);
		MainFacade facade = MainFacade.getInst("main_module");
		// Drops a mediator left by an earlier instance so the new one can register under the same
		// TAG.
		facade.removeMediator(CreatePainRecordActivityMediator.TAG);
		// The mediator sets this.mediator itself.
		facade.registerMediator(new CreatePainRecordActivityMediator(CreatePainRecordActivityMediator.TAG, this));
		// init uses this.mediator, which is set only once the mediator has been constructed.
		mediator.init();
	}

	@Override
	protected void onDestroy() {
		// Clears the helper's reference only when it still points at this instance's mediator.
		if (appHelper.createRecordMediator == mediator)
			appHelper.createRecordMediator = null;
		if (MainFacade.getInst("main_module").retrieveMediator(CreatePainRecordActivityMediator.TAG) == mediator)
			MainFacade.getInst("main_module").removeMediator(CreatePainRecordActivityMediator.TAG);
		super.onDestroy();
	}

	/**
	 * Whether the record holds something to save (see ManageMyPainHelper.isValidRecord); a stored
	 * record, cleared while it syncs, holds nothing.
	 */
	@Override
	public boolean isChanged() {
		// newRecord is static and shared with the mediator; null means there is nothing to save.
		return CreatePainRecordActivityMediator.newRecord != null && appHelper.isValidRecord(mediator.isUpdate, CreatePainRecordActivityMediator.newRecord, mediator.oldRecord);
	}

	@Override
	public void saveChanges() {
		mediator.save();
	}

	/**
	 * Drops the changes: an edited record gets its stored values back, a new one is discarded.
	 */
	@Override
	public void clearChanges() {
		if (mediator.isUpdate)
			appHelper.populateTargetRecord(mediator.oldRecord, CreatePainRecordActivityMediator.newRecord);
		// Cleared so isChanged reports false from now on.
		CreatePainRecordActivityMediator.newRecord = null;
	}

	/**
	 * Back from a field's modify-list screen: its list shows the field's stored items, and the
	 * items deleted there ("delete_fields", "<ClassSimpleName>::<name>" each) leave the record.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MODIFY_LIST_REQUEST) {
			// data is null when the screen closes without a result intent, and then no items are
			// removed.
			String[] deleted = data == null ? null : data.getStringArrayExtra("delete_fields");
			if (deleted != null && CreatePainRecordActivityMediator.newRecord != null)
				for (Hashtable<Integer, ? extends IBaseDataAware> list : CreatePainRecordActivityMediator.newRecord.getLists())
					for (IBaseDataAware item : new ArrayList<IBaseDataAware>(list.values()))
						if (Arrays.asList(deleted).contains(item.getClass().getSimpleName() + "::" + item.getName()))
							list.remove(item.id);
			// Refetched whatever the result code, so items added or renamed there show up in the
			// field's list.
			appHelper.currentFieldDataSource = appHelper.painManagementProxy.getObjectList(appHelper.getCurrentClassObject(appHelper.currentField));
			mediator.datasetChanged();
		}
	}

	/**
	 * The saved record has been synced (or there is no account): the screen closes.
	 */
	@Override
	public void onAfterSync() {
		finishActivity();
	}
}
