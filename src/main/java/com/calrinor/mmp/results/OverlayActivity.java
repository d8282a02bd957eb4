/*
 * Edits the default overlay: registers a fresh mediator with the main facade, loads the stored
 * overlay from PainManagementProxy, has OverlayDrawer draw its item rows into the accordion
 * layout, and wires Set, Reset and Cancel to the mediator or to finish. Registration comes before
 * the drawer runs and before the listeners are set, because both read the mediator field.
 * onDestroy unregisters the mediator only while it is still the one held by the facade.
 */
package com.calrinor.mmp.results;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.calrinor.mmp.R;
import com.calrinor.mmp.component.sectiondrawer.OverlayDrawer;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.main.MainFacade;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.main.view.OverlayActivityMediator;

/**
 * The default overlay: the items the calendar marks. The stored overlay's items are ticked in a
 * row per item list (OverlayDrawer); Set stores the ticked ones, Reset clears them. The mediator
 * saves through create_overlay_notification and closes the screen with RESULT_OK once stored.
 */
public class OverlayActivity extends AppCompatActivity {

	public OverlayActivityMediator mediator;
	public ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_layout_overlay);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading_message));
		progressDialog.show();
		MainFacade facade = MainFacade.getInst("main_module");
		// A mediator of an earlier visit would keep the name, and the new one would not be registered.
		facade.removeMediator(OverlayActivityMediator.class.getName());
		facade.registerMediator(new OverlayActivityMediator(OverlayActivityMediator.class.getName(), this));
		// Final so the Set listener can read it; that listener hands the mediator the same object
		// the drawer was given.
		final PainRecord overlay = ((PainManagementProxy) facade.retrieveProxy(PainManagementProxy.class.getName())).getOverlay();
		new OverlayDrawer(overlay).drawSection(this, (LinearLayout) findViewById(R.id.accordion_ll), mediator);
		findViewById(R.id.set_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mediator.setDefaultOverlay(overlay);
			}
		});
		findViewById(R.id.reset_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mediator.resetDefaultOverlay();
			}
		});
		// Cancel finishes without setting a result, so the caller sees RESULT_CANCELED.
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mediator.initLayout();
	}

	@Override
	protected void onDestroy() {
		// A newer visit of this screen may already have registered its own mediator under the same
		// name; removing only when the registered one is this instance's keeps that newer one
		// alive.
		if (MainFacade.getInst("main_module").retrieveMediator(OverlayActivityMediator.class.getName()) == mediator)
			MainFacade.getInst("main_module").removeMediator(OverlayActivityMediator.class.getName());
		super.onDestroy();
	}
}
