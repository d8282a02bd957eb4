/*
 * Shows the about screen and ties a fresh AboutThisAppActivityMediator to this activity for its
 * lifetime.
 */
package com.calrinor.mmp.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calrinor.mmp.R;
import com.calrinor.mmp.main.view.AboutThisAppActivityMediator;

/**
 * About this app: the version, the policy links and the buttons its mediator wires.
 */
public class AboutThisAppActivity extends AppCompatActivity {

	public AboutThisAppActivityMediator mediator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_layout_about);
		// Drops any stale mediator before registering one bound to this instance.
		MainFacade.getInst("main_module").removeMediator(AboutThisAppActivityMediator.class.getName());
		mediator = new AboutThisAppActivityMediator(AboutThisAppActivityMediator.class.getName(), this);
		MainFacade.getInst("main_module").registerMediator(mediator);
	}

	@Override
	protected void onDestroy() {
		// Same guard as in onCreate, so a newer instance's mediator survives this one's teardown.
		if (MainFacade.getInst("main_module").retrieveMediator(AboutThisAppActivityMediator.class.getName()) == mediator)
			MainFacade.getInst("main_module").removeMediator(AboutThisAppActivityMediator.class.getName());
		super.onDestroy();
	}
}
