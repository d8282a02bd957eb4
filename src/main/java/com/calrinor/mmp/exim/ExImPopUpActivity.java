/*
 * Hosts the backup/restore popup and keeps its mediator registered with the main_module facade
 * while the activity lives. A file picked for restore is handed to the mediator, and
 * exim_init_notification is sent to run the import.
 */
package com.calrinor.mmp.exim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calrinor.mmp.R;
import com.calrinor.mmp.exim.view.ExImPopUpActivityMediator;
import com.calrinor.mmp.filepicker.FilePickerActivity;
import com.calrinor.mmp.main.MainFacade;

/**
 * The backup and restore popup. A restore's file comes back from the file picker (request 1)
 * and is imported at once.
 */
public class ExImPopUpActivity extends Activity {

	public ExImPopUpActivityMediator mediator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clipboard_layout_exim);
		// Removes any mediator left by an earlier instance first, so the new one replaces it
		// instead of clashing with it.
		MainFacade.getInst("main_module").removeMediator(ExImPopUpActivityMediator.class.getName());
		MainFacade.getInst("main_module").registerMediator(
				new ExImPopUpActivityMediator(ExImPopUpActivityMediator.class.getName(), this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without data does nothing, and the popup stays open.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			mediator.selectedFilePath = data.getStringExtra(FilePickerActivity.EXTRA_FILE_PATH);
			mediator.sendNotification("exim_init_notification");
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the mediator only when the registered one is this instance's own. This keeps an
		// older instance destroyed late from dropping the mediator a newer instance registered.
		if (MainFacade.getInst("main_module").retrieveMediator(ExImPopUpActivityMediator.class.getName()) == mediator)
			MainFacade.getInst("main_module").removeMediator(ExImPopUpActivityMediator.class.getName());
		super.onDestroy();
	}
}
