/*
 * Wires the three image buttons of the import/export pop-up activity to their actions. Restore
 * marks the helper's eximType as "Import" and opens the file picker for .db files with request
 * code 1. Backup marks eximType as "Export" and sends a PureMVC notification. Cancel closes the
 * pop-up. The constructor looks the buttons up with findViewById, so it must run after the
 * activity's layout is set. It also stores itself on the activity's mediator field.
 */
package com.calrinor.mmp.exim.view;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.exim.ExImPopUpActivity;
import com.calrinor.mmp.filepicker.FilePickerActivity;

import java.util.ArrayList;

import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class ExImPopUpActivityMediator extends Mediator{

	public String selectedFilePath;
	public ManageMyPainHelper appHelper;
	
	public ExImPopUpActivityMediator(String mediatorName, Object viewComponent) {
		super(mediatorName, viewComponent);
		// Casting the Application to ManageMyPainHelper gives the click handlers a shared eximType
		// field to write to.
		appHelper = (ManageMyPainHelper)getActivity().getApplication();
		// This back-reference lets the activity reach its mediator, for example when the picker's
		// result comes back.
		getActivity().mediator=this;

		ImageView clipboard_button_restore_iv =  (ImageView)getActivity().findViewById(R.id.clipboard_button_restore_iv);
		ImageView clipboard_button_backup_iv =  (ImageView)getActivity().findViewById(R.id.clipboard_button_backup_iv);
		ImageView cancelButton=(ImageView) getActivity().findViewById(R.id.clipboard_button_cancel_iv);
		clipboard_button_restore_iv.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(getActivity(),getActivity().getString(R.string.ga_exim_restore));
				
				appHelper.eximType="Import";
				Intent intent= new Intent(getActivity(), FilePickerActivity.class);
				// With isReport false, the picker starts in the backup folder instead of the
				// reports folder.
				intent.putExtra("isReport", false);

				ArrayList<String> exts=new ArrayList<String>();
				// The picker matches names with endsWith, so this shows names ending in "db".
				// Folders are always shown.
				exts.add("db");
				intent.putExtra(FilePickerActivity.EXTRA_ACCEPTED_FILE_EXTENSIONS,exts);
				
				// request code 1: restore
				getActivity().startActivityForResult(intent, 1);
			}
		});
		
		clipboard_button_backup_iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(getActivity(),getActivity().getString(R.string.ga_exim_backup));
				appHelper.eximType="Export";
				// eximType is set before the notification goes out, so code that reacts to it sees
				// "Export".
				sendNotification("exim_init_notification");
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(getActivity(),getActivity().getString(R.string.ga_exim_cancel));
				getActivity().finish();
			}
		});
	}

	/**
	 * This throws ClassCastException if the view component is not an ExImPopUpActivity.
	 */
	public ExImPopUpActivity getActivity(){
		return (ExImPopUpActivity) this.viewComponent;
	}
}
