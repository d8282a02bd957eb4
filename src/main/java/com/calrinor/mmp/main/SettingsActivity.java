/*
 * Shows the settings layout and binds it to a fresh SettingsActivityMediator on the main facade,
 * then takes that mediator down again when the screen is destroyed.
 */
package com.calrinor.mmp.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calrinor.mmp.R;
import com.calrinor.mmp.main.view.SettingsActivityMediator;

/**
 * The settings screen: one row for each screen that only settings opens, drawn by its mediator.
 */
public class SettingsActivity extends AppCompatActivity {

	public SettingsActivityMediator mediator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_layout_settings);
		// Removed first because the facade ignores a mediator whose name is already registered,
		// which would leave the old one bound to a previous screen.
		MainFacade.getInst("main_module").removeMediator(SettingsActivityMediator.class.getName());
		MainFacade.getInst("main_module").registerMediator(
				new SettingsActivityMediator(SettingsActivityMediator.class.getName(), this));
	}

	@Override
	protected void onDestroy() {
		// The next settings screen has a new accordion_ll, which must be drawn again.
		SettingsActivityMediator.isDrawn = false;
		// Removes the mediator only when the registered one is this screen's, compared by
		// identity, so a newer settings screen created before this one is destroyed keeps its own.
		if (MainFacade.getInst("main_module").retrieveMediator(SettingsActivityMediator.class.getName()) == mediator)
			MainFacade.getInst("main_module").removeMediator(SettingsActivityMediator.class.getName());
		super.onDestroy();
	}
}
