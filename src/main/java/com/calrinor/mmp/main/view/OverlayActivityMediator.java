/*
 * Drives saving and resetting the default overlay. Each request stores a PainRecord in newRecord,
 * shows a progress dialog and posts a message that overlayHandler handles one second later; the
 * handler tags the record and sends create_overlay_notification. The reply arrives as
 * overlay_default_result_notification, and handleNotification then closes the dialog and either
 * finishes the activity with RESULT_OK or shows an error toast. The constructor registers this
 * mediator on the activity, and appHelper is read from the activity's application.
 */
package com.calrinor.mmp.main.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.adapter.fieldlist.FieldListAdapter;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.results.OverlayActivity;

import java.util.ArrayList;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class OverlayActivityMediator extends Mediator {
	
	final List<String> accordionItemList = new ArrayList<String>();

	public PainRecord newRecord;

	Typeface tf;
	ProgressDialog progressDialog;

	public ListView location_lv;
	public ListView symptom_lv;
	public ListView agg_factor_lv;
	public ListView character_lv;
	public ListView all_factor_lv;
	public ListView environment_lv;
	
	FieldListAdapter adapter;
	Spinner filter_operator_sp;
	LinearLayout accordion_ll;

	static final int SAVE_DEFAULT_OVERLAY = 0;
	static final int RESET_DEFAULT_OVERLAY = 1;
	
	/**
	 * Created without a Looper, so it binds to the thread that builds the mediator, and the
	 * delayed messages run there. SAVE reuses the record given to setDefaultOverlay and marks its
	 * note "set". RESET replaces newRecord with a fresh, empty PainRecord marked "deleted". Both
	 * send the same notification name, and only the note tells them apart.
	 */
	public Handler overlayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SAVE_DEFAULT_OVERLAY:
					newRecord.type = "Overlay";
					newRecord.note = "set";
					sendNotification("create_overlay_notification", newRecord);
				
					break;
				case RESET_DEFAULT_OVERLAY:
					newRecord = new PainRecord();
					newRecord.type = "Overlay";
					newRecord.note = "deleted";
					sendNotification("create_overlay_notification", newRecord);
					
					break;
			}
		}
	};

	/**
	 * Field initializers run after super(name, viewComponent) has stored the view component, so
	 * getActivity() can already cast it here.
	 */
	public ManageMyPainHelper appHelper = (ManageMyPainHelper) getActivity().getApplication();

	public OverlayActivityMediator(String name, Object viewComponent) {
		super(name, viewComponent);
		getActivity().mediator = this;
	}
	
	public OverlayActivity getActivity() {
		return (OverlayActivity) viewComponent;
	}

	/**
	 * r must be non-null, because the handler writes type and note on it when the delayed message
	 * arrives.
	 */
	public void setDefaultOverlay(PainRecord r) {
		newRecord = r;
		
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getActivity().getString(R.string.setting_default_overlays_message));
		progressDialog.show();
	
		// If this is called twice before the message fires, newRecord and progressDialog hold the
		// later values, so both queued messages send the second record.
		overlayHandler.sendEmptyMessageDelayed(SAVE_DEFAULT_OVERLAY, 1000);

	}
	
	public void resetDefaultOverlay() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getActivity().getString(R.string.resetting_default_overlays_message));
		progressDialog.show();
	
		overlayHandler.sendEmptyMessageDelayed(RESET_DEFAULT_OVERLAY, 1000);

	}

	/**
	 * Closes the loading dialog the activity shows; any exception, including one from a null
	 * dialog, is discarded.
	 */
	public void initLayout() {		
		try {
			getActivity().progressDialog.cancel();
		} 
		catch (Exception e) {
		}	
	}
	
	@Override
	public String[] listNotificationInterests() {
		// The only notification this mediator receives; its type string carries the outcome.
		return new String[] {  "overlay_default_result_notification" };
	}

	@Override
	public void handleNotification(INotification notification) {
		super.handleNotification(notification);

		try {
			// A case-insensitive match on "true" counts as success and any other type as failure.
			// A null type throws into the empty catch, so neither branch runs.
			if (notification.getType().equalsIgnoreCase("true")) {
				if (progressDialog != null) progressDialog.cancel();
				
				// Keeps the saved or reset overlay record reachable from the application helper
				// after this activity finishes.
				appHelper.calendarRecord = newRecord;

				getActivity().setResult(Activity.RESULT_OK, new Intent());
				getActivity().finish();
			} else {
				if (progressDialog != null) progressDialog.cancel();
				Toast.makeText(getActivity(), R.string.error_during_process, Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception ex) {}
	}

}
